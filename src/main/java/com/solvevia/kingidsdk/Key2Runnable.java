/*
 * Sends digit '2' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 50.
 */
package com.solvevia.kingidsdk;

public class Key2Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key2Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('2')");
    }
}
