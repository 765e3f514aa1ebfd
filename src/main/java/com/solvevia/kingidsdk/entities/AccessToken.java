/*
 * Maps a token response's four JSON fields onto one object with Gson and keeps the current token
 * as a JSON string in a single device preference. setAccessToken(Context, AccessToken) writes that
 * string and getCurrentAccessToken reads it back, so both must keep using the same preference key.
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

public class AccessToken {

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

    /**
     * An empty stored string yields null: either the "" default when nothing was saved, or the
     * value left by clearing. Unlike convertToObj, malformed stored JSON is not caught here, so a
     * JsonSyntaxException reaches the caller.
     */
    public static AccessToken getCurrentAccessToken(Context context) {
        String strJson = (String) DeviceHelper.getPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", "");
        if (TextUtils.isEmpty(strJson)) {
            return null;
        } else {
            return new Gson().fromJson(strJson, AccessToken.class);
        }
    }

    /**
     * Passing null stores an empty string instead of removing the entry, which
     * getCurrentAccessToken then reads as no token.
     */
    public static void setAccessToken(Context context, @Nullable AccessToken accessToken) {
        if (accessToken == null) {
            DeviceHelper.setPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", "");
        } else {
            DeviceHelper.setPreference(context, "2cb4a3f1c5024317cf4a46833229b4f1", accessToken.toJSONString());
        }
    }

    /**
     * Stays null unless parsing succeeds, so callers must check the result.
     */
    public static AccessToken convertToObj(String jsonObj) {
        AccessToken object = null;
        try {
            object = new Gson().fromJson(jsonObj, AccessToken.class);
        } catch (JsonSyntaxException ex1) {
            // malformed JSON yields null
        }
        return object;
    }

    /**
     * A plain Gson instance serializes every field, null fields are left out, and this falls back
     * to "" instead of returning null.
     */
    public String toJSONString() {
        String jsonStr = new Gson().toJson(this);
        if (jsonStr != null) {
            return jsonStr;
        }
        return "";
    }
}
