/*
 * Reloads the WebView when tapped. WebLoginClient attaches it to the empty view it shows when no
 * network connection is found.
 */
package com.solvevia.kingidsdk;

import android.view.View;

public class ReloadClickListener implements View.OnClickListener {
    public final WebLoginClient webLoginClient;

    public ReloadClickListener(WebLoginClient webLoginClient) {
        this.webLoginClient = webLoginClient;
    }

    @Override
    public void onClick(View v) {
        webLoginClient.activity.webView.reload();
    }
}
