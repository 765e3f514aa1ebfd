/*
 * Runs on the UI thread after the timeout thread still finds the page loading: it reports code 502
 * with the config's timeout text, then dismisses the dialog and closes the activity.
 */
package com.solvevia.kingidsdk;

public class TimeoutUiRunnable implements Runnable {
    public final TimeoutThreadRunnable threadRunnable;

    public TimeoutUiRunnable(TimeoutThreadRunnable threadRunnable) {
        this.threadRunnable = threadRunnable;
    }

    @Override
    public void run() {
        threadRunnable.client.activity.callback.onFailed(new KingIdException(502,
                threadRunnable.client.activity.config.getContext().getString(R.string.str_time_out)));

        threadRunnable.client.activity.dismissProgressDialog();
        threadRunnable.client.activity.finish();
    }
}
