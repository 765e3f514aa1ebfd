/*
 * Posted by LoginWebViewClient.registerNativeCallback, it invokes the page's
 * onRegisterCallBackNative JavaScript function with the argument 'newSDK'.
 */
package com.solvevia.kingidsdk;

public class RegisterCallbackRunnable implements Runnable {
    public final LoginWebViewClient client;

    public RegisterCallbackRunnable(LoginWebViewClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.activity.webView.loadUrl("javascript:onRegisterCallBackNative('newSDK');");
    }
}
