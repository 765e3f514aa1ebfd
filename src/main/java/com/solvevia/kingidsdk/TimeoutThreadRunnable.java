package com.solvevia.kingidsdk;

// Reports a timeout if the page has not finished loading within 10 seconds.
public class TimeoutThreadRunnable implements Runnable {

    public final CookieWebViewClient client;


    public TimeoutThreadRunnable(CookieWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        // The load stays pending until onPageFinished clears the flag. An interrupt, from a newer
        // page start, ends this timer.
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            return;
        }


        if (client.activity.pageLoading) {
            client.activity.runOnUiThread(new TimeoutUiRunnable(TimeoutThreadRunnable.this));
        }
    }
}
