/*
 * Follows the logout page's lifecycle in the WebView for KingIdLogOutActivity, reaching the
 * activity's state through its static accessors. Each page start sets the activity's loading flag
 * and starts a watchdog thread, and each page finish clears the flag before asking the activity to
 * read the result. If the flag is still set ten seconds after the latest start, the logout fails
 * with code 502 on the UI thread. Load errors finish the activity with the error code, and SSL
 * errors are passed to the activity's certificate check.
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

public class LogOutWebViewClient extends WebViewClient {

  public final KingIdLogOutActivity activity;
  /**
   * Only the latest page start has a live watchdog, because starting a new one first interrupts
   * the previous one.
   */
  public Thread watchdog;

  public LogOutWebViewClient(KingIdLogOutActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageStarted(WebView view, String url, final Bitmap bitmap) {
    // Fails the logout if the page is still loading after 10 seconds; a newer page start replaces the watchdog
    KingIdLogOutActivity.setPageLoading(activity, true);
    if (watchdog != null) watchdog.interrupt();
    (watchdog = new Thread(
      new Runnable() {
        public void run() {
          try {
            Thread.sleep(10000);
          } catch (InterruptedException ignored) {
            // An interrupt means a newer page start took over, so this watchdog exits without
            // reporting.
            return;
          }

          if (KingIdLogOutActivity.isPageLoading(activity)) {
            activity.runOnUiThread(
              new Runnable() {
                public void run() {
                  // The callback is used without a null check, and the timeout message comes from
                  // the config's context.
                  KingIdLogOutActivity.getCallback(activity).onFailed(new KingIdException(502, activity.config.getContext().getString(R.string.str_time_out)));
                  KingIdLogOutActivity.dismissProgress(activity);
                  activity.finish();
                }
              }
            );
          }
        }
      }
    )).start();

    super.onPageStarted(view, url, bitmap);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // Returning the default result lets the WebView follow redirects and links itself, so every
    // page in the chain triggers the start and finish handlers.
    return super.shouldOverrideUrlLoading(view, url);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return super.shouldOverrideUrlLoading(view, request);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    // The code passed to KingIdException is the WebViewClient error constant, and the description
    // becomes the message.
    KingIdLogOutActivity.dismissProgress(activity);
    KingIdLogOutActivity.getWebView(activity).setVisibility(View.GONE);
    KingIdLogOutActivity.getEmptyView(activity).setVisibility(View.GONE);
    KingIdLogOutActivity.getEmptyView(activity).setText(description);
    activity.finish();
    if (KingIdLogOutActivity.getCallback(activity) != null) {
      final KingIdException ex = new KingIdException(errorCode, description);
      KingIdLogOutActivity.getCallback(activity).onFailed(ex);
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

    // super is not called, so the activity's check alone decides whether to proceed or cancel.
    KingIdLogOutActivity.handleSslError(activity, view, handler, error);
  }

  @Override
  public void onPageFinished(WebView view, String uriStr) {
    // Clearing the flag before anything else makes a pending watchdog see the page as finished and
    // not report a timeout.
    KingIdLogOutActivity.setPageLoading(activity, false);

    // Runs after every finished page, including intermediate redirects, and the first result read
    // finishes the activity.
    KingIdLogOutActivity.checkLogoutResult(activity);

    super.onPageFinished(view, uriStr);
    // Flushes cookies the logout page changed, as onStop does, so they reach storage even if the
    // activity ends right away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().flush();
    } else {
      @SuppressWarnings("deprecation") CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
      cookieSyncMngr.sync();
    }
  }
}
