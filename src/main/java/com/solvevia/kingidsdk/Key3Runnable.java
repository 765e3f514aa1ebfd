/*
 * Sends digit '3' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 51.
 */
package com.solvevia.kingidsdk;

public class Key3Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key3Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('3')");
    }
}
