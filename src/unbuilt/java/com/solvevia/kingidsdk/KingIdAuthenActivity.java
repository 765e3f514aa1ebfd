/*
 * Hosts the sign-in web page in a WebView and carries the session it produces into the app's
 * shared storage. onCreate builds the page address from the Intent extras and returns early when
 * no controller config exists. Otherwise it sets up the WebView with a LoginWebViewClient, two
 * JavaScript bridges and a progress watcher that starts the client's timer. Work such as fetching
 * the token, fetching user info and recording the device login runs on new threads and reports
 * through loginCallback. User records and the encrypted session cookie are kept in a content
 * provider named after the app's package, and the cookie is written there each time the screen
 * stops.
 */
package com.solvevia.kingidsdk;

import app.device.AppleSdkHandler;
import app.device.CryptoHelper;
import app.device.DeviceHelper;
import app.device.JsBridgeHandler;
import app.device.Logger;
import app.device.ProgressBarAnimation;
import app.device.SdkInitializer;
import app.device.TimeoutWebViewClient;
import app.device.TrustManagers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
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
import com.google.gson.Gson;
import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;
import com.solvevia.kingidsdk.entities.UserShare;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The fields are public so that the web client and bridges built in configureWebView, and the
 * tests, can reach the views and state directly.
 */
public class KingIdAuthenActivity extends AppCompatActivity {
    public WebView webView;
    /**
     * Counts reloads from the retry button; setupRetryButton shows how the count is capped.
     */
    public int retryCount = 0;
    public RelativeLayout errorLayout;
    public RelativeLayout loginLayout;
    public Button refreshButton;
    public TextView errorTextView;
    public static final String TAG = KingIdAuthenActivity.class.getName();
    /**
     * Stays empty when neither address extra is given, and the flags added in onCreate are
     * appended to it.
     */
    public String url = "";
    public ArrayList<String> packages = new ArrayList<>();
    public String invalidAppUrl = "https://oauth.accounts.example/sdk/notice/invalidApp";
    public OnKingIdLoginCallback loginCallback;
    public TextView emptyView;
    public TimeoutWebViewClient webClient;
    public ImageView backButton;
    /**
     * Defaults to 0, and the value 2 adds the change-password flag to the address.
     */
    public int actionType;
    public ProgressDialog progressDialog;
    public ProgressBar progressBar;

