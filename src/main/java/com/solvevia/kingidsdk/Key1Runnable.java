/*
 * Sends digit '1' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 49.
 */
package com.solvevia.kingidsdk;

public class Key1Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key1Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('1')");
    }
}
