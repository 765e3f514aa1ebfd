/*
 * Holds a quick-login token (access token, expiry, type and scope) and moves it to and from JSON
 * with Gson. A single device preference entry keeps it between calls: setAccessTokenQuickLogin
 * writes that entry and getCurrentAccessTokenQuickLogin reads it back, and clearing it writes an
 * empty string, which the reader turns into null.
 */
package com.solvevia.kingidsdk.entities;

import app.device.DeviceHelper;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessTokenQuickLogin {

    /**
     * The SerializedName keys set the JSON field names; a plain new Gson() ignores Expose, so
     * every field is written and read.
     */
    @SerializedName("access_token")
    @Expose
    public String accessToken;

    @SerializedName("expires_in")
    @Expose
    public String expiresIn;

    @SerializedName("token_type")
    @Expose
    public String tokenType;

    @SerializedName("scope")
    @Expose
    public String scope;

    public static AccessTokenQuickLogin getCurrentAccessTokenQuickLogin(Context context) {
        // An unset or cleared entry yields the empty default, so the check below returns null; a
        // malformed stored string is not caught, and its JsonSyntaxException reaches the caller.
        String jsonString = (String) DeviceHelper.getPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", "");
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        return new Gson().fromJson(jsonString, AccessTokenQuickLogin.class);
    }

    /**
     * Stores the JSON of an AccessToken, not of this class, under the key read above; a null token
     * clears the entry by storing an empty string.
     */
    public static void setAccessTokenQuickLogin(Context context, @Nullable AccessToken accessToken) {
        if (accessToken == null) {
            DeviceHelper.setPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", "");
        } else
            DeviceHelper.setPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", accessToken.toJSONString());
    }

    /**
     * Unlike the preference reader, this returns null on malformed JSON instead of throwing; a
     * null or empty input also gives null from Gson.
     */
    public static AccessTokenQuickLogin convertToObj(String jsonString) {
        try {
            return new Gson().fromJson(jsonString, AccessTokenQuickLogin.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Null fields are left out because a default Gson skips nulls.
     */
    public String toJSONString() {
        return new Gson().toJson(this);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(String expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

}
