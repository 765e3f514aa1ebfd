/*
 * Abstract `WebViewClient` that arms one delayed `onTimeout` call per load and cancels it when the
 * load is done. `loadDepth` counts starts not yet matched by finishes, so redirects inside one
 * load share one timer; the legacy error callback also cancels the timer and zeroes the count.
 * `errored`, `finished` and `failingHost` are kept for the screen to read after a load. Subclasses
 * supply `onTimeout`, which runs on `handler`'s thread.
 */
package app.cookiesync;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

abstract public class TimeoutWebViewClient extends WebViewClient {

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this client must be
     * built on a thread that has one.
     */
    public final Handler handler = new Handler();

    /**
     * Example: start (0 to 1, timer armed), redirect start (2), finish (1), finish (0, timer
     * cancelled).
     */
    public int loadDepth;
    public Runnable timeoutTask;
    public final long timeoutMillis;
    public String failingHost = "Unknown";
    public Boolean errored = false;
    public Boolean finished = false;

    public TimeoutWebViewClient(long timeoutMillis) {
        super();
        this.timeoutMillis = timeoutMillis;
    }

    abstract public void onTimeout(WebView view, String url, long timeoutMillis);

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each new start clears the previous error so getErrored reflects only the current load.
        errored = false;
        if (loadDepth++ == 0) {
            startTimeout(view, url);
        }
    }

    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The `loadDepth > 0` guard keeps a finish without a matching start, or one after an error
        // reset, from driving the count below zero.
        if (loadDepth > 0 && --loadDepth == 0) {
            cancelTimeout(view, url);
            finished = true;
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        errored = true;
        try {
            Uri failUri = Uri.parse(failingUrl);
            // A URL without an authority, or one that fails to parse, leaves `failingHost` at its
            // previous value, "Unknown" at first.
            if (failUri != null && !TextUtils.isEmpty(failUri.getAuthority())) {
                failingHost = failUri.getAuthority();
            }
        } catch (Exception ignored) {
        }

        cancelTimeout(view, failingUrl);
        // Zeroing the count makes the next onPageStarted arm a fresh timer.
        loadDepth = 0;
        errored = true;
    }

    public void startTimeout(final WebView view, final String url) {
        // A timeout of zero or less never posts, so `onTimeout` is then never called.
        if (timeoutMillis > 0) {
            handler.postDelayed(
                    timeoutTask = new Runnable() {
                        @Override
                        public void run() {
                            TimeoutWebViewClient.this.onTimeout(view, url, timeoutMillis);
                        }
                    },
                    timeoutMillis
            );
        }
    }

    public String getFailingHost() {
        return failingHost;
    }

    public Boolean getErrored() {
        return errored;
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    public Boolean getFinished() {
        return finished;
    }

    public void cancelTimeout(WebView view, String url) {
        handler.removeCallbacks(timeoutTask);
        // Set on the error path too, so `getFinished` is true after a failed load as well as a
        // completed one.
        finished = true;
    }
}
