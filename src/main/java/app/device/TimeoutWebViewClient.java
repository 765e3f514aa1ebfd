/*
 * Tracks WebView page loads and calls the subclass's onTimeout if loading does not settle within
 * timeoutMillis. The pendingLoads counter means only the first onPageStarted schedules the timer.
 * onLoadCompleted cancels it, and is reached either when onPageFinished brings the count to zero
 * or from the error path, which also records the failing host and resets the count.
 */
package app.device;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.RequiresApi;

/**
 * WebViewClient that reports a timeout when a page load does not finish in time.
 */
public abstract class TimeoutWebViewClient extends WebViewClient {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, which is where onTimeout
     * runs. That thread must have a Looper.
     */
    public final Handler handler = new Handler();
    public final long timeoutMillis;
    /**
     * This holds only the latest scheduled timer, and it is the one onLoadCompleted cancels.
     */
    public Runnable timeoutRunnable;
    public int pendingLoads;
    public String lastErrorHost;
    public Boolean loaded = false;
    public Boolean errorOccurred = false;

    public TimeoutWebViewClient(long timeoutMillis) {
        this.lastErrorHost = "Unknown";
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Called when the page load takes longer than the timeout.
     */
    public abstract void onTimeout(WebView view, final String url, long timeoutMillis);

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Each start clears the flag, so hasError reflects only the current load.
        errorOccurred = false;
        // Post-increment means only the step from 0 to 1 starts the timer. A redirect that moves
        // the count from 1 to 2 schedules nothing.
        if (pendingLoads++ == 0) {
            startTimeout(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The >0 guard keeps a finish that arrives after an error reset from driving the count to
        // -1. Two starts then two finishes go 2 → 1 → 0, and only the last one completes the load.
        if (pendingLoads > 0 && --pendingLoads == 0) {
            onLoadCompleted(view, url);
            loaded = true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        errorOccurred = true;
        // Record the failing host and complete the load
        try {
            Uri uri = Uri.parse(failingUrl);
            if (uri != null && !TextUtils.isEmpty(uri.getAuthority())) lastErrorHost = uri.getAuthority();
        } catch (Exception e) {
        }
        // Completion runs whatever the count is, so the timer is cancelled even with several loads
        // pending.
        onLoadCompleted(view, failingUrl);
        pendingLoads = 0;
        errorOccurred = true;
    }

    public void startTimeout(final WebView view, final String url) {
        // A timeout of zero or less disables the timer entirely.
        if (timeoutMillis > 0) {
            handler.postDelayed(timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    onTimeout(view, url, timeoutMillis);
                }
            }, timeoutMillis);
        }
    }

    public String getErrorHost() {
        return lastErrorHost;
    }

    public Boolean hasError(){
        return errorOccurred ;
    }

    public Boolean isLoaded() {
        return loaded;
    }

    public void onLoadCompleted(WebView view, String url) {
        handler.removeCallbacks(timeoutRunnable);
        loaded = true;
    }
}