    public static String getLogTag() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Full sensor is the fallback when no controller exists; otherwise the controller's
        // orientation is used.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        if (KingIdController.shared() != null) {
            orientation = KingIdController.shared().orientation();
        }
        setRequestedOrientation(orientation);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viet_id_authen);
        Intent intent = getIntent();
        if (intent.hasExtra("ACTION_TYPE")) {
            actionType = intent.getIntExtra("ACTION_TYPE", 1);
        }
        // uri_from_user wins over URI when both are present.
        if (intent.hasExtra("uri_from_user")) {
            this.url = intent.getStringExtra("uri_from_user");
        }else if (intent.hasExtra("URI")) {
            this.url = intent.getStringExtra("URI");
        }
        if (intent.hasExtra("PACKAGES")) {
            this.packages = intent.getStringArrayListExtra("PACKAGES");
        }
        // The flags are appended with &, so the address is expected to already carry a query
        // string. For example, a query ?x=1 becomes ?x=1&change_pass=1.
        if (actionType == 2) {
            url = url.concat("&change_pass=1");
        }
        if (intent.hasExtra("ENABLE_LOGIN_APPLE")) {
            Boolean isLoginWithApple = intent.getBooleanExtra("ENABLE_LOGIN_APPLE", false);
            // The boolean is written as text, so the address gets appleID=true or appleID=false.
            url = url.concat("&appleID=" + isLoginWithApple);
        }
        new SdkInitializer(this);
        createProgressDialog();
        emptyView = findViewById(R.id.textview_empty);
        webView = findViewById(R.id.webview_login_native);
        progressBar = findViewById(R.id.mProgressBar);
        backButton = findViewById(R.id.image_back);
        progressBar.setMax(100);
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 100);
        anim.setDuration(1000);
        progressBar.setAnimation(anim);
        loginLayout = findViewById(R.id.layoutLogin);
        errorLayout = findViewById(R.id.layoutError);
        refreshButton = findViewById(R.id.buttonRefresh);
        errorTextView = findViewById(R.id.textViewError);
        // The wait dialog is up from here on, and the early exit below dismisses it before
        // finishing.
        showWaitDialog();
        KingIdController.KingIdConfig config = null;
        if (KingIdController.shared() != null) {
            config = KingIdController.shared().getConfig();
        }
        // Without a controller there is no config, so the screen closes before any page is loaded.
        if (config == null) {
            dismissWaitDialog();
            finish();
            if (loginCallback != null) {
                KingIdException ex = new KingIdException(101, this.getString(R.string.str_instance_null));
                loginCallback.onFailed(ex);
            }
            return;
        }
        // The debug flag also picks which invalid-app notice address is used.
        invalidAppUrl = (config.isDebug()) ? "https://router.accounts-dev.example/sdk/notice/invalidApp" : "https://oauth.accounts.example/sdk/notice/invalidApp";
        // The callback is read from the config each time the screen is created.
        loginCallback = config.getCallback();
        initWebView();
    }

    public void showWaitDialog() {
        try {
            // Only a dialog that exists and is not showing is set up and shown, so repeated calls
            // show it once. Any exception from showing is swallowed.
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(this.getString(R.string.str_please_wait));
                progressDialog.show();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Goes back in page history unless the current page carries appleID=popup. super is not
        // called, so a back press with nothing to go back to leaves the screen open.
        if (webView.canGoBack() && !webView.getUrl().contains("appleID=popup")) {
            webView.goBack();
            return;
        }

    }

    @Override
    public void onStop() {
        // Cookies are flushed to persistent storage first: through CookieManager on Lollipop and
        // later, and through CookieSyncManager before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }

        // Persist the session cookie to the shared content provider
        String cookie = CookieManager.getInstance().getCookie(KingIdController.shared().isDebug() ? ".accounts-dev.example" : ".accounts.example");
        // The first stop inserts a row and later stops update it. The update has no selection, so
        // it rewrites every row in cookie_sync.
        if (!hasCookieSync()) {
            insertCookieSync(cookie);
        } else {
            updateCookieSync(cookie);
        }
        super.onStop();
    }

    public final void initWebView() {
        configureWebView();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public final void configureWebView() {
        emptyView.setVisibility(View.GONE);
        // The later setAppCacheEnabled(false) call wins, and pages load with LOAD_NO_CACHE.
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSaveFormData(false);

        // Third-party cookies are allowed only above Lollipop, that is on API 22 and later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            CookieManager.getInstance().acceptThirdPartyCookies(webView);
            CookieManager.getInstance().flush();
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
                // At 70 percent the client's timer is started once, guarded by isTimerStarted, and
                // the wait dialog becomes cancelable. webClient is assigned before loadUrl below,
                // so it exists by the time progress arrives.
                if (newProgress >= 70) {
                    if (!webClient.isTimerStarted()) {
                        webClient.startTimer(webView, "");
                        progressDialog.setCancelable(true);
                    }
                }
            }
        });

        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().acceptCookie();
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // Page scripts reach the two bridges under these two names.
        webView.addJavascriptInterface(new JsBridgeHandler(webView, KingIdAuthenActivity.this), "KingBridgeHandler");
        webView.addJavascriptInterface(new AppleSdkHandler(webView, this), "KingSdkAppleHandler");
        // The client must be in place before loadUrl so that the first page's events reach it.
        webClient = createWebClient();
        webView.setWebViewClient(webClient);
        String ua = webView.getSettings().getUserAgentString();
        // Appends the SDK marker and its version to the user agent the platform reports.
        webView.getSettings().setUserAgentString(ua + " KingIDSDk-Android/" + "1.1.6.8");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public final void createProgressDialog() {
        progressDialog = new ProgressDialog(KingIdAuthenActivity.this);
        progressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar_style));
    }

    /**
     * The back arrow steps back in page history only while the WebView is visible and has history;
     * otherwise a tap does nothing.
     */
    public final void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && webView.getVisibility() == View.VISIBLE) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            }
        });
    }


    public final void dismissWaitDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
        }
    }

    public final TimeoutWebViewClient createWebClient() {
        // 15000 ms is the timeout handed to the client, and the progress watcher is what starts
        // that timer.
        return new LoginWebViewClient(this, 15000L);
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

    public final void showTimeoutError() {
        // The message changes only while the error text is visible.
        if (errorTextView != null && errorTextView.getVisibility() == View.VISIBLE) {
            errorTextView.setText(this.getString(R.string.str_connect_time_out));
        }
    }

    public final void hideBackButton() {
        if (backButton != null) {
            backButton.setVisibility(View.GONE);
        }
    }

    public final void showBackButton() {
        if (backButton != null && backButton.getVisibility() == View.GONE) {
            backButton.setVisibility(View.VISIBLE);
        }
    }

   /**
    * Offline taps only show a snackbar and do not count. Online, a tap reloads while retryCount is
    * 3 or less: starting from 0, the counter goes 1, 2, 3, 4 over four reloads. The fifth online
    * tap, with the count at 4, closes the screen and reports 503.
    */
   public final void setupRetryButton() {
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceHelper.isNetworkConnected(KingIdAuthenActivity.this)) {
                    showSnackbar(KingIdAuthenActivity.this.getString(R.string.str_error_connect_internet));
                } else {
                    if (webView != null) {
                        if (retryCount > 3) {
                            hideLoginLayout();
                            hideErrorLayout();
                            finish();
                            if (loginCallback != null) {
                                KingIdException ex = new KingIdException(503, "Maximum retry connect!");
                                loginCallback.onFailed(ex);
                            }
                        } else {
                            retryCount += 1;
                            hideErrorLayout();
                            showWaitDialog();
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
            loginLayout.setVisibility(View.GONE);
        }
    }

    public final void showLoginLayout() {
        if (loginLayout != null && loginLayout.getVisibility() == View.GONE) {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    public final void hideErrorLayout() {
        if (errorLayout != null && errorLayout.getVisibility() == View.VISIBLE) {
            errorLayout.setVisibility(View.GONE);
        }
    }

    public final void showErrorLayout() {
        if (errorLayout != null && errorLayout.getVisibility() == View.GONE) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }



    public final void handleSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // A host mismatch is cancelled before any trust check, so even a trusted certificate for
        // another host is refused.
        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            handler.cancel();
            return;
        }
        try {
            boolean verified = false;
            // Every X509TrustManager from TrustManagers.getAll() must accept the certificate: the
            // first one that throws jumps to the catch, which cancels. With no such manager,
            // verified stays false and the load is cancelled too.
            for (TrustManager trustManager : TrustManagers.getAll()) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                    // The platform certificate is saved to a Bundle, and its x509-certificate
                    // bytes are parsed back into a java.security X509Certificate for the check.
                    Bundle bundle = SslCertificate.saveState(error.getCertificate());
                    byte[] bytes = bundle.getByteArray("x509-certificate");
                    X509Certificate certificate = null;
                    if (bytes != null) {
                        CertificateFactory factory = CertificateFactory.getInstance("X.509");
                        certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
                    }
                    // Check that the SSL certificate is trusted
                    x509TrustManager.checkServerTrusted(
                            new X509Certificate[]{certificate},
                            "ECDH_RSA"
                    );
                    verified = true;
                }
            }
            if (verified) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        } catch (Exception e) {
            // If we failed to validate the certificate, the connection is cancelled.
            handler.cancel();
        }
    }

    public final void startTokenFetch(final String code, final String redirect_uri) {
        // TokenFetchTask runs on its own new thread, given this screen, the redirect URI and the
        // code.
        new Thread(new TokenFetchTask(this, redirect_uri, code)).start();
    }

    public final void fetchUserInfo(final AccessToken token) {
        // Runs off the main thread. A response that parses to null or has no user info is only
        // logged. For a known id, the stored row keeps its id, uuid and create time and gets the
        // new profile fields, with the current time as update time. An unknown id gets a new row.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userInfoResponse = KingIdAuthentication.getUserInfo(token.getAccessToken(), KingIdController.shared().isDebug());
                Gson gson = new Gson();
                ResponseUserInfo response = gson.fromJson(userInfoResponse, ResponseUserInfo.class);
                    if (response != null && response.getUserInfo() != null) {
                        UserShare user = queryUserShare(response.getUserInfo().getId());
                        if (user != null) {
                            UserShare userShare = new UserShare(user.getId(), user.getUuid(), response.getUserInfo().getName(), response.getUserInfo().getAvatar(), response.getUserInfo().getFullname(), response.getUserInfo().getMobile(), response.getUserInfo().getEmail(), user.getCreateAt(), String.valueOf(System.currentTimeMillis()));
                            updateUserShare(userShare, KingIdController.shared().isDebug());
                        } else {
                            insertUserInfo(response.getUserInfo(), KingIdController.shared().isDebug());
                        }
                    } else {
                        Logger.log(getLogTag(), "saveUserInfoContentProvider failed !");
                    }
                }
        }).start();
    }

    /**
     * Writes one row to the users table, with the user's id in the uuid column and both timestamps
     * set to now. Any exception is swallowed, so a failed insert leaves no trace.
     */
    public final void insertUserInfo(UserInfo userInfo,Boolean isDebug){
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userInfo.getId());
            values.put("name", userInfo.getName());
            values.put("full_name", userInfo.getFullname());
            values.put("avatar", userInfo.getAvatar());
            values.put("email", userInfo.getEmail());
            values.put("phone", userInfo.getMobile());
            values.put("create_at", System.currentTimeMillis());
            values.put("update_at", System.currentTimeMillis());

            Uri uri;
            String base = "content://" + getPackageName();
            uri = Uri.parse(base +  ".CookieSyncContentProvider/users");
            getContentResolver().insert(uri, values);
            values.clear();
        }catch (Exception ex) {
        }
    }

    /**
     * Updates the rows whose uuid matches, with create_at and update_at both set to now, and only
     * logs whether any row changed.
     */
    public final void updateUserShare(UserShare userShare, Boolean isDebug) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userShare.getUuid());
            values.put("name", userShare.getName());
            values.put("avatar", userShare.getAvatar());
            values.put("full_name", userShare.getFullName());
            values.put("email", userShare.getEmail());
            values.put("phone", userShare.getPhone());
            values.put("create_at", System.currentTimeMillis());
            values.put("update_at", System.currentTimeMillis());
            Uri uri;
            String base = "content://" + getPackageName();
            uri = Uri.parse(base +  ".CookieSyncContentProvider/users");
            int count = getContentResolver().update(uri, values, "uuid" + " = ?", new String[]{userShare.getUuid()});
            if (count > 0) {
                Logger.log(TAG, "result update success !");
            } else {
                Logger.log(TAG, "result update failed !");
            }
            values.clear();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads at most one row, because LIMIT 1 rides in the sort clause after id DESC, so the newest
     * row for that uuid wins. A null cursor, no match or any exception gives null.
     */
    public final UserShare queryUserShare(String uuid) {
        String base = "content://" + getPackageName();
        Uri uri;
            uri = Uri.parse(base + ".CookieSyncContentProvider/users");

        try {
            Cursor cursor = getContentResolver().query(uri, null, "uuid" + " = ?", new String[]{uuid}, "id" + " DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            int id = cursor.getInt(cursor.getColumnIndex("id"));
            String uuid_column = cursor.getString(cursor.getColumnIndex("uuid"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String avatar = cursor.getString(cursor.getColumnIndex("avatar"));
            String full_name = cursor.getString(cursor.getColumnIndex("full_name"));
            String phone = cursor.getString(cursor.getColumnIndex("phone"));
            String email = cursor.getString(cursor.getColumnIndex("email"));
            String create_at = cursor.getString(cursor.getColumnIndex("create_at"));
            String update_at = cursor.getString(cursor.getColumnIndex("update_at"));
            UserShare userShare = new UserShare(id, uuid_column, name, avatar, full_name, phone, email, create_at, update_at);
            cursor.close();
            return userShare;

        }catch (Exception exception){
            return null;
        }

    }

    /**
     * True when the cookie_sync table yields at least one row.
     */
    public final boolean hasCookieSync() {
        CookieSync cookieSync = queryCookieSync("content://" + getPackageName() +  ".CookieSyncContentProvider/cookie_sync");
        if (cookieSync != null) {
            return true;
        }
        return false;
    }

    public final void updateCookieSync(String cookie) {
        try {
            // The cookie is passed to CryptoHelper.encrypt together with the device id, and an
            // empty result skips the write.
            String encrypted = CryptoHelper.encrypt(DeviceHelper.getDeviceId(this.packages, getApplicationContext()), cookie);
            if (!TextUtils.isEmpty(encrypted)) {
                ContentValues values = new ContentValues();
                values.put("value", encrypted);
                values.put("create_at", System.currentTimeMillis());
                Uri uri;
                uri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync");
                getContentResolver().update(uri, values, null, null);
                values.clear();
            }
        } catch (Exception ex) {
        }

    }

    public final void insertCookieSync(String cookie) {
        try {
            // Uses the same encryption as updateCookieSync, but adds a new row stamped with the
            // current time.
            String encrypted = CryptoHelper.encrypt(DeviceHelper.getDeviceId(this.packages, getApplicationContext()), cookie);
            if (!TextUtils.isEmpty(encrypted)) {
                ContentValues values = new ContentValues();
                values.put("value", encrypted);
                values.put("create_at", System.currentTimeMillis());
                Uri uri;
                    uri = Uri.parse("content://" + getPackageName() + ".CookieSyncContentProvider/cookie_sync");
                getContentResolver().insert(uri, values);
                values.clear();
            }
        } catch (Exception ex) {
        }
    }

    public final CookieSync queryCookieSync(String param) {
        Uri uri = Uri.parse(param);

        try {
            // Returns the newest row by id, with its stored value and create time, or null when
            // there is none or the query fails.
            Cursor cursor = getContentResolver().query(uri, null, null, null, "id" + " DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            CookieSync cookieSync = new CookieSync();
            cookieSync.setCookie(cursor.getString(cursor.getColumnIndex("value")));
            cookieSync.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            cursor.close();
            return cookieSync;

        }catch (Exception exception){
            return null;
        }
    }

    /**
     * Runs on a new thread, so the 503 failure for no network reaches loginCallback off the main
     * thread.
     */
    public final void saveDeviceLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!DeviceHelper.isNetworkConnected(KingIdAuthenActivity.this)) {
                    Context context = KingIdAuthenActivity.this;
                    if (loginCallback != null) {
                        KingIdException ex = new KingIdException(503, context.getString(R.string.str_network_unavaiable));
                        loginCallback.onFailed(ex);
                    }
                } else {
                    AccessToken accessToken = AccessToken.getCurrentAccessToken(KingIdAuthenActivity.this);
                    final KingIdController.KingIdConfig config = KingIdController.shared().getConfig();
                    final String deviceId = DeviceHelper.getDeviceId(packages, getApplicationContext());
                        final String token = accessToken.getAccessToken();
                        final String clientId = config.getClientId();
                        final String provider = "KingID";
                        final String time = String.valueOf(System.currentTimeMillis());
                        final String versionSdk = "1.1.6.8";
                        final String versionApp = KingIdController.shared().getVersionApp();
                        // The signed text joins the fields in the order they are sent, between the
                        // CheckSession and EndCheckToken markers. sign takes this exact string, so
                        // changing the order or any field changes the signature.
                        final String content = "CheckSession" + deviceId + token + clientId + provider + time + versionSdk + versionApp + "EndCheckToken";
                    try {
                        // Any failure while signing or sending is swallowed, so this record never
                        // reports a failure to the caller.
                        KingIdAuthentication.saveDeviceLogin(deviceId, token, clientId, provider, time, versionSdk, versionApp, CryptoHelper.sign(content));
                    } catch (Exception ex){
                    }
                }
            }
        }).start();
    }

    public final void showSnackbar(String msg) {
        // Does nothing before the WebView is found, since the snackbar needs a view to attach to.
        if (webView != null) {
            Snackbar snackbar = Snackbar.make(webView, msg, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(Color.WHITE)
                    .show();
        }
    }

    public final void hideKeyboard() {
        // Posted to the WebView so that it runs on the main thread and uses the view's window
        // token. A missing input service ends it quietly.
        webView.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) KingIdAuthenActivity.this
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (inputMethodManager == null) return;
                inputMethodManager.hideSoftInputFromWindow(
                        webView.getWindowToken(), 0);
            }
        });
    }
}
