/*
 * Sends digit '9' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 57.
 */
package com.solvevia.kingidsdk;

public class Key9Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key9Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('9')");
    }
}
