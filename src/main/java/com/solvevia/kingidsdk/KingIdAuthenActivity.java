/*
 * Runs the login screen: `onCreate` builds the page URL from intent extras, then `setupWebView`
 * loads it in a WebView with three script bridges and a `TimeoutWebViewClient` subclass. Screen
 * state (loading dialog, progress bar, error layout, custom keyboard) is switched by the WebView
 * clients and bridges through the show/hide helpers here. Results go to the config's
 * `OnKingIdLoginCallback`: `onCancel` when the user backs out, `onFailed` when retries run out or
 * `checkSession` finds no network. `requestToken` hands the code exchange to `LoginTokenTask` on a
 * new thread. On each stop, the accounts-domain cookie is exported into the host's cookie_sync
 * provider table.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieCrypto;
import app.device.AccountJsBridge;
import app.device.DeviceHelper;
import app.device.ProgressBarAnimation;
import app.device.SdkInitializer;
import app.device.TimeoutWebViewClient;
import app.device.TrustManagerProvider;
import app.device.WebJsBridge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;
import com.solvevia.kingidsdk.keyboard.KingIdKeyboardView;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Main activity for KingID SDK
 * handle webview for id authentication login
 */
public class KingIdAuthenActivity extends AppCompatActivity {
    // Request action type for authentication request
    public int actionType;
    // Authen url request to login with KingID
    public String url = "";
    // Package list use for KingID SDK validation
    public ArrayList<String> packages = new ArrayList<>();
    // Login from type : Apple Login or KingID Login
    public KingIdTalkLoginType loginType = KingIdTalkLoginType.NONE;
    // Url of the invalid application notice page
    public String invalidAppUrl = "https://oauth-id.accounts.example/sdk/notice/invalidApp";
    // KingIDSdk Login callback
    public OnKingIdLoginCallback loginCallback;
    //------------------------Text View-------------------------------------//
    // Text view to display connect error text
    public TextView errorText;
    //------------------------Progress Bar-------------------------------------//
    // Progress bar to display connect load web view progress
    public ProgressBar progressBar;
    //------------------------------------Button-------------------------------//
    // Default button to move back to login activity
    public ImageView backButton;
    // Button to retry load webview when network error
    public Button refreshButton;
    //------------------------------------Layout-------------------------------//
    // Layout for load webview
    public RelativeLayout loginLayout;
    // Layout for display error when webview loading error
    public RelativeLayout errorLayout;
    //-------------------------------------TextView------------------------------//
    public TextView emptyView;
    //---------------------------------WebView-----------------------------------//
    // Webview main
    public WebView webView;
    /**
     * Built by `createWebViewClient` as a `WebLoginClient` with a 15 s timeout; the chrome client
     * reads its `timeoutRunnable` to arm a late timer.
     */
    public TimeoutWebViewClient webViewClient;
    //---------------------------------Progress Dialog-----------------------------------//
    // Progress dialog display while waiting for login result
    public ProgressDialog progressDialog;
    //---------------------------------Max retry connect-----------------------------------//
    // Retry connect counter
    public int retryCount = 0;
    /**
     * Shown and hidden only through `showKeyboard` and `hideKeyboard`, which page script reaches
     * via `KeyboardJsBridge`.
     */
    public KingIdKeyboardView keyboardView;
    /**
     * Built lazily once in `setupKeyboard` and reused.
     */
    public Keyboard keyboard;
    /**
     * One listener per activity, attached in `setupKeyboard` each time the keyboard is set up.
     */
    public final KeyboardView.OnKeyboardActionListener keyboardListener = new KeyboardActionListener(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* Detect orientation use for this activity
         * This setting will overwrite the setting specified in apk project on AndroidManifest file
         * */
        int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        // Falls back to full-sensor rotation when the controller has not been initialized.
        if (KingIdController.shared() != null) {
            orientation = KingIdController.shared().orientation();
        }
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);

        Intent intent = getIntent();

