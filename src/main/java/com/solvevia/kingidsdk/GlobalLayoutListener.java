package com.solvevia.kingidsdk;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final WebLoginClient webLoginClient;

    public GlobalLayoutListener(WebLoginClient webLoginClient) {
        this.webLoginClient = webLoginClient;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        webLoginClient.activity.webView.getWindowVisibleDisplayFrame(r);
        int screenHeight = webLoginClient.activity.webView.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int keypadHeight = screenHeight - r.bottom;

        if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
            // keyboard is opened
            float percent = (float) keypadHeight / screenHeight;
            if (webLoginClient.activity.webView.getUrl() != null && !webLoginClient.activity.webView.getUrl().contains("apple.com")) {
                webLoginClient.activity.webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('" + percent + "')");
            }
        } else {
            if (webLoginClient.activity.webView.getUrl() != null && !webLoginClient.activity.webView.getUrl().contains("apple.com")) {
                webLoginClient.activity.webView.loadUrl("javascript:onResizeScrollKeyBoardFromNative('0')");
            }
            // keyboard is closed
        }
    }
}
