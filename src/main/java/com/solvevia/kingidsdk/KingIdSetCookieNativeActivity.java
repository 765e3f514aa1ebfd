/*
 * Opens a URL passed in the intent under "URI" inside a web view, waits for the page to finish,
 * and reports success or failure through the callback taken from the shared KingIdController
 * config. The flow runs bindViews, then initConfig, then loadUrl, setupWebView and the progress
 * dialog. From there CookieWebViewClient and the timeout runnables call back into the public
 * fields and methods here. Each outcome that is reported also closes the activity. Cookies are
 * written to storage on page finish and on stop.
 */
package com.solvevia.kingidsdk;

import app.device.DeviceHelper;
import app.device.TrustManagerProvider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdSetCookieNativeActivity extends Activity {

    public WebView webView;
    public TextView emptyView;
    public ProgressDialog progressDialog;
    /**
     * Taken from KingIdController.shared() in initConfig; it stays null when the controller or its
     * config is missing, and then the activity closes with code 101.
     */
    public KingIdController.KingIdConfig config = null;
    /**
     * Set only from the config, so it is null until initConfig succeeds; every failure path checks
     * it before use, but the page-result and timeout paths call it directly.
     */
    public OnKingIdSetCookieNativeCallback callback;

    /**
     * Set when a page starts and cleared in onPageFinished; if it is still true after 10
     * seconds, the timeout is reported.
     */
    public boolean pageLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viet_id_quick_login);
        // Views must be bound first, because a failed initConfig or loadUrl may already touch the
        // dialog or finish the activity.
        bindViews();
        initConfig();

        Intent intent = getIntent();

        // Three cases: a non-empty URI loads the page, a missing or null extra reports code 5054
        // and closes, and an empty string does nothing, leaving the activity open with no page.
        if (intent.hasExtra("URI") && intent.getStringExtra("URI") != null) {
            String requestUrl = intent.getStringExtra("URI");
            if (!TextUtils.isEmpty(requestUrl)) {
                if (requestUrl != null) {
                    loadUrl(requestUrl);
                    setupWebView();
                    showProgressDialog();
                }
            }
        } else {
            if (callback != null) {
                KingIdException kingIdException = new KingIdException(5054, getString(R.string.str_user_not_logged_in));
                callback.onFailed(kingIdException);
            }
            dismissProgressDialog();
            finish();
        }
    }

    @Override
    public void onStop() {
        // Cookies set by the page are written to storage before the activity leaves the screen,
        // using the same API split as onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animations replace the default exit transition after every finish, including
        // the one-off calls on error paths.
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
    }

    @Override
    public void onDestroy() {
        try {
            // Exceptions are swallowed so that a dialog whose window is already gone cannot break
            // teardown.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    public final void loadUrl(String url) {
        // With no network and a callback set, code 503 is reported and the activity closes; with
        // no callback nothing is loaded and the activity stays open.
        if (!DeviceHelper.isNetworkConnected(KingIdSetCookieNativeActivity.this)) {
            if (callback != null) {
                KingIdException kingIdException = new KingIdException(503, getString(R.string.str_network_unavaiable));
                callback.onFailed(kingIdException);
                dismissProgressDialog();
                finish();
            }
        } else {
            webView.loadUrl(url);
        }
    }

    public final void showProgressDialog() {
        try {
            // A new dialog replaces any earlier reference; any failure while building or showing
            // it is ignored, so the page still loads.
            progressDialog = new ProgressDialog(KingIdSetCookieNativeActivity.this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style));
            } else {
                progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style));
            }
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));

            progressDialog.show();
        } catch (Exception exAlert) {
        }
    }

    public final void initConfig() {
        // Reads the shared controller once, so its config at this moment decides the callback for
        // the whole activity.
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }

        if (config == null) {
            dismissProgressDialog();
            if (callback != null) {
                KingIdException kingIdException = new KingIdException(101, getString(R.string.str_instance_null));
                callback.onFailed(kingIdException);
            }
            finish();
            return;
        }

        // Only reached with a non-null config, so a null callback here means the config itself
        // held none.
        callback = config.getCallback();
    }
    public final void setupWebView() {
        configureWebView();
    }
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void configureWebView() {
        emptyView.setVisibility(View.GONE);
        // Caching is turned off here and LOAD_NO_CACHE is set below, so each visit fetches the URL
        // from the network rather than storage.
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The check is strictly greater than LOLLIPOP, so API 21 itself does not get the
        // third-party cookie setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }

        webView.setWebChromeClient(new WebChromeClient());
        // Attaches the client that owns the page timer and the result check; without it neither
        // the timeout nor the result would ever be reported.
        webView.setWebViewClient(new CookieWebViewClient(KingIdSetCookieNativeActivity.this));
    }

    // Reads the server's response text from the loaded page to decide the result.
    public final void verifyCookieResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The script returns the text of the first pre element; the value arrives
            // JSON-encoded, so a page text of success comes back as the quoted string
            // "\"success\"".
            webView.evaluateJavascript("(function() { return (document.querySelector('pre').outerText); })();", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {

                    if (!TextUtils.isEmpty(result)) {
                        // The exact quoted value "success" reports success, the quoted value
                        // "error" gives code 5054, and any other value, such as a JSON null when
                        // no pre element exists, gives code 5055.
                        if(result.equals("\"success\"")) {
                            finish();

                            callback.onSuccess();

                        } else if(result.equals("\"error\"")) {
                            //setCookie failed
                            finish();
                            callback.onFailed(new KingIdException(5054, "setCookie failed"));
                        } else {
                            finish();
                            callback.onFailed(new KingIdException(5055, "setCookie error, sever not response!"));
                        }
                    } else {
                        finish();
                        callback.onFailed(new KingIdException(5055, "setCookie error, sever not response!"));
                    }
                }
            });
        }
    }

    /**
     * Proceeds only if every X509TrustManager from TrustManagerProvider accepts the certificate. A host
     * name mismatch, any exception, or having no such manager, cancels the load and shows an alert.
     */
    public final void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {

            // The certificate is checked against each of these managers in turn, and the first one
            // that throws jumps straight to the catch block.
            TrustManager[] trusts = TrustManagerProvider.getTrustManagers();
            boolean checked = false;

            for (TrustManager trustManager : trusts) {
                // With a host name mismatch no manager is ever tried, so checked stays false and
                // the load is cancelled.
                if (!error.hasError(SslError.SSL_IDMISMATCH) && trustManager instanceof X509TrustManager) {
                    X509TrustManager tm = (X509TrustManager) trustManager;

                    X509Certificate[] chain = {null};

                    // The platform certificate is turned into a java.security X509Certificate by
                    // way of the DER bytes kept in its saved-state bundle; if the bundle has no
                    // bytes, the chain holds a single null entry.
                    byte[] bytes = SslCertificate.saveState(error.getCertificate())
                            .getByteArray("x509-certificate");
                    if (bytes == null) {
                        chain[0] = null;
                    } else {
                        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");
                        chain[0] = (X509Certificate) cf.generateCertificate(bis);
                    }
                    // Throws CertificateException when the manager does not trust the chain, and
                    // that leads to the cancel branch.
                    tm.checkServerTrusted(chain, "ECDH_RSA");
                    checked = true;
                }
            }
            if (!checked) {
                throw new java.security.cert.CertificateException("No X509TrustManager available");
            }
            handler.proceed();
        } catch (Exception e) {
            // Certificate not trusted: cancel the load and tell the user
            handler.cancel();
            final AlertDialog.Builder builder = new AlertDialog.Builder(KingIdSetCookieNativeActivity.this,
                    R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message = "SSL Certificate error.";
            // Four primary error codes map to their own messages; any other code keeps the English
            // default set above.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    message = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    message = "Giấy chứng nhận không đáng tin cậy.";
                    break;

            }
            builder.setTitle("Error");
            builder.setMessage(message);
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

    public final void dismissProgressDialog() {
        try {
            // Calling dismiss on a null dialog throws, and that is swallowed, so this can run any
            // number of times and from any error path.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        // Cleared so that onDestroy and later calls find no dialog to dismiss.
        progressDialog = null;
    }

    public final void bindViews() {
        webView = findViewById(R.id.webview_login);
        emptyView = findViewById(R.id.textview_empty);
    }

}
