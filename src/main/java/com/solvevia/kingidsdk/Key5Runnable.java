/*
 * Sends digit '5' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 53.
 */
package com.solvevia.kingidsdk;

public class Key5Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key5Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('5')");
    }
}
