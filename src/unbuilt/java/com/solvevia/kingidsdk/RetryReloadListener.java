/*
 * Click handler set on the offline empty-state view; a tap reloads the login WebView so the page
 * is requested again.
 */
package com.solvevia.kingidsdk;

import android.view.View;

public class RetryReloadListener implements View.OnClickListener {
    public final LoginWebViewClient client;

    public RetryReloadListener(LoginWebViewClient client) {
        this.client = client;
    }

    @Override
    public void onClick(View v) {
        client.activity.webView.reload();
    }
}
