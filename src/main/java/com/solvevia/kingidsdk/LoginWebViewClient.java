/*
 * Drives the login web page for KingIdQuickLoginActivity. It tracks the loading state, passes any
 * URL that carries an access_token query parameter to the activity, and closes the activity on a
 * load error or when a page finishes. Each page start replaces the watchdog thread, and both the
 * error path and a page finish that completes without an exception dismiss the progress dialog and
 * finish the activity.
 */
package com.solvevia.kingidsdk;

import app.device.Logger;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LoginWebViewClient extends WebViewClient {

    public final KingIdQuickLoginActivity activity;
    public Thread watchdog;

    public LoginWebViewClient(KingIdQuickLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon) {
        KingIdQuickLoginActivity.setPageLoading(activity, true);
        // Only one watchdog runs at a time: the previous one is interrupted before a new
        // PageStartRunnable thread starts for this page.
        if (watchdog != null) watchdog.interrupt();
        (watchdog = new Thread(new PageStartRunnable(this))).start();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Only URLs with an access_token query parameter are handed to the activity, and loading
        // still goes on with the default handling.
        if (Uri.parse(url).getQueryParameter("access_token") != null) KingIdQuickLoginActivity.handleAccessToken(activity, url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The default implementation of this overload passes the request URL to the string
        // overload, so the token check above also applies here.
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Logger.logMessage("onReceivedError: " + description + " failingUrl: " + failingUrl);

        // Both the web view and the empty view are hidden, so the description text is not shown
        // before the activity finishes. The callback, when set, receives the WebView error code.
        KingIdQuickLoginActivity.dismissProgressDialog(activity);
        KingIdQuickLoginActivity.getWebView(activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(activity).setVisibility(View.GONE);
        KingIdQuickLoginActivity.getEmptyView(activity).setText(description);
        activity.finish();
        if (activity.loginCallback != null) {
            KingIdException kingIdException = new KingIdException(errorCode, description);
            activity.loginCallback.onFailed(kingIdException);
        }
    }

    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Has no @Override tag but matches the WebViewClient signature, so it replaces the default
        // handling and the activity decides whether to proceed.
        KingIdQuickLoginActivity.handleSslError(activity, view, handler, error);
    }

    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Any finished page ends the flow. A missing or empty access_token is reported as a 400
        // failure, and in either case the dialog is dismissed and the activity finished.
        // Exceptions are caught and ignored, skipping the steps after the one that threw.
        KingIdQuickLoginActivity.setPageLoading(activity, false);
        try {
            String accessToken = Uri.parse(url).getQueryParameter("access_token");
            Logger.log(KingIdQuickLoginActivity.getLogTag(), "stringData: " + accessToken);
            if ((accessToken != null) && !TextUtils.isEmpty(accessToken)) {
            } else {
                activity.loginCallback.onFailed(new KingIdException(400, activity.getString(R.string.str_can_not_get_token)));
            }
            KingIdQuickLoginActivity.dismissProgressDialog(activity);
            activity.finish();
            super.onPageFinished(view, url);
        } catch (Exception e) {

        }

    }

}
