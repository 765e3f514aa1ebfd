/*
 * Calls the page's onRegisterCallBackNative JavaScript function with 'newSDK'.
 * WebLoginClient.postRegisterCallback posts it to the WebView's queue.
 */
package com.solvevia.kingidsdk;

public class RegisterCallbackRunnable implements Runnable {

    public final WebLoginClient webLoginClient;

    public RegisterCallbackRunnable(WebLoginClient webLoginClient) {
        this.webLoginClient = webLoginClient;
    }

    @Override
    public void run() {
        webLoginClient.activity.webView.loadUrl("javascript:onRegisterCallBackNative('newSDK');");
    }
}
