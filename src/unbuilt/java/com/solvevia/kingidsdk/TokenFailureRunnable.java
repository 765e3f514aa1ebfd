/*
 * Runs on the UI thread when the token response holds no access token. It finishes the activity,
 * then reports a 404 invalid-token KingIdException to loginCallback if one is set.
 */
package com.solvevia.kingidsdk;

public class TokenFailureRunnable implements Runnable {
    public final TokenFetchTask fetchTask;

    public TokenFailureRunnable(TokenFetchTask fetchTask) {
        this.fetchTask = fetchTask;
    }

    @Override
    public void run() {
        fetchTask.activity.finish();
        if (fetchTask.activity.loginCallback != null) {
            KingIdException ex = new KingIdException(404, fetchTask.activity.getString(R.string.str_token_invalid));
            fetchTask.activity.loginCallback.onFailed(ex);
        }
    }
}
