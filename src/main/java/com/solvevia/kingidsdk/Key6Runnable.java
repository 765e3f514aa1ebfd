/*
 * Sends digit '6' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 54.
 */
package com.solvevia.kingidsdk;

public class Key6Runnable implements Runnable {
    public final KeyboardActionListener listener;

    public Key6Runnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('6')");
    }
}
