/*
 * Sends the delete signal '-1' to the page's onShowKeyBoardFromNative JavaScript handler.
 * KeyboardActionListener posts it for key code 67.
 */
package com.solvevia.kingidsdk;

public class DeleteKeyRunnable implements Runnable {
    public final KeyboardActionListener listener;

    public DeleteKeyRunnable(KeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.webView.loadUrl("javascript:window.onShowKeyBoardFromNative('-1')");
    }
}
