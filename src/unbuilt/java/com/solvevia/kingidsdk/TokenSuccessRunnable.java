/*
 * Completes a successful login on the UI thread by finishing the activity and passing the token to
 * loginCallback.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.AccessToken;

public class TokenSuccessRunnable implements Runnable {
    public final TokenFetchTask fetchTask;
    public final AccessToken token;

    public TokenSuccessRunnable(TokenFetchTask fetchTask, AccessToken token) {
        this.fetchTask = fetchTask;
        this.token = token;
    }

    @Override
    public void run() {
        fetchTask.activity.finish();
        // Saving the device login and fetching user info happen only when a callback is set, and
        // only after onSuccess returns.
        if (fetchTask.activity.loginCallback != null) {
            fetchTask.activity.loginCallback.onSuccess(token);
            fetchTask.activity.saveDeviceLogin();
            fetchTask.activity.fetchUserInfo(token);
        }
    }
}
