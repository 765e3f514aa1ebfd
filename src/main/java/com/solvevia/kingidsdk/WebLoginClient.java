/*
 * Drives the login WebView of KingIdAuthenActivity. It decides which URLs may load, switches
 * between the loading, login, error and empty views, and turns the redirect back to the app into a
 * token request. handleUrl is the central check: both shouldOverrideUrlLoading overloads return
 * its negation, so true lets the WebView load and false blocks it. When a URL starts with the
 * configured redirect URI, its code, ids and state query values go to activity.requestToken.
 * Failures finish the activity and report a KingIdException through loginCallback.
 */
package com.solvevia.kingidsdk;

import app.device.DeviceHelper;
import app.device.TimeoutWebViewClient;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.net.URL;
import java.util.Map;

public class WebLoginClient extends TimeoutWebViewClient {
    public final KingIdAuthenActivity activity;

    public WebLoginClient(KingIdAuthenActivity activity, long timeout) {
        super(timeout);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = "";
        // Below Lollipop the request URL is not read, so url stays empty and handleUrl treats it
        // as a failure with code 401.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            url = request.getUrl().toString();
        }
        return !handleUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !handleUrl(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The loading dialog and progress bar are shown at every page start, and onPageFinished
        // hides them again.
        activity.showLoadingDialog();
        activity.showProgressBar();
        try {
            activity.hideBackButton();
            activity.hideErrorLayout();
            // apple.com pages get ADJUST_RESIZE, so the window shrinks above the soft keyboard.
            // Other pages use ADJUST_PAN and are told the keyboard height through
            // GlobalLayoutListener, which skips apple.com URLs.
            if (url.contains("apple.com")) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // hide all keyboard
        if (!url.contains("confirmMobile"))
            activity.hideKeyboard();

        activity.hideProgressBar();
        if (activity.webViewClient.hasError()) {
            activity.dismissLoadingDialog();

            String errorHost = activity.webViewClient.getErrorHost();
            // Hide loading and login layout menu display
            if (activity.retryCount > 3) {
                activity.hideLoginLayout();
                activity.hideErrorLayout();
                //finish activity
                activity.finish();

                if (activity.loginCallback != null) {
                    String message = "Maximum retry connect";
                    KingIdException error = new KingIdException(503, message + " to " + errorHost);
                    activity.loginCallback.onFailed(error);
                }
            } else {
                activity.hideLoginLayout();
                activity.showErrorLayout();
                activity.setupRetryButton();
                String errorMessage = activity.getString(R.string.error_login_unable_page);
                // The error_login_unable_page string is used as a format, with the failing host as
                // its argument.
                errorMessage = String.format(errorMessage, errorHost);
                activity.errorText.setText(errorMessage);
            }
        } else {
            activity.dismissLoadingDialog();
            // hide error layout if it's showing
            activity.hideErrorLayout();
            // display login layout
            activity.showLoginLayout();
            /*
             * DETECT KEY BOARD ON WEB VIEW
             * Using global layout listener
             * */
            try {
                // GlobalLayoutListener takes the keyboard height as root height minus the visible
                // frame's bottom. For example, 2000 minus 1200 is 800, which is above 15% (300),
                // so the page receives '0.4'; a height at or below 15% sends '0'.
                activity.webView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(this));
                if (view.getUrl().contains("https://appleid.apple.com") && KingIdController.shared().isEnableShowButtonBackApple()) {
                    activity.showBackButton();
                    activity.setupBackButton();
                } else {
                    activity.hideKeyboard();
                }
                activity.webView.setVisibility(View.VISIBLE);

                // onPageCommitVisible also posts this, so the page can receive the register call
                // twice for one load.
                postRegisterCallback();

                // Persists cookies to storage once the page has loaded. flush exists from Lollipop
                // on, so older versions use CookieSyncManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

    }

    @Override
    public void onTimeout(WebView view, String url, long time) {
        // On timeout the load is stopped and the timeout message is shown. The timed-out URL is
        // kept in activity.url before the retry button is set up.
        activity.webView.stopLoading();
        activity.dismissLoadingDialog();
        activity.hideLoginLayout();
        activity.showErrorLayout();
        activity.showConnectTimeout();
        activity.url = url;
        activity.setupRetryButton();
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        postRegisterCallback();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Whether to proceed or cancel on an SSL error is left to the activity's handleSslError.
        activity.handleSslError(view, handler, error);
    }

    public final void postRegisterCallback() {
        // No register call is made when there is no shared controller or when it disables exit
        // login.
        if (KingIdController.shared() == null || KingIdController.shared().isDisableExitLogin()) {
            return;
        }
        if (activity.webView != null) {
            activity.webView.post(new RegisterCallbackRunnable(this));
        }
    }

    public final boolean handleUrl(WebView view, String url) {
        // An empty URL ends the login with code 401 and blocks the load.
        if (TextUtils.isEmpty(url)) {
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                String message = activity.getString(R.string.str_network_err);
                KingIdException error = new KingIdException(401, message);
                activity.loginCallback.onFailed(error);
            }
            return false;
        } else {
            // For any non-empty URL, the empty view is hidden and its listener cleared first, so
            // an earlier no-network message does not stay on screen.
            activity.emptyView.setVisibility(View.GONE);
            activity.emptyView.setOnClickListener(null);
            // With no network the WebView is hidden and the empty view offers a tap to reload. The
            // activity stays open.
            if (!DeviceHelper.isNetworkConnected(activity)) {
                activity.webView.setVisibility(View.GONE);
                String message = activity.getString(R.string.str_network_unavaiable_click);
                activity.emptyView.setText(message);
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.emptyView.setOnClickListener(new ReloadClickListener(this));
                return false;
            } else if (url.equalsIgnoreCase(activity.invalidAppUrl)) {
                view.stopLoading();
                activity.finish();
                if (activity.loginCallback != null) {
                    String message = activity.getString(R.string.str_invalid_application);
                    KingIdException error = new KingIdException(100, message);
                    activity.loginCallback.onFailed(error);
                }
                return false;
            } else {
                KingIdController.KingIdConfig conf = null;
                if (KingIdController.shared() != null) {
                    conf = KingIdController.shared().getConfig();
                }
                if (conf != null) {
                    String redirectUri = conf.getRedirectUri();
                    if (url.startsWith(redirectUri.toLowerCase())) {
                        // The redirect page is hidden and stopped, so it is never shown while the
                        // token request runs.
                        activity.webView.setVisibility(View.INVISIBLE);
                        activity.webView.stopLoading();
                        activity.showLoadingDialog();
                        try {
                            URL parsed = new URL(url);
                            Map<String, String> queries = DeviceHelper.parseQueryParams(parsed);
                            if (queries.containsKey("code")) {
                                String code = queries.get("code");
                                String ids = queries.get("ids");
                                String state = queries.get("state");
                                // code, ids and state must all be non-empty to request a token;
                                // otherwise the result is code 505. A URL without a code
                                // parameter, or one that fails to parse, gives 401.
                                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(ids) && !TextUtils.isEmpty(state)) {
                                    activity.requestToken(redirectUri, code, state, ids);
                                } else {
                                    activity.finish();
                                    if (activity.loginCallback != null) {
                                        String message = activity.getString(R.string.str_getauthen_code);
                                        KingIdException error = new KingIdException(505, message);
                                        activity.loginCallback.onFailed(error);
                                    }
                                }
                            } else {
                                activity.finish();
                                if (activity.loginCallback != null) {
                                    String message = activity.getString(R.string.str_getauthen_code);
                                    KingIdException error = new KingIdException(401, message);
                                    activity.loginCallback.onFailed(error);
                                }
                            }
                        } catch (Exception e) {
                            activity.finish();
                            if (activity.loginCallback != null) {
                                String message = activity.getString(R.string.str_getauthen_code);
                                KingIdException error = new KingIdException(401, message);
                                activity.loginCallback.onFailed(error);
                            }
                        }
                        // A redirect URL is always blocked, whatever the outcome of the token
                        // request.
                        return false;
                    } else {
                        activity.webView.setVisibility(View.VISIBLE);
                    }
                    // Any other URL makes the WebView visible and is allowed to load.
                    return true;
                } else {
                    // Without a config the login ends with code 101, the same as in
                    // LoginTokenTask.
                    view.stopLoading();
                    activity.dismissLoadingDialog();
                    activity.finish();
                    if (activity.loginCallback != null) {
                        String message = activity.getString(R.string.str_instance_null);
                        KingIdException error = new KingIdException(101, message);
                        activity.loginCallback.onFailed(error);
                    }
                    return false;
                }
            }
        }
    }
}
