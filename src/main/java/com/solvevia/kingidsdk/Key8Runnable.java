/*
 * Sends digit '8' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 56.
 */
package com.solvevia.kingidsdk;

public class Key8Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key8Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('8')");
    }
}
