/*
 * Runs on the UI thread from onCreate, showing the wait dialog and starting a five-second
 * countdown with one-second ticks. It stores the timer on the activity so onDestroy can cancel it.
 */
package com.solvevia.kingidsdk;

import android.os.CountDownTimer;

public class ShareWaitRunnable implements Runnable{

    public final KingIdGrantPassiveShareAccountActivity activity;

    public ShareWaitRunnable(KingIdGrantPassiveShareAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The dialog must exist before the timer starts, since each tick that sees finished and
        // the final onFinish dismiss it.
        KingIdGrantPassiveShareAccountActivity.showWaitDialog(activity);
        CountDownTimer countDownTimer = new ShareCountdownTimer(this, 5000, 1000);
        countDownTimer.start();
        KingIdGrantPassiveShareAccountActivity.setCountDownTimer(activity, countDownTimer);
    }

}
