/*
 * Sends digit '0' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 48.
 */
package com.solvevia.kingidsdk;

public class Key0Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key0Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('0')");
    }
}
