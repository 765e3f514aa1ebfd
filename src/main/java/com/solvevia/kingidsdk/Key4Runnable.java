/*
 * Sends digit '4' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 52.
 */
package com.solvevia.kingidsdk;

public class Key4Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key4Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('4')");
    }
}
