/*
 * Finishes the activity, then passes the parsed KingIdTalkAccessToken and the activity's loginType
 * to loginCallback.onSuccess. Only when a callback is set does it also start a new thread running
 * CheckSessionRunnable.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;

public class LoginSuccessRunnable implements Runnable {
    public final LoginTokenTask loginTokenTask;
    public final KingIdTalkAccessToken token;

    public LoginSuccessRunnable(LoginTokenTask loginTokenTask, KingIdTalkAccessToken token) {
        this.loginTokenTask = loginTokenTask;
        this.token = token;
    }

    @Override
    public void run() {
        loginTokenTask.activity.finish();
        if (loginTokenTask.activity.loginCallback != null) {
            loginTokenTask.activity.loginCallback.onSuccess(token, loginTokenTask.activity.loginType);
            // run thread Device
            Thread thread = new Thread(new CheckSessionRunnable(this));
            thread.start();
        }
    }

}