        // Detect action type from request
        if (intent.hasExtra("ACTION_TYPE")) {
            // Without the extra `actionType` stays 0 and no type parameter is appended; the
            // default 1 applies only when the extra is present but not an int.
            this.actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }
        // Get login url from user request
        if (intent.hasExtra("uri_from_user")) {
            // "uri_from_user" wins over "URI" when both are present.
            url = intent.getStringExtra("uri_from_user");
        } else if (intent.hasExtra("URI")) {
            url = intent.getStringExtra("URI");
        }
        // Load package list
        if (intent.hasExtra("PACKAGES")) {
            packages = intent.getStringArrayListExtra("PACKAGES");
        }

        // Forward request type go to corresponding authentication request
        if (this.actionType == 1) {
            // Each action type 1 to 5 appends exactly one parameter, and any other value appends
            // none; the "&" assumes the URL already has a query, e.g. "...?client_id=x" with type
            // 3 becomes "...?client_id=x&type=3".
            url = url.concat("&type=1");
        }

        if (this.actionType == 2) {
            url = url.concat("&type=2");
        }

        if (this.actionType == 3) {
            url = url.concat("&type=3");
        }

        if (this.actionType == 4) {
            url = url.concat("&type=4");
        }

        // Forward request to use Talk Apple Id login
        this.setLoginType(KingIdTalkLoginType.APPLE);
        if (this.actionType == 5) {
            url = url.concat("&type=5");
        }

        // Forward request to use Talk Apple Id login
        this.setLoginType(KingIdTalkLoginType.APPLE);

        // Forward request to use Talk Apple Id login
        if (intent.hasExtra("ENABLE_LOGIN_APPLE")) {
            boolean appleId = intent.getBooleanExtra("ENABLE_LOGIN_APPLE", false);
            // Appended whenever the extra exists, as the literal "true" or "false", e.g.
            // "&appleID=false".
            url = url.concat("&appleID=" + appleId);
        }

        // Hide the index page when requested
        if (intent.hasExtra("ENABLE_SHOW_INDEX")) {
            boolean enableShowIndex = intent.getBooleanExtra("ENABLE_SHOW_INDEX", false);
            if (enableShowIndex) {
                // Added only when the flag is true; false or a missing extra adds nothing.
                url = url.concat("&disable_index=true");
            }
        }

        // Loads the kingid_authen native library; a repeated load of the same library in one
        // process is ignored by the runtime, so a recreated activity does no harm here.
        new SdkInitializer(this);

        // Must come before `showLoadingDialog`, which does nothing while `progressDialog` is null.
        createProgressDialog();
        // Find text view
        this.emptyView = findViewById(R.id.textview_empty);
        // find webview
        this.webView = findViewById(R.id.webview_login_native);
        // find progress bar
        this.progressBar = findViewById(R.id.mProgressBar);
        // find back button
        this.backButton = findViewById(R.id.image_back);
        //set max loading
        progressBar.setMax(100);

