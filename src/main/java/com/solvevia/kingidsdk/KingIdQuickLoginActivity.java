/*
 * Hosts a WebView login: it loads the URL given in the "URI" intent extra and reports the result
 * to the login callback taken from the shared controller's config. onCreate binds the views and
 * reads the config, which supplies loginCallback. It then loads the URL, sets up the WebView with
 * a LoginWebViewClient built on this activity, and shows a progress dialog. Each failure calls
 * onFailed with a numeric code (101, 400 or 503 here) and finishes. handleAccessToken stores the
 * token from a redirect URL and passes it to onSuccess, while PageStartRunnable reads the
 * pageLoading flag through the static wrappers to detect a time-out.
 */
package com.solvevia.kingidsdk;

import app.device.DeviceHelper;
import app.device.Logger;
import app.device.TrustManagerProvider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class KingIdQuickLoginActivity extends Activity {

    public static final String TAG = KingIdQuickLoginActivity.class.getName();

    public TextView emptyView;
    /**
     * Stays null when the shared controller or its config is missing, and loadConfig then finishes
     * the activity.
     */
    public KingIdController.KingIdConfig config = null;
    /**
     * Null until loadConfig copies it from the config.
     */
    public OnKingIdLoginCallback loginCallback;
    /**
     * Null when no dialog exists; dismissProgressDialog resets it after dismissing.
     */
    public ProgressDialog progressDialog;
    public WebView webView;
    /**
     * PageStartRunnable reads this after its 10-second wait, and true there means the page timed
     * out.
     */
    public boolean pageLoading;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain webview_login and textview_empty, which bindViews looks up.
        setContentView(R.layout.activity_viet_id_quick_login);

        bindViews();

        // Runs before the URI check so that loginCallback is already set for the failure branches
        // below.
        loadConfig();

        Intent intent = getIntent();

        if (intent.hasExtra("URI") && (intent.getStringExtra("URI") != null)) {

            String stringData = intent.getStringExtra("URI");

            // A present but empty URI skips loading and leaves the screen open with no dialog.
            if (!TextUtils.isEmpty(stringData) && (stringData != null)) {

                loadLoginUrl(stringData);

                initWebView();

                // Shown last, and cancelling it with the back key closes the screen and reports
                // onCancel.
                showProgressDialog();
            }

        } else {

            // A missing or null URI extra is reported as code 400.
            if (loginCallback != null) {
                KingIdException kingIdException = new KingIdException(400, getString(R.string.str_user_not_logged_in));
                loginCallback.onFailed(kingIdException);
            }
            // No dialog exists yet on this path; dismissProgressDialog absorbs the null.
            dismissProgressDialog();
            finish();
        }
    }


    @Override
    public void finish() {
        super.finish();
        // The slide animations apply to every exit, including each failure path that calls finish.
        overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
    }

    public final void bindViews() {

        Logger.log(TAG, getUriExtra() + "");

        webView = findViewById(R.id.webview_login);
        emptyView = findViewById(R.id.textview_empty);
    }

    // Returns an empty string whether or not the URI extra is set.
    public final String getUriExtra() {

        String uri = "";

        if (!TextUtils.isEmpty(getIntent().getStringExtra("URI"))) {
            return uri;
        }
        return uri;
    }

    public final void loadLoginUrl(String stringData) {

        // Offline is reported as code 503; without a callback the activity stays open with nothing
        // loaded.
        if (DeviceHelper.isNetworkConnected(this)) {
            webView.loadUrl(stringData);
        } else {
            if (loginCallback != null) {

                KingIdException kingIdException = new KingIdException(503, getString(R.string.str_network_unavaiable));
                loginCallback.onFailed(kingIdException);
                dismissProgressDialog();
                finish();
            }
        }
    }

    public final void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
            // A back-key cancel finishes the screen first and then tells the host through
            // onCancel.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                    if (loginCallback != null) loginCallback.onCancel();
                }
            });
            // Touches outside don't cancel, so only the back key reaches the listener above.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getString(R.string.str_please_wait));
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    public final void loadConfig() {
        // A null controller and a null config both end in code 101.
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }

        if (config == null) {
            dismissProgressDialog();

            if (loginCallback != null) {
                KingIdException kingIdException = new KingIdException(101, getString(R.string.str_instance_null));
                loginCallback.onFailed(kingIdException);
            }
            // finish only schedules the close, so onCreate keeps running after this return.
            finish();
            return;
        }

        loginCallback = config.getLoginCallback();
    }

    public final void initWebView() {
        configureWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView() {
        emptyView.setVisibility(View.GONE);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Runs from API 22 up: it allows third-party cookies for this WebView, and flush writes
        // cookies to persistent storage.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }
        webView.setWebChromeClient(new WebChromeClient());
        // The client gets this activity, which gives it the handlers and static wrappers below.
        webView.setWebViewClient(new LoginWebViewClient(this));
    }

    public final boolean handleAccessToken(String stringData) {
        // The query value is URL-decoded, so
        // "...?access_token=%7B%22access_token%22%3A%22abc%22%7D" gives {"access_token":"abc"}.
        String accessToken = Uri.parse(stringData).getQueryParameter("access_token");
        Logger.log(TAG, "stringData: " + accessToken);
        if ((accessToken != null) && !TextUtils.isEmpty(accessToken)) {
            // The parameter is parsed as AccessToken JSON; malformed JSON gives null, which
            // setAccessToken stores as an empty string.
            AccessToken accessTokenModel = AccessToken.convertToObj(accessToken);
            AccessToken.setAccessToken(this.getApplicationContext(), accessTokenModel);
            // loginCallback is called with no null check here, so loadConfig must have set it
            // before any page reaches this.
            loginCallback.onSuccess(KingIdTalkAccessToken.wrapJson(accessTokenModel), KingIdTalkLoginType.NONE);
            return true;
        } else {
            loginCallback.onFailed(new KingIdException(400, getString(R.string.str_can_not_get_token)));
        }
        // Also false when the parameter is missing or empty.
        return false;
    }

    public final void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
        try {
            // Becomes true only if at least one X509TrustManager accepts the certificate without
            // throwing; an SSL_IDMISMATCH error skips every check and so always stays unverified.
            boolean verified = false;
            final TrustManager[] managers = TrustManagerProvider.getTrustManagers();
            for (TrustManager trustManager : managers) {
                if (!error.hasError(SslError.SSL_IDMISMATCH) && trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    // The DER bytes come from SslCertificate's saved Bundle state and are rebuilt
                    // as an X509Certificate through CertificateFactory.
                    byte[] bytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
                    X509Certificate certificate = null;
                    if (bytes != null) {
                        certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    // checkServerTrusted throws on a rejected chain, which jumps to the catch
                    // before verified is set.
                    x509TrustManager.checkServerTrusted(new X509Certificate[]{certificate}, "ECDH_RSA");
                    verified = true;
                }
            }
            if (!verified) {
                throw new CertificateException("Certificate not verified");
            }
            Logger.logMessage("Certificate from " + error.getUrl() + " is trusted.");
            // proceed lets the WebView keep loading despite the SSL error.
            handler.proceed();
        } catch (Exception e) {
            Logger.logMessage("Failed to access " + error.getUrl() + ". Error: " + error.getPrimaryError());
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            String errorMessage = "SSL Certificate error.";
            // Chooses a message by primary error, and any other code keeps the English default.
            switch (error.getPrimaryError()) {
                case SslError.SSL_NOTYETVALID:
                    errorMessage = "Giấy chứng nhận không hợp lệ.";
                    break;
                case SslError.SSL_EXPIRED:
                    errorMessage = "Giấy chứng nhận đã hết hạn.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorMessage = "Máy chủ không hợp lệ.";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorMessage = "Giấy chứng nhận không đáng tin cậy.";
                    break;
            }
            errorMessage += " Bạn có muốn tiếp tục không?";

            builder.setTitle("Error");
            builder.setMessage(errorMessage);
            builder.setPositiveButton("Tiếp tục", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    public static boolean setPageLoading(KingIdQuickLoginActivity activity, boolean v) {
        // Returns the value just assigned.
        return activity.pageLoading = v;
    }

    public static boolean isPageLoading(KingIdQuickLoginActivity activity) {
        return activity.pageLoading;
    }

    public final void dismissProgressDialog() {
        try {
            // Throws NullPointerException when no dialog was created; the catch absorbs it, so
            // this may be called before showProgressDialog.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        progressDialog = null;
    }

    /**
     * These static forms let code that holds only an activity reference, such as
     * PageStartRunnable, reach its members.
     */
    public static void dismissProgressDialog(KingIdQuickLoginActivity activity) {
        activity.dismissProgressDialog();
    }

    public static boolean handleAccessToken(KingIdQuickLoginActivity activity, String stringData) {
        return activity.handleAccessToken(stringData);
    }

    public static WebView getWebView(KingIdQuickLoginActivity activity) {
        return activity.webView;
    }

    public static TextView getEmptyView(KingIdQuickLoginActivity activity) {
        return activity.emptyView;
    }

    public static void handleSslError(KingIdQuickLoginActivity activity, WebView view, SslErrorHandler handler, SslError error) {
        activity.handleSslError(view, handler, error);
    }

    public static String getLogTag() {
        return TAG;
    }

}
