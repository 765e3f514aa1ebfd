/*
 * Drives the login WebView for the authentication activity, keeping all its state on that shared
 * activity object. Each navigation passes through handleUrl, which either lets the page load or
 * ends the flow by finishing the activity and reporting a KingIdException code to loginCallback.
 * Page start and page finish toggle the activity's wait dialog, progress bar, error layout and
 * login layout. A timeout from the base class switches to the error layout with a retry button.
 * When the configured redirect URI is reached carrying an authorization code, control passes to
 * the activity's token fetch.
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

import androidx.annotation.RequiresApi;

import java.net.URL;
import java.util.Map;

public class LoginWebViewClient extends TimeoutWebViewClient {

    public final KingIdAuthenActivity activity;

    public LoginWebViewClient(KingIdAuthenActivity activity, long timeout) {
        super(timeout);
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The URL stays empty unless the request URL can be read. handleUrl returns true to let
        // the WebView load, so its result is inverted here and a true return stops the load.
        String url = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            url = request.getUrl().toString();
        return !handleUrl(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older callback uses the same inversion: a false from handleUrl marks a handled or
        // terminal URL, and makes this return true so the WebView does not load it.
        return !handleUrl(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        activity.showWaitDialog();
        activity.showProgressBar();
        try {
            activity.hideBackButton();
            activity.hideErrorLayout();
            // The soft keyboard resizes the window for pages whose URL contains the checked host
            // and pans for all others. Any exception from these activity calls is only printed.
            if (url.contains("apple.com")) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.hideProgressBar();
        // The timeout flag and the failing URL are read from activity.webClient rather than from
        // fields of this object.
        if (activity.webClient.hasTimedOut()) {
            activity.dismissWaitDialog();
            String invalidUrl = activity.webClient.getFailingUrl();
            // The flow gives up once retryCount exceeds 3: at 4, for example, the activity
            // finishes and a 503 failure naming the failing URL is reported. Lower counts show the
            // error layout with a retry button instead.
            if (activity.retryCount > 3) {
                activity.hideLoginLayout();
                activity.hideErrorLayout();
                activity.finish();
                if (activity.loginCallback != null) {
                    KingIdException ex = new KingIdException(503, "Maximum retry connect to " + invalidUrl);
                    activity.loginCallback.onFailed(ex);
                }
            } else {
                activity.hideLoginLayout();
                activity.showErrorLayout();
                activity.setupRetryButton();
                activity.errorTextView.setText(String.format(activity.getString(R.string.error_login_unable_page), invalidUrl));
            }
        } else {
            activity.dismissWaitDialog();
            activity.hideErrorLayout();
            activity.showLoginLayout();
            // Any exception in this block, such as a null page URL, silently skips the remaining
            // steps, including showing the WebView and flushing cookies.
            try {
                activity.webView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
                // The back button appears only on the checked sign-in host and only when the
                // controller enables it. Other pages get the keyboard hidden instead.
                if (view.getUrl().contains("https://appleid.apple.com") && KingIdController.shared().isEnableShowButtonBackApple()) {
                    activity.showBackButton();
                    activity.setupBackButton();
                } else {
                    activity.hideKeyboard();
                }

                activity.webView.setVisibility(View.VISIBLE);
                registerNativeCallback();
                // Persists session cookies to storage, using flush on API 21 and above and the
                // older sync manager below that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }

            } catch (Exception ex) {

            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onLoadTimeout(WebView view, String errorUrl, long timeout) {
        // Stops the stalled load and records errorUrl in activity.url before the retry button is
        // set up.
        activity.webView.stopLoading();
        activity.dismissWaitDialog();
        activity.hideLoginLayout();
        activity.showErrorLayout();
        activity.showTimeoutError();
        activity.url = errorUrl;
        activity.setupRetryButton();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        // Registers the native callback as soon as a page becomes visible, in addition to the
        // registration after onPageFinished.
        registerNativeCallback();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // SSL errors are passed with their handler to the activity, and this class does not call
        // proceed or cancel itself.
        activity.handleSslError(view, handler, error);
    }

    public final void registerNativeCallback() {
        // Skipped when no controller instance exists or exit-login is disabled. Otherwise the
        // JavaScript call is posted to the WebView's queue, so it runs on the UI thread after
        // pending work.
        if (KingIdController.shared() != null && !KingIdController.shared().isDisableExitLogin()) {
            if (activity.webView != null) {
                activity.webView.post(new RegisterCallbackRunnable(this));
            }
        } else {
            return;
        }
    }

    /**
     * Checks run in a fixed order: empty URL (401), no network, invalid-app URL (100), missing
     * config (101), then the redirect prefix. Every branch except an ordinary page returns false,
     * and the terminal branches finish the activity before notifying loginCallback.
     */
    public final boolean handleUrl(WebView view, final String url) {
        if (TextUtils.isEmpty(url)) {
            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException ex = new KingIdException(401, activity.getString(R.string.str_network_err));
                activity.loginCallback.onFailed(ex);
            }
            return false;
        }

        // Resets the empty-state view on each navigation, so an earlier offline message and its
        // click listener do not linger.
        activity.emptyView.setVisibility(View.GONE);
        activity.emptyView.setOnClickListener(null);

        if (!DeviceHelper.isNetworkConnected(activity)) {
            activity.webView.setVisibility(View.GONE);
            activity.emptyView.setText(activity.getString(R.string.str_network_unavaiable_click));
            activity.emptyView.setVisibility(View.VISIBLE);
            // Tapping the offline message reloads the WebView, which requests the current page
            // again.
            activity.emptyView.setOnClickListener(new RetryReloadListener(this));
            return false;
        }

        if (url.equalsIgnoreCase(activity.invalidAppUrl)) {

            view.stopLoading();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException ex = new KingIdException(100, activity.getString(R.string.str_invalid_application));
                activity.loginCallback.onFailed(ex);
            }
            return false;
        }

        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }

        if (config == null) {
            view.stopLoading();
            activity.dismissWaitDialog();
            activity.finish();
            if (activity.loginCallback != null) {
                KingIdException ex = new KingIdException(101, activity.getString(R.string.str_instance_null));
                activity.loginCallback.onFailed(ex);
            }

            return false;
        }

        // Redirect back to the app: exchange the authorization code for a token
        String redirect_url = config.getRedirectUri();
        if (url.startsWith(redirect_url.toLowerCase())) {
            activity.webView.setVisibility(View.INVISIBLE);
            activity.webView.stopLoading();
            try {
                // A redirect carrying code=abc starts the token fetch with "abc". An empty code
                // reports 505, and a missing code or a URL that fails to parse reports 401.
                Map<String, String> query = DeviceHelper.parseQueryParams(new URL(url));
                if (query.containsKey("code")) {
                    String code = query.get("code");
                    if (!TextUtils.isEmpty(code)) {
                        activity.showWaitDialog();
                        activity.startTokenFetch(code, redirect_url);
                        return false;
                    } else {
                        activity.dismissWaitDialog();
                        activity.finish();
                        if (activity.loginCallback != null) {
                            KingIdException ex = new KingIdException(505, activity.getString(R.string.str_getauthen_code));
                            activity.loginCallback.onFailed(ex);
                        }
                        return false;
                    }
                } else {
                    activity.finish();
                    if (activity.loginCallback != null) {
                        KingIdException ex = new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                        activity.loginCallback.onFailed(ex);
                    }
                    return false;
                }
            } catch (Exception ex) {
                activity.finish();
                if (activity.loginCallback != null) {
                    KingIdException ex2 = new KingIdException(401, activity.getString(R.string.str_getauthen_code));
                    activity.loginCallback.onFailed(ex2);
                }
                return false;
            }
        } else {
            // Any other URL is shown and loaded by the WebView itself, with the wait dialog up
            // until onPageFinished dismisses it.
            activity.webView.setVisibility(View.VISIBLE);
            activity.showWaitDialog();
            return true;
        }
    }
}
