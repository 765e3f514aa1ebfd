/*
 * Runs on the UI thread when the token response is null or has an empty access token. It finishes
 * the activity and, if a callback is set, reports KingIdException 404 with the token-invalid
 * message.
 */
package com.solvevia.kingidsdk;

public class TokenErrorRunnable implements Runnable {
    public final LoginTokenTask loginTokenTask;

    public TokenErrorRunnable(LoginTokenTask loginTokenTask) {
        this.loginTokenTask = loginTokenTask;
    }

    @Override
    public void run() {
        loginTokenTask.activity.finish();
        if (loginTokenTask.activity.loginCallback != null) {
            String message = loginTokenTask.activity.getString(R.string.str_token_invalid);
            KingIdException error = new KingIdException(404, message);
            loginTokenTask.activity.loginCallback.onFailed(error);
        }
    }
}
