/*
 * Hosts a sign-in web page in a WebView and hands the resulting token to the login callback held
 * in the shared KingIdController config. onCreate binds the views, reads that config, and then,
 * given a "URI" extra, loads it, sets up the WebView and shows a progress dialog. The page calls
 * getAccessToken through the "WebViewJS" bridge, which reports success with loginType or a 400
 * failure, then dismisses the dialog and finishes. The static helpers at the end forward to
 * instance fields and methods for code that holds only the activity reference, such as the
 * LoginWebViewClient built here.
 */
package com.solvevia.kingidsdk;

import sdk.internal.util.NetworkUtils;
import sdk.internal.util.SslTrustUtils;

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
import android.webkit.JavascriptInterface;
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
  /**
   * Stays null unless KingIdController.shared() exists and returns a config; callback is assigned
   * only from it, so failure paths that check callback report nothing when the config is missing.
   */
  public KingIdController.Config config = null;
  public OnKingIdLoginCallback callback;

  // Views
  public WebView webView;
  public TextView emptyView;

  public ProgressDialog progressDialog;
  /**
   * Written and read only through the static setPageLoading and isPageLoading helpers below.
   */
  public boolean pageLoading;
  /**
   * Passed unchanged to onSuccess; nothing in this class assigns it after construction.
   */
  public KingIdTalkLoginType loginType = KingIdTalkLoginType.NONE;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Views are bound before anything else because loadPage and configureWebView use webView and
    // emptyView, and initConfig runs next so callback is set before the failure paths below.
    setContentView(R.layout.activity_viet_id_quick_login);
    bindViews();
    initConfig();

    final Intent intent;
    // The extra must be present and non-null; an empty string passes here but fails the inner
    // check, so nothing loads and no callback fires.
    if ((intent = getIntent()).hasExtra("URI") && intent.getStringExtra("URI") != null) {
      final String uriStr;
      if (!TextUtils.isEmpty(uriStr = intent.getStringExtra("URI")) && uriStr != null) {
        loadPage(uriStr);
        prepareWebView();
        showProgress();
      }
    } else {
      // Without a callback, a missing URI leaves the activity open with nothing loaded.
      if (callback != null) {
        callback.onFailed(new KingIdException(400, getString(R.string.str_user_not_logged_in)));
        dismissProgress();
        finish();
      }
    }
  }

  /**
   * Page scripts call this as WebViewJS.getAccessToken(json) on a thread owned by WebView, not the
   * main thread, so the success path posts its work with runOnUiThread.
   */
  @JavascriptInterface
  public void getAccessToken(final String jsonString) {
    if (!TextUtils.isEmpty(jsonString) && jsonString != null) {
      final AccessToken accessToken;
      // A token counts only when the JSON converts to an AccessToken whose access-token string is
      // non-empty.
      if ((accessToken = AccessToken.convertToObj(jsonString)) != null && !TextUtils.isEmpty(accessToken.getAccessToken()) && accessToken.getAccessToken() != null) {
        runOnUiThread(
          new Runnable() {
            public void run() {
              final KingIdTalkAccessToken kingIdTalkAccessToken = KingIdTalkAccessToken.wrapJson(accessToken);
              callback.onSuccess(kingIdTalkAccessToken, loginType);
              dismissProgress();
              finish();
            }
          }
        );
      } else {
        // This path and the one for empty input run on the bridge thread, not the UI thread.
        callback.onFailed(new KingIdException(400, getString(R.string.str_can_not_get_token)));
        dismissProgress();
        finish();
      }
    } else {
      callback.onFailed(new KingIdException(400, getString(R.string.str_can_not_get_token)));
      dismissProgress();
      finish();
    }

  }

  @Override
  public void finish() {
    super.finish();
    // Runs on every exit, including the failure paths, so each close uses the same slide
    // animation.
    overridePendingTransition(R.anim.activity_slide_in, R.anim.activity_slide_out);
  }

  public final void loadPage(final String uri) {
    // When offline, reports 503 and closes only if a callback is set; otherwise the page is not
    // loaded and the activity stays open.
    if (!NetworkUtils.isNetworkAvailable(this)) {
      if (callback != null) {
        callback.onFailed(new KingIdException(503, getString(R.string.str_network_unavaiable)));
        dismissProgress();
        finish();
      }
    } else {
      webView.loadUrl(uri);
    }
  }

  public final void showProgress() {
    try {
      // Builds a new dialog on every call and does not dismiss an earlier one first.
      progressDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
      // Cancelling with the back key closes the activity and reports onCancel, not onFailed.
      progressDialog.setOnCancelListener(
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            finish();
            if (callback != null) callback.onCancel();
          }
        }
      );
      // Touching outside the dialog no longer cancels it, which leaves the back key as the way to
      // cancel.
      progressDialog.setCanceledOnTouchOutside(false);
      progressDialog.setMessage(getString(R.string.str_please_wait));
      progressDialog.show();
    } catch (Exception ignored) {
    }
  }

  public final void initConfig() {
    if (KingIdController.shared() != null) {
      config = KingIdController.shared().getConfig();
    }
    if (config == null) {
      // No dialog exists yet on this path; dismissProgress swallows the resulting exception.
      dismissProgress();
      if (callback != null) {
        callback.onFailed(new KingIdException(101, getString(R.string.str_instance_null)));
      }
      finish();
      return;
    }

    callback = config.getLoginCallback();
  }

  public final void prepareWebView() {
    configureWebView();
  }

  @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
  public final void configureWebView() {
    // Hides the empty-state view whenever the web view is set up, before any page result is known.
    emptyView.setVisibility(View.GONE);

    webView.getSettings().setAppCacheEnabled(true);
    webView.getSettings().setLoadsImagesAutomatically(true);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setUseWideViewPort(true);
    // Cached copies are served even when stale, and the network is used only when nothing is
    // cached.
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    // Exposes this activity's @JavascriptInterface methods, getAccessToken here, to page scripts
    // as the global WebViewJS.
    webView.addJavascriptInterface(this, "WebViewJS");

    // Enable 3rd party cookies
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
      CookieManager.getInstance().acceptThirdPartyCookies(webView);
      CookieManager.getInstance().flush();
    }

    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new LoginWebViewClient(this));
  }

  /**
   * Checks the server certificate against the SDK's trust managers and
   * cancels the load, telling the user why, when the check fails.
   */

  public final void handleSslError(WebView view, final SslErrorHandler handler, final SslError error) {
    try {

      boolean verified = false;
      // The load proceeds only if the error is not an ID mismatch, at least one manager is an
      // X509TrustManager, and none of them throws. With two X509 managers, both must accept the
      // certificate.
      for (TrustManager trustManager : SslTrustUtils.getTrustManagers()) {
        if (!error.hasError(SslError.SSL_IDMISMATCH) && trustManager instanceof X509TrustManager) {
          // The certificate's DER bytes are read from the bundle SslCertificate.saveState fills,
          // under its "x509-certificate" key.
          final byte[] certBytes = SslCertificate.saveState(error.getCertificate()).getByteArray("x509-certificate");
          final X509Certificate certificate;
          if (certBytes == null) {
            certificate = null;
          } else {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
              .generateCertificate(new ByteArrayInputStream(certBytes));
          }
          ((X509TrustManager) trustManager).checkServerTrusted(
            new X509Certificate[]{
              certificate
            }, "ECDH_RSA"
          );
          verified = true;
        }
      }
      // Reached with verified false when there is an ID mismatch or no X509TrustManager; throwing
      // sends it to the same cancel branch as a rejected certificate.
      if (!verified) {
        throw new CertificateException("Certificate not verified");
      }

      handler.proceed();

    } catch (Exception e) {

      // The load is cancelled before the dialog is built, and the dialog only informs the user.
      // The message is chosen by the primary error, and any other code keeps the English default.
      handler.cancel();

      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

      String message = "SSL Certificate error.";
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
      alertDialog.setTitle("Error");
      alertDialog.setMessage(message);
      alertDialog.setNegativeButton("Hủy bỏ", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          dialogInterface.dismiss();
        }
      });
      alertDialog.create().show();
    }
  }

  public final void dismissProgress() {
    try {
      // Throws when no dialog was ever shown; the exception is ignored, so this is safe to call on
      // any path.
      progressDialog.dismiss();
    } catch (Exception ignored) {

    }
    // Cleared so later calls hit the same ignored exception instead of dismissing a stale dialog.
    progressDialog = null;
  }

  public final void bindViews() {
    webView = findViewById(R.id.webview_login);
    emptyView = findViewById(R.id.textview_empty);
  }

  public static void handleSslError(final KingIdQuickLoginActivity activity, final WebView view, final SslErrorHandler handler, final SslError error) {
    activity.handleSslError(view, handler, error);
  }

  public static WebView getWebView(final KingIdQuickLoginActivity activity) {
    return activity.webView;
  }

  public static TextView getEmptyView(final KingIdQuickLoginActivity activity) {
    return activity.emptyView;
  }

  /**
   * Returns the value it assigned, so one call both stores the flag and yields it.
   */
  public static boolean setPageLoading(final KingIdQuickLoginActivity activity, final boolean pageLoading) {
    return activity.pageLoading = pageLoading;
  }

  public static boolean isPageLoading(final KingIdQuickLoginActivity activity) {
    return activity.pageLoading;
  }

  public static KingIdTalkLoginType getLoginType(final KingIdQuickLoginActivity activity) {
    return activity.loginType;
  }

  public static void dismissProgress(final KingIdQuickLoginActivity activity) {
    activity.dismissProgress();
  }
}
