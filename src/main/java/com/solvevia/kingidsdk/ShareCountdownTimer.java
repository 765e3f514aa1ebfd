/*
 * Counts down the wait started by ShareWaitRunnable and closes the grant screen. Each tick checks
 * whether the background grant check has finished. If it has, the tick stops the timer, dismisses
 * the dialog and returns the result already on the intent. When the full time runs out with no
 * result, the whitelist alone decides the grant.
 */
package com.solvevia.kingidsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;

public class ShareCountdownTimer extends CountDownTimer {

    public final ShareWaitRunnable runnable;

    public ShareCountdownTimer(ShareWaitRunnable runnable, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.runnable = runnable;
    }

    /**
     * With 5000 ms and 1000 ms ticks, a finished grant check is noticed within about a second.
     */
    public void onTick(long millisUntilFinished) {
        if (KingIdGrantPassiveShareAccountActivity.isFinished(runnable.activity)) {
            this.cancel();
            KingIdGrantPassiveShareAccountActivity.getProgressDialog(runnable.activity).dismiss();
            // The screen has already put its answer, granted or refused, on the result intent.
            runnable.activity.setResult(Activity.RESULT_OK, KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity));
            runnable.activity.finish();
        }
    }

    /**
     * Reached after the full 5000 ms when no tick saw finished, for example when the online lookup
     * found no match. A whitelisted share package is then granted read and write access to the
     * users URI, and any other gets result_grant false.
     */
    public void onFinish() {
        this.cancel();
        KingIdGrantPassiveShareAccountActivity.getProgressDialog(runnable.activity).dismiss();
        if (KingIdGrantPassiveShareAccountActivity.getWhitelistPackages(runnable.activity).contains(KingIdGrantPassiveShareAccountActivity.getSharePackage(runnable.activity))) {
            runnable.activity.grantUriPermission(KingIdGrantPassiveShareAccountActivity.getSharePackage(runnable.activity),
                    Uri.parse("content://" + runnable.activity.getPackageName() + ".CookieSyncContentProvider/users"),
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Replaces the intent's flags with the read grant, so the caller can read the users
            // URI carried as the intent's data.
            KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity).setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity).putExtra("result_grant", true);
            runnable.activity.setResult(Activity.RESULT_OK, KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity));
            KingIdGrantPassiveShareAccountActivity.setFinished(runnable.activity, true);
            runnable.activity.finish();

        } else {
            KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity).putExtra("result_grant", false);
            runnable.activity.setResult(Activity.RESULT_OK, KingIdGrantPassiveShareAccountActivity.getResultIntent(runnable.activity));
            KingIdGrantPassiveShareAccountActivity.setFinished(runnable.activity, true);
            runnable.activity.finish();
        }
    }

}
