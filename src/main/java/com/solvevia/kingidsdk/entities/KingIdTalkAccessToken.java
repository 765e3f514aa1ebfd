package com.solvevia.kingidsdk.entities;

import com.google.gson.Gson;

/**
 * The token handed to a host's login callback: a copy of the saved AccessToken.
 */
public class KingIdTalkAccessToken extends AccessToken {

    public static KingIdTalkAccessToken wrapJson(AccessToken accessToken) {
        return new Gson().fromJson(accessToken.toJSONString(), KingIdTalkAccessToken.class);
    }
}
