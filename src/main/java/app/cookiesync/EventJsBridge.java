/*
 * Receives string events from page JavaScript and answers through a global JS callback. The
 * message exit_login closes the login activity and reports cancellation, while disable_back is
 * only logged. Anything else is echoed back as JSON with a timestamp and a hash of the message.
 */
package app.cookiesync;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.OnKingIdLoginCallback;

import org.json.JSONObject;

public class EventJsBridge {

    /**
     * Set once in the constructor; activity is finished and supplies loginCallback on exit_login,
     * and webView receives every reply.
     */
    public KingIdAuthenActivity activity;
    public static final String TAG = "c";
    public WebView webView;

    public EventJsBridge(WebView webView, KingIdAuthenActivity activity) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Callable from page scripts once an instance is registered with addJavascriptInterface;
     * WebView invokes it on a background thread, not the UI thread.
     */
    @JavascriptInterface
    public void onEventScriptListener(final String message) {
        boolean isExitLogin = !TextUtils.isEmpty(message) && message.equals("exit_login");
        if (isExitLogin) {
            // The activity is finished before the callback's onCancel runs.
            activity.finish();
            OnKingIdLoginCallback callback = activity.loginCallback;
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }

        boolean isDisableBack = !TextUtils.isEmpty(message) && message.equals("disable_back");
        if (isDisableBack) {
            if (activity != null && webView != null) {
                Logger.log(TAG, "disable_back event js");
            }
            return;
        }

        // For example, message "abc" at time 1000 produces
        // {"data":"abc","time":1000,"data_encrypt":hashWithTime("abc",1000)}. An empty or null
        // message leaves the object empty, so "{}" is sent.
        long time = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(message)) {
                jsonObject.put("data", message);
                jsonObject.put("time", time);
                jsonObject.put("data_encrypt", CookieCrypto.hashWithTime(message, time));
            }
        } catch (Exception ignored) {
        }

        // A JSONException from put is swallowed, and whatever fields were already added are still
        // sent.
        sendToWebView(jsonObject.toString());
    }

    /**
     * Calls window.onListenerFromNative in the page with the JSON text as its single argument;
     * does nothing when webView is null.
     */
    public final void sendToWebView(final String message) {
        if (webView != null) {
            // JSONObject.quote turns the text into a quoted, escaped JS string literal, so quotes
            // inside the JSON cannot break the script.
            final String script = "window.onListenerFromNative(" + JSONObject.quote(message) + ")";
            // post moves evaluateJavascript onto the WebView's UI thread, which it needs because
            // this method may be reached from the JavaScript bridge thread.
            webView.post(() -> webView.evaluateJavascript(script, null));
        }
    }
}
