/*
 * Exchanges an authorization code for an access token, using the controller's client ID, secret
 * and debug flag plus the redirect URI captured in the constructor. With no config it finishes the
 * activity and reports 101 directly. Otherwise the parsed token is stored, and the success or
 * failure result is handed to the UI thread as a separate runnable.
 */
package com.solvevia.kingidsdk;

import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.AccessToken;

public class TokenFetchTask implements Runnable {
    public final KingIdAuthenActivity activity;
    /**
     * Holds the redirect URI that handleUrl matched, passed unchanged to the token request.
     */
    public final String redirectPrefix;
    public final String code;

    public TokenFetchTask(KingIdAuthenActivity activity, String redirect_uri, String code) {
        this.activity = activity;
        this.redirectPrefix = redirect_uri;
        this.code = code;
    }

    @Override
    public void run() {
        activity.showWaitDialog();
        KingIdController.KingIdConfig config = null;

        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }

        if (config == null) {
            activity.dismissWaitDialog();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException ex = new KingIdException(101, activity.getString(R.string.str_instance_null));
                activity.loginCallback.onFailed(ex);
            }
            return;
        }

        String response = KingIdAuthentication.getToken(config.getClientId(), config.getClientSecret(), redirectPrefix, code, config.isDebug());
        AccessToken accessToken = AccessToken.convertToObj(response);
        // A null result and an empty access-token string both count as failure.
        if (accessToken != null && !TextUtils.isEmpty(accessToken.getAccessToken())) {
            AccessToken.setAccessToken(config.getContext(), accessToken);
            activity.runOnUiThread(new TokenSuccessRunnable(this, accessToken));
        } else {
            activity.runOnUiThread(new TokenFailureRunnable(this));
        }
    }
}
