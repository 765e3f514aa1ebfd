/*
 * Estimates the on-screen keyboard's height on each global layout pass of the login WebView and
 * reports it to the loaded page through a JavaScript call, as a fraction of the screen height or
 * '0'.
 */
package com.solvevia.kingidsdk;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final LoginWebViewClient client;

    public KeyboardLayoutListener(LoginWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        client.activity.webView.getWindowVisibleDisplayFrame(r);
        int screenHeight = client.activity.webView.getRootView().getHeight();
        // This is the height hidden below the visible frame, and the 15% threshold tells a
        // keyboard apart from system bars. For example, a screen of 2000 with a bottom of 1400
        // gives 600, which is above 300, so 0.3 is sent.
        int keypadHeight = screenHeight - r.bottom;
        if (keypadHeight > screenHeight * 0.15) {
            float percentage = ((float) keypadHeight / screenHeight);
            if (client.activity.webView.getUrl() != null && !client.activity.webView.getUrl().contains("apple.com"))
                client.activity.webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('" + percentage + "')");
        } else {
            if (client.activity.webView.getUrl() != null && !client.activity.webView.getUrl().contains("apple.com"))
                client.activity.webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('0')");
        }
    }
}
