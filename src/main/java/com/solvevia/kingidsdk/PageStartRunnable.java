package com.solvevia.kingidsdk;

/**
 * The quick-login screen's page timer: reports a time-out if the page has not finished loading
 * within 10 seconds. A newer page start interrupts it.
 */
public class PageStartRunnable implements Runnable {
    public final LoginWebViewClient client;

    public PageStartRunnable(LoginWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            return;
        }
        if (KingIdQuickLoginActivity.isPageLoading(client.activity)) {
            client.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    client.activity.loginCallback.onFailed(new KingIdException(502, client.activity.getString(R.string.str_time_out)));
                    KingIdQuickLoginActivity.dismissProgressDialog(client.activity);
                    client.activity.finish();
                }
            });
        }
    }
}
