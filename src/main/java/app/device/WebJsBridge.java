package app.device;

import app.cookiesync.CookieCrypto;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.OnKingIdLoginCallback;

import org.json.JSONObject;

/**
 * Exposed to page JavaScript. Replies to the page go back through window.onListenerFromNative.
 */
public class WebJsBridge {

    public static final String TAG = "a";
    public KingIdAuthenActivity activity;
    public WebView webView;

    public WebJsBridge(WebView webView, KingIdAuthenActivity activity) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void onEventScriptListener(final String message) {

        // The activity is finished before the login callback hears about the cancel. A null
        // callback is skipped, but the activity is used without a null check.
        if (!TextUtils.isEmpty(message) && message.equals("exit_login")) {
            activity.finish();

            OnKingIdLoginCallback callback = activity.loginCallback;
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        if (!TextUtils.isEmpty(message) && message.equals("disable_back")) {
            if (activity != null && webView != null) {
                Logger.log(TAG, "disable_back event js");
            }
            return;
        }

        // Any other message is echoed with the current time, and CookieCrypto.hashWithTime is keyed on
        // that same time. An empty or null message sends "{}". A failure part way still sends
        // whatever fields were already put.
        final long nowTime = System.currentTimeMillis();
        final JSONObject dataSend = new JSONObject();
        try {
            if (!TextUtils.isEmpty(message)) {
                dataSend.put("data", message);
                dataSend.put("time", nowTime);
                final String dataEncrypt = CookieCrypto.hashWithTime(message, nowTime);
                dataSend.put("data_encrypt", dataEncrypt);
            }
        } catch (Exception e) {
        }
        dispatchToWeb(dataSend.toString());
    }


    /**
     * Script-interface calls arrive off the UI thread, so loadUrl is posted to the WebView's
     * thread. Does nothing when webView is null.
     */
    public final void dispatchToWeb(final String message) {
        if (webView == null) {
            return;
        }
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Pass the payload as a properly escaped JS string literal
                getWebView().loadUrl("javascript:window.onListenerFromNative(" + JSONObject.quote(message) + ")");
            }
        });
    }

    private WebView getWebView() {
        return webView;
    }
}
