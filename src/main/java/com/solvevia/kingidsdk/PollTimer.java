/*
 * Finishes the grant activity either early or at the deadline. Each tick checks the granted flag;
 * once it is set, the timer closes the dialog and returns result_grant true. When time runs out,
 * it returns whatever granted holds then. Both paths report RESULT_OK, so callers must read
 * result_grant.
 */
package com.solvevia.kingidsdk;

import android.app.Activity;
import android.os.CountDownTimer;

public class PollTimer extends CountDownTimer {
    public final PollRunnable runnable;

    public PollTimer(PollRunnable runnable, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.runnable = runnable;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (runnable.activity.granted) {
            cancel();
            runnable.activity.progressDialog.dismiss();
            runnable.activity.intent.putExtra("result_grant", true);
            runnable.activity.setResult(Activity.RESULT_OK, runnable.activity.intent);
            runnable.activity.finish();
        }
    }

    @Override
    public void onFinish() {
        cancel();
        runnable.activity.progressDialog.dismiss();
        runnable.activity.intent.putExtra("result_grant", runnable.activity.granted);
        runnable.activity.setResult(Activity.RESULT_OK, runnable.activity.intent);
        runnable.activity.finish();
    }
}
