/*
 * Gson fills the public fields from the JSON keys named in their annotations, so a key absent from
 * the reply leaves signal or errorCode at 0 and the other fields at null.
 */
package com.solvevia.kingidsdk.entities;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the user info answer: signal 1 with the user, or a message and an error code.
 */
public class ResponseUserInfo {
    @SerializedName("signal")
    @Expose
    public int signal;
    @SerializedName("message")
    @Expose
    public String message;
    @SerializedName("error_code")
    @Expose
    public int errorCode;
    /**
     * The user object sits under the reply's data key.
     */
    @SerializedName("data")
    @Expose
    public UserInfo userInfo;

    /**
     * Parses a reply string. Malformed JSON gives null rather than an exception, so callers must
     * check for null; only JsonSyntaxException is caught.
     */
    public static ResponseUserInfo convertToObj(String jsonObj) {
        try {
            return new Gson().fromJson(jsonObj, ResponseUserInfo.class);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
