/*
 * Drives a page load for the activity it is given and turns the web view's callbacks into that
 * activity's outcome. A page start sets the activity's pageLoading flag and starts a timeout
 * thread, and a page finish clears the flag, reads the page result and writes cookies to storage.
 * A load error closes the activity and reports the failure. SSL errors are handed to the
 * activity's own check.
 */
package com.solvevia.kingidsdk;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CookieWebViewClient extends WebViewClient {

    public final KingIdSetCookieNativeActivity activity;
    /**
     * The timer thread started by the latest page start, kept so the next start can interrupt it;
     * it is null until the first page starts.
     */
    public Thread thread;

    public CookieWebViewClient(KingIdSetCookieNativeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Every page start, redirects included, begins its own 10-second timer and ends the one
        // before it.
        activity.pageLoading = true;
        if (thread != null) thread.interrupt();
        thread = new Thread(new TimeoutThreadRunnable(CookieWebViewClient.this));
        thread.start();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Hides both views, closes the activity, and passes the WebView error code and description
        // on unchanged as a KingIdException when a callback is set.
        super.onReceivedError(view, errorCode, description, failingUrl);
        activity.dismissProgressDialog();
        activity.webView.setVisibility(View.GONE);
        activity.emptyView.setVisibility(View.GONE);
        activity.emptyView.setText(description);
        activity.finish();
        if (activity.callback != null) {
            KingIdException kingIdException = new KingIdException(errorCode, description);
            activity.callback.onFailed(kingIdException);
        }
    }

    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // The activity decides whether to proceed or cancel, so this client keeps no SSL rules of
        // its own.
        activity.handleSslError(view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The flag is cleared before anything else, so a timer that wakes after this point sees
        // false and reports nothing; the result check then closes the activity and reports its
        // outcome.
        activity.pageLoading = false;
        activity.verifyCookieResult();

        super.onPageFinished(view, url);
        // CookieManager.flush exists from API 21, so older devices use CookieSyncManager to write
        // cookies to storage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
