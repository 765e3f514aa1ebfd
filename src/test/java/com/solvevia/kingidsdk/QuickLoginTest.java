/*
 * Checks the quick-login path: listing the device's accounts, building the quick-login page
 * address, and the screen that either takes a token from the page's redirect or fails with a code.
 * The tests share the base class's host, controller and login-callback fields. Each screen is
 * opened from the Intent the controller just started, so the extras under test are the ones the
 * controller really set.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.device.DeviceHelper;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class QuickLoginTest extends SdkTestBase {

    private KingIdQuickLoginActivity open(Intent intent) {
        return Robolectric.buildActivity(KingIdQuickLoginActivity.class, intent).setup().get();
    }

    /**
     * Sets the static auth code first because the started address carries it, then opens the
     * screen from the Intent that quickLogin started.
     */
    private KingIdQuickLoginActivity openQuickLogin() {
        KingIdController.authCode = "code-q";
        controller.quickLogin("user-7", "");
        return open(nextStarted());
    }

    @Test
    public void getArrayAccountListsTheDevicesAccountsAndKeepsTheCode() throws Exception {
        loginThroughThePage("code-1", "user-7");
        // Clearing the code checks that getArrayAccount fetches a new one while it lists accounts.
        KingIdController.authCode = null;
        // The list fills from work on another thread, so the test waits until the one logged-in
        // account shows up.
        await(() -> controller.getArrayAccount().length() == 1);
        assertEquals("user-7", controller.getArrayAccount().getJSONObject(0).getString("id"));
        assertTrue(KingIdController.authCode.length() > 0);

        // Offline, the list comes back empty and the failure goes to the login callback as 503.
        disconnect();
        assertEquals(0, controller.getArrayAccount().length());
        assertEquals(503, failure.getCode());
    }

    @Test
    public void quickLoginOpensTheQuickLoginPageAndTakesTheTokenItRedirectsWith() throws Exception {
        KingIdController.authCode = "code-q";
        // An empty id with a phone number puts the number in the account parameter.
        controller.quickLogin("", "0912345678");
        Intent intent = nextStarted();
        assertEquals(KingIdQuickLoginActivity.class.getName(), intent.getComponent().getClassName());
        Uri address = Uri.parse(intent.getStringExtra("URI"));
        assertEquals("0912345678", address.getQueryParameter("account"));
        assertEquals("code-q", address.getQueryParameter("code"));
        assertEquals("client-1", address.getQueryParameter("client_id"));
        assertEquals(DeviceHelper.getDeviceId(null, host), address.getQueryParameter("device_id"));

        KingIdQuickLoginActivity activity = open(intent);
        assertEquals(intent.getStringExtra("URI"), shadowOf(activity.webView).getLastLoadedUrl());
        // The redirect carries the token as URL-encoded JSON in the access_token parameter,
        // appended to the configured redirect URI.
        String redirect = controller.getConfig().getRedirectUri() + "?access_token="
                + Uri.encode(new JSONObject().put("access_token", "t-9").put("token_type", "Bearer").toString());
        LoginWebViewClient client = (LoginWebViewClient) shadowOf(activity.webView).getWebViewClient();
        // A page on the accounts host in between must not end the login. Only the redirect that
        // follows carries the token, and the client reads it when that page finishes.
        client.shouldOverrideUrlLoading(activity.webView, "https://oauth-id.accounts.example/sdk/next");
        client.shouldOverrideUrlLoading(activity.webView, redirect);
        client.onPageFinished(activity.webView, redirect);

        // The token reaches the callback with login type NONE. It is also stored, so later reads
        // through AccessToken get it.
        assertEquals("t-9", token.getAccessToken());
        assertEquals(KingIdTalkLoginType.NONE, loginType);
        assertEquals("t-9", AccessToken.getCurrentAccessToken(host).getAccessToken());
        assertNull(failure);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFinishedPageWithoutTokenOrAPageErrorFails() {
        KingIdQuickLoginActivity activity = openQuickLogin();
        WebView view = activity.webView;
        // A page that finishes without the token fails with 400 and closes the screen.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://oauth-id.accounts.example/sdk/done");
        assertEquals(400, failure.getCode());
        assertTrue(activity.isFinishing());

        activity = openQuickLogin();
        // A load error passes its code and its description through as the failure's code and
        // message.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -6, "connection refused", "https://x.example");
        assertEquals(-6, failure.getCode());
        assertEquals("connection refused", failure.getMessage());
    }

    @Test
    public void aCertificateForAnotherHostIsRefusedEvenIfTheUserTapsContinue() throws Exception {
        KingIdQuickLoginActivity activity = openQuickLogin();
        // On a host mismatch the handler is not told to proceed, and a dialog is shown instead.
        SslErrorHandler handler = sslError(activity.webView, SslError.SSL_IDMISMATCH, trustedCertificate());
        assertFalse(shadowOf(handler).wasProceedCalled());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the dialog button posted, so the final state is
        // checked after that work is done.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(handler).wasProceedCalled());
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void aPageNotFinishedInTenSecondsTimesOut() throws Exception {
        KingIdQuickLoginActivity activity = openQuickLogin();
        // Starting a load that never finishes lets the screen's timer fail it with 502.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://x.example", null);
        await(() -> failure != null);
        assertEquals(502, failure.getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAddressOrNetworkTheScreenFails() {
        // An Intent with no URI extra fails at once with 400.
        KingIdQuickLoginActivity activity = open(new Intent(host, KingIdQuickLoginActivity.class));
        assertEquals(400, failure.getCode());
        assertTrue(activity.isFinishing());

        disconnect();
        activity = openQuickLogin();
        assertEquals(503, failure.getCode());
        assertTrue(activity.isFinishing());
    }
}