        // Sweeps the bar from 0 to 100 over 1000 ms.
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 100);
        anim.setDuration(1000);
        progressBar.setAnimation(anim);
        // find login layout
        this.loginLayout = findViewById(R.id.layoutLogin);
        // find error layout
        this.errorLayout = findViewById(R.id.layoutError);
        // find error text
        this.errorText = findViewById(R.id.textViewError);
        // find refresh button
        this.refreshButton = findViewById(R.id.buttonRefresh);
        // find keyboard view
        this.keyboardView = findViewById(R.id.keyboard_view);
        showLoadingDialog();

        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        if (config != null) {
            // Mode picks the dev or production notice page; without a config the field keeps the
            // production default.
            this.invalidAppUrl = config.getMode() == KingIdController.MODE_DEV ? "https://router-dev.accounts-dev.example/sdk/notice/invalidApp" : "https://oauth-id.accounts.example/sdk/notice/invalidApp";
            loginCallback = config.getLoginCallback();
            // The WebView is set up only when a config exists; otherwise the screen closes
            // straight away.
            initWebView();
        } else {
            dismissLoadingDialog();
            finish();
            if (loginCallback != null) {
                String message = getString(R.string.str_instance_null);
                KingIdException error = new KingIdException(101, message);
                loginCallback.onFailed(error);
            }
        }
    }

    public void showLoadingDialog() {
        try {
            // Shows only when not already showing, so repeated calls do not stack; exceptions are
            // swallowed, for example when the window is gone.
            if (this.progressDialog != null && !this.progressDialog.isShowing()) {
                this.progressDialog.setCancelable(false);
                this.progressDialog.setCanceledOnTouchOutside(false);
                this.progressDialog.setMessage(getString(R.string.str_please_wait));
                this.progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    public void initProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(50);
        }
    }

    @Override
    public void onBackPressed() {
        // While the URL contains "addMobile" or "setNameLotus", back does nothing;
        // `String.valueOf` turns a null URL into "null", so that check never throws.
        if (!String.valueOf(webView.getUrl()).contains("addMobile") && !String.valueOf(webView.getUrl()).contains("setNameLotus")) {
            // On an "updateMobileApple" page with history the screen finishes and reports cancel,
            // then the code below still runs `goBack`.
            if (webView != null && webView.canGoBack() && webView.getUrl() != null && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().contains("updateMobileApple")) {
                finish();
                if (this.loginCallback != null) {
                    this.loginCallback.onCancel();
                }
            }

            if (webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                // With exit disabled, back on the first page keeps the login screen open.
                if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
                    return;
                }
                finish();
                if (this.loginCallback != null) {
                    this.loginCallback.onCancel();
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Writes pending cookies to storage before reading them; older APIs need
            // `CookieSyncManager`, which `setupWebView` creates.
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        CookieManager cookieManager = CookieManager.getInstance();
        // `isDebug` is compared with `MODE_DEV` to pick the dev or production cookie domain.
        String domain = KingIdController.shared().isDebug() == KingIdController.MODE_DEV ? ".accounts-dev.example" : ".accounts.example";
        String cookie = cookieManager.getCookie(domain);
        // Inserts when cookie_sync has no readable row, otherwise updates, so the table normally
        // holds one exported cookie.
        if (!hasCookieProvider()) {
            insertCookieSync(cookie);
        } else {
            updateCookieSync(cookie);
        }
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setLoginType(KingIdTalkLoginType type) {
        this.loginType = type;
    }

    public void slideUp(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void slideDown(View view) {
        view.setVisibility(View.GONE);
    }

    public void showKeyboard() {
        // Only from GONE; an INVISIBLE keyboard is left as it is.
        if (keyboardView.getVisibility() == View.GONE) {
            setupKeyboard();
            slideUp(keyboardView);
        }
    }

    public void setupKeyboard() {
        // Parsed from R.xml.keyboard only on first use.
        if (keyboard == null) {
            keyboard = new Keyboard(this, R.xml.keyboard);
        }
        if (keyboardView != null) {
            keyboardView.setKeyboard(keyboard);
            keyboardView.setEnabled(true);
            // Key previews off, so no popup appears over pressed keys.
            keyboardView.setPreviewEnabled(false);
            keyboardView.setVisibility(View.VISIBLE);
            keyboardView.setOnKeyboardActionListener(keyboardListener);

        }
    }

    @Override
    public void onDestroy() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    /**
     * Create progress dialog on activity started
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public final void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // `getDrawable` without a theme is deprecated, hence the suppressed lint warning.
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style));
    }

    /**
     * Same steps as `onBackPressed` but without the "addMobile" and "setNameLotus" guard, so the
     * on-screen button also works on those pages.
     */
    public final void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.canGoBack() && webView.getUrl() != null && !TextUtils.isEmpty(webView.getUrl()) && webView.getUrl().contains("updateMobileApple")) {
                    finish();
                    if (loginCallback != null) {
                        loginCallback.onCancel();
                    }
                }

                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    if (KingIdController.shared() != null && KingIdController.shared().isDisableExitLogin()) {
                        return;
                    }
                    finish();
                    if (loginCallback != null) {
                        loginCallback.onCancel();
                    }
                }
            }
        });
    }

    public final void dismissLoadingDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    public final TimeoutWebViewClient createWebViewClient() {
        // 15000 ms, so a load that does not finish within 15 seconds reaches the client's
        // `onTimeout`.
        return new WebLoginClient(this, 15000L);
    }

    public final void initWebView() {
        setupWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void setupWebView() {
        emptyView.setVisibility(View.GONE);
        this.webView.getSettings().setLoadsImagesAutomatically(true);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setSaveFormData(false);

        // Strictly greater than LOLLIPOP, so third-party cookies are enabled from API 22 up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }

        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // From 70% progress, a timer is armed once with an empty URL if none exists yet,
                // and the loading dialog becomes cancellable; `timeoutRunnable` is never set back
                // to null, so this happens at most once per client.
                if (newProgress >= 70) {
                    // `webViewClient` is assigned below, before `loadUrl`, so it is set by the
                    // time progress events arrive.
                    if (webViewClient.timeoutRunnable == null) {
                        webViewClient.startTimeout(webView, "");
                        progressDialog.setCancelable(true);
                    }
                }
            }
        });

        // `CookieSyncManager.getInstance` throws unless `createInstance` ran first, so `onStop` on
        // older APIs relies on this line.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // The names "KingIDSdk", "KingBridgeHandler" and "KingSdkAppleHandler" are what page
        // script must call; renaming one breaks those pages.
        this.webView.addJavascriptInterface(new KeyboardJsBridge(), "KingIDSdk");
        this.webView.addJavascriptInterface(new WebJsBridge(webView, this), "KingBridgeHandler");
        this.webView.addJavascriptInterface(new AccountJsBridge(webView, this), "KingSdkAppleHandler");

        webViewClient = createWebViewClient();
        this.webView.setWebViewClient(webViewClient);

        String orgAgent = this.webView.getSettings().getUserAgentString();
        // Appends an SDK marker and version to the stock agent, so the server can tell these
        // requests apart.
        String newAgent = orgAgent + " KingIDSDk-Android/" + "2.0.2.4";
        this.webView.getSettings().setUserAgentString(newAgent);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Loaded last, after settings, bridges and clients are installed; interfaces added with
        // `addJavascriptInterface` take effect on the next page load.
        this.webView.loadUrl(url);
    }

    public final void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    public final void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public final void showConnectTimeout() {
        // The timeout text is only written while the error text is already visible.
        if (errorText != null && errorText.getVisibility() == View.VISIBLE) {
            String message = getString(R.string.str_connect_time_out);
            errorText.setText(message);
        }
    }

    public final void hideBackButton() {
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    public final void showBackButton() {
        // Only from GONE; an INVISIBLE button stays hidden.
        if (backButton != null && backButton.getVisibility() == View.GONE) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    public final void setupRetryButton() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // reload the page if the network is up, else show a snack bar message
                if (!DeviceHelper.isNetworkConnected(KingIdAuthenActivity.this)) {
                    // Checked before the counter, so taps while offline use up no retries.
                    showSnackbar(KingIdAuthenActivity.this.getString(R.string.str_error_connect_internet));
                } else {
                    if (webView != null) {
                        // Four reloads are allowed: taps with `retryCount` 0 to 3 reload and raise
                        // it to 4, and the next tap fails with 503.
                        if (retryCount > 3) {
                            hideLoginLayout();
                            hideErrorLayout();
                            //finish activity
                            finish();
                            if (loginCallback != null) {
                                loginCallback.onFailed(new KingIdException(503, "Maximum retry connect!"));
                            }
                        } else {
                            retryCount++;
                            hideErrorLayout();
                            showLoadingDialog();
                            webView.loadUrl(url);
                            showProgressBar();
                        }
                    }
                }
            }
        });
    }

    public final void hideLoginLayout() {
        if (loginLayout != null && loginLayout.getVisibility() == View.VISIBLE) {
            this.loginLayout.setVisibility(View.GONE);
        }
    }

    public final void showLoginLayout() {
        if (loginLayout != null && loginLayout.getVisibility() == View.GONE) {
            this.loginLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void hideErrorLayout() {
        if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
            this.errorLayout.setVisibility(View.GONE);
        }
    }

    public final void showErrorLayout() {
        // show error layout for web error
        if (errorLayout != null && errorLayout.getVisibility() == View.GONE) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void handleSslError(WebView view, SslErrorHandler handler, SslError error) {
        try {
            boolean verified = false;
            // The platform's default trust managers, so only certificates the system store accepts
            // pass.
            TrustManager[] trustManagers = TrustManagerProvider.getTrustManagers();
            for (TrustManager manager : trustManagers) {
                // A host-name mismatch skips checking, leaving `verified` false, so that error
                // always ends in the dialog.
                if (!error.hasError(SslError.SSL_IDMISMATCH) && manager instanceof X509TrustManager) {
                    X509TrustManager trustManager = (X509TrustManager) manager;
                    // Reads the certificate's DER bytes from the bundle `SslCertificate.saveState`
                    // writes, then parses them as X.509.
                    byte[] derBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
                    X509Certificate x509Certificate = null;
                    if (derBytes != null) {
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                        x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(derBytes));
                    }
                    // Throws `CertificateException` when the chain is not trusted, which lands in
                    // the catch and shows the dialog.
                    trustManager.checkServerTrusted(new X509Certificate[]{x509Certificate}, "ECDH_RSA");
                    verified = true;
                }
            }
            // Also reached when no X509 trust manager was returned.
            if (!verified) {
                throw new CertificateException("Certificate not verified");
            }
            // Allow the request to continue
            handler.proceed();
        } catch (Exception e) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
            String message = "SSL Certificate error.";
            // A localized message for each of four primary errors; any other code keeps the
            // generic English text.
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
            // Back-out and the negative button both cancel the request, and the dialog offers no
            // way to proceed.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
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

    public final void requestToken(String redirectUri, String code, String state, String ids) {
        // Each call starts its own plain thread, so the task runs off the UI thread and must post
        // any UI work itself.
        Thread thread = new Thread(new LoginTokenTask(this, redirectUri, code, state, ids));
        thread.start();
    }

    /**
     * Also false when the query fails, since `queryCookieSync` returns null on any exception.
     */
    public final boolean hasCookieProvider() {
        String uriString = "content://" + KingIdAuthenActivity.this.getPackageName() + ".CookieSyncContentProvider/cookie_sync";
        CookieSync cookie = queryCookieSync(uriString);
        return cookie != null;
    }

    public final void updateCookieSync(String cookieAuthen) {
        try {
            // The device id, built from `packages` and the app context, is the first argument to
            // `exportCookie`; an empty export skips the write and exceptions are swallowed.
            String sign = DeviceHelper.getDeviceId(packages, KingIdAuthenActivity.this.getApplicationContext());
            String value = CookieCrypto.exportCookie(sign, cookieAuthen);
            if (!TextUtils.isEmpty(value)) {
                ContentValues values = new ContentValues();
                values.put("value", value);
                // Milliseconds since the epoch.
                values.put("create_at", System.currentTimeMillis());
                
                String uri = "content://" + KingIdAuthenActivity.this.getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                // A null selection leaves the choice of rows to update to the provider for this
                // URI.
                KingIdAuthenActivity.this.getContentResolver().update(Uri.parse(uri), values, null, null);
                values.clear();
            }
        } catch (Exception ex) {
        }
    }

    public final void insertCookieSync(String cookieAuthen) {
        try {
            String sign = DeviceHelper.getDeviceId(packages, KingIdAuthenActivity.this.getApplicationContext());
            String value = CookieCrypto.exportCookie(sign, cookieAuthen);
            if (!TextUtils.isEmpty(value)) {
                ContentValues values = new ContentValues();
                values.put("value", value);
                values.put("create_at", System.currentTimeMillis());

                String uri = "content://" + KingIdAuthenActivity.this.getPackageName() + ".CookieSyncContentProvider/cookie_sync";
                KingIdAuthenActivity.this.getContentResolver().insert(Uri.parse(uri), values);
                values.clear();
            }
        } catch (Exception ex) {
        }
    }

    public final CookieSync queryCookieSync(String uriString) {
        try {
            Uri uri = Uri.parse(uriString);
            // "LIMIT 1" in the sort argument returns only the row with the highest id.
            Cursor c = KingIdAuthenActivity.this.getContentResolver().query(uri, null, null, null, "id DESC LIMIT 1");

            if (c == null) {
                return null;
            }

            if (!c.moveToFirst()) {
                c.close();
                return null;
            }

            CookieSync cookie = new CookieSync();
            // A missing column gives index -1, which throws and makes this method return null.
            cookie.setCookie(c.getString(c.getColumnIndex("value")));
            cookie.setCreateAt(c.getLong(c.getColumnIndex("create_at")));
            c.close();
            return cookie;
        } catch (Exception e) {
            return null;
        }
    }

    public final void checkSession() {
        // Only the dialog is posted to the UI thread; the checks below run on the calling thread,
        // and the dialog is not dismissed here.
        KingIdAuthenActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
        // Without a network, the callback gets 503 and no data is saved.
        if (!DeviceHelper.isNetworkConnected(KingIdAuthenActivity.this)) {
            if (loginCallback != null) {
                String message = getString(R.string.str_network_unavaiable);
                KingIdException error = new KingIdException(503, message);
                loginCallback.onFailed(error);
            }
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken(KingIdAuthenActivity.this);
        KingIdController.KingIdConfig conf = KingIdController.shared().getConfig();
        // Generate new token
        String package_signature = DeviceHelper.getDeviceId(packages, KingIdAuthenActivity.this.getApplicationContext());
        String token = accessToken.getAccessToken();
        String client_id = conf.getClientId();
        String app_name = "KingID";
        // Milliseconds since the epoch, so each call signs a different string.
        String time_stamp = String.valueOf(System.currentTimeMillis());
        String sdk_version = "2.0.2.4";
        String version_app = KingIdController.shared().getVersionApp();
        // The signed string is this exact concatenation between the "CheckSession" and
        // "EndCheckToken" markers, so the order of parts must not change.
        String data = "CheckSession" + package_signature + token + client_id + app_name + time_stamp + sdk_version + version_app + "EndCheckToken";
        try {
            String sign = CookieCrypto.encryptDeviceId(data);
            // `sign` is passed along with each part it was built from; a failure in signing or
            // saving is swallowed.
            KingIdAuthentication.saveDeviceLogin(package_signature, token, client_id, app_name, time_stamp, sdk_version, version_app, sign);
        } catch (Exception e) {
        }
    }

    public final String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[android.os.Build.VERSION.SDK_INT].getName();
    }

    public final String getAndroidVersion() {
        int version = Build.VERSION.SDK_INT;
        return "android-" + version;
    }

    public final void showSnackbar(String message) {
        if (webView != null) {
            Snackbar snackbar = Snackbar
                    .make(webView, message, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.WHITE);
            // Overrides `LENGTH_LONG`, so the bar shows for 2000 ms.
            snackbar.setDuration(2000);
            snackbar.show();
        }
    }

    public final void hideKeyboard() {
        // Only from VISIBLE, so repeated hide calls are harmless.
        if (keyboardView.getVisibility() == View.VISIBLE) {
            slideDown(keyboardView);
        }
    }

    /**
     * Page script calls these methods on the WebView's bridge thread, so each posts its view
     * change to the UI thread.
     */
    public class KeyboardJsBridge {
        public final KingIdAuthenActivity mActivity;


        public KeyboardJsBridge() {
            this.mActivity = KingIdAuthenActivity.this;
        }

        @JavascriptInterface
        public void onShowKeyBoard() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard();
                }
            });
        }

        @JavascriptInterface
        public void onHideKeyBoard() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.hideKeyboard();
                }
            });
        }
    }
}
