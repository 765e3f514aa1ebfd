/*
 * Shows the progress dialog and starts a five-second timer with one-second ticks, storing the
 * timer on the activity so onDestroy can cancel it.
 */
package com.solvevia.kingidsdk;

public class PollRunnable implements Runnable {
    public final KingIdGrantPassiveActivity activity;

    public PollRunnable(KingIdGrantPassiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showProgress();
        activity.timer = new PollTimer(this, 5000, 1000).start();
    }
}
