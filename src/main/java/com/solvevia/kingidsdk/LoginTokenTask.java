/*
 * Exchanges the code, state and ids taken from the redirect URL for an access token. run() shows
 * the loading dialog, reads the shared controller's config, gathers device details and calls
 * KingIdAuthentication.getToken. The result string is parsed into an AccessToken, saved, then
 * wrapped as a KingIdTalkAccessToken. Each outcome is posted with runOnUiThread to
 * LoginSuccessRunnable, TokenInvalidRunnable or TokenErrorRunnable. Without a config, the login
 * fails directly with code 101.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.core.CookieSyncUtils;
import app.device.DeviceHelper;

import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

public class LoginTokenTask implements Runnable {
    public final KingIdAuthenActivity activity;
    public final String redirectUri;
    public final String code;
    public final String state;
    public final String ids;

    public LoginTokenTask(KingIdAuthenActivity activity, String redirectUri, String code, String state, String ids) {
        this.activity = activity;
        this.redirectUri = redirectUri;
        this.code = code;
        this.state = state;
        this.ids = ids;
    }

    @Override
    public void run() {
        activity.showLoadingDialog();
        // conf stays null when there is no shared controller, which leads to the 101 failure
        // below.
        KingIdController.KingIdConfig conf = null;
        if (KingIdController.shared() != null) {
            conf = KingIdController.shared().getConfig();
        }
        if (conf != null) {
            // Generate new token
            String package_signature = DeviceHelper.getDeviceId(activity.packages, activity.getApplicationContext());
            String deviceInfo = activity.getDeviceInfo();
            String androidVersion = activity.getAndroidVersion();
            String deviceId = CookieSyncUtils.getDeviceIdentifier(activity.getApplicationContext());
            // The last argument is true only when the config mode equals MODE_DEV.
            String result = KingIdAuthentication.getToken(conf.getClientId(), conf.getClientSecret(), redirectUri, package_signature, deviceInfo, androidVersion, deviceId, code, state, ids, conf.getMode() == KingIdController.MODE_DEV);
            // Create result object obtain from success authentication
            AccessToken token = AccessToken.convertToObj(result);
            // A null token, or one with an empty access-token string, goes to TokenErrorRunnable,
            // which reports code 404.
            if (token != null && !TextUtils.isEmpty(token.getAccessToken())) {
                // Save Kingid Token
                AccessToken.setAccessToken(conf.getContext(), token);
                // Parse Talk Authentication Token
                try {
                    KingIdTalkAccessToken accessToken = KingIdTalkAccessToken.wrapJson(token);
                    activity.runOnUiThread(new LoginSuccessRunnable(this, accessToken));
                } catch (Exception e) {
                    activity.runOnUiThread(new TokenInvalidRunnable(this));
                }
            } else {
                activity.runOnUiThread(new TokenErrorRunnable(this));
            }
        } else {
            activity.dismissLoadingDialog();
            activity.finish();
            if (activity.loginCallback != null) {
                String message = activity.getString(R.string.str_instance_null);
                KingIdException error = new KingIdException(101, message);
                activity.loginCallback.onFailed(error);
            }
        }
    }
}
