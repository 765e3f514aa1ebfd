/*
 * Sends digit '7' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 55.
 */
package com.solvevia.kingidsdk;

public class Key7Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key7Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('7')");
    }
}
