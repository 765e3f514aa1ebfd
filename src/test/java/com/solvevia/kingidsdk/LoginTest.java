/*
 * Robolectric tests of the sign-in screen: login builds the page address and starts
 * KingIdAuthenActivity with it, and the tests then drive that activity's WebView client and script
 * bridges by hand. They cover the token exchange on the redirect, the page types for login, Apple
 * and password change, the number keyboard, the Apple back button, storing the session cookie on
 * stop, failure codes for bad redirects, page errors, retries and lost network, back handling and
 * script events. Outcomes reach the fields token, loginType, failure and cancelled.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import app.cookiesync.CookieCrypto;
import app.cookiesync.core.CookieSyncUtils;
import app.device.AccountJsBridge;
import app.device.DeviceHelper;
import app.device.WebJsBridge;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends SdkTestBase {
    /**
     * The redirect_uri the dev address carries, decoded; redirect appends a query to it.
     */
    private static final String REDIRECT = "https://dev.auth.example/sdk/callback";

    private KingIdAuthenActivity open(Intent intent) {
        return Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
    }

    private KingIdAuthenActivity openLogin() {
        controller.login();
        return open(nextStarted());
    }

    /**
     * Feeds a navigation to the redirect address straight to the screen's WebView client and
     * returns whether it was intercepted.
     */
    private boolean redirect(KingIdAuthenActivity activity, String query) {
        return activity.webViewClient.shouldOverrideUrlLoading(activity.webView, REDIRECT + query);
    }

    @Test
    public void loginExchangesThePageCodeForATokenAndSavesTheDeviceLogin() throws Exception {
        controller.login();
        Intent intent = nextStarted();
        assertEquals(KingIdAuthenActivity.class.getName(), intent.getComponent().getClassName());
        String address = intent.getStringExtra("URI");
        // The page URI begins with the dev router address and client_id, and carries the redirect
        // URL-encoded.
        assertTrue(address, address.startsWith("https://router-dev.accounts-dev.example/sdk/login?client_id=client-1&"));
        assertTrue(address, address.contains("&redirect_uri=https%3A%2F%2Fdev.auth.example%2Fsdk%2Fcallback"));
        KingIdAuthenActivity activity = open(intent);
        // For a plain login the screen appends type=1 and appleID=false to the URI.
        assertEquals(address + "&type=1&appleID=false", shadowOf(activity.webView).getLastLoadedUrl());

        // A redirect with code, state openid and ids is intercepted; the code is exchanged
        // asynchronously, and the token saved on the device is the one handed to the host.
        assertTrue(redirect(activity, "?code=code-1&state=openid&ids=user-7"));
        await(() -> token != null);
        assertTrue(activity.isFinishing());
        assertEquals(AccessToken.getCurrentAccessToken(host).getAccessToken(), token.getAccessToken());
        assertEquals(KingIdTalkLoginType.APPLE, loginType);
        // The accounts list fills asynchronously with the user named by ids.
        await(() -> controller.getArrayAccount().length() == 1);
        JSONArray accounts = controller.getArrayAccount();
        assertEquals("user-7", accounts.getJSONObject(0).getString("id"));
    }

    @Test
    public void loginWithAppleOpensTypeFiveAndThePageReachesTheHostsAppleCallback() {
        final boolean[] apple = {false};
        // With Apple login enabled, loginWithApple opens the page with type=5 and appleID=true.
        controller.isEnableLoginApple(true).setOnLoginAppleCallback(() -> apple[0] = true);
        controller.loginWithApple();
        Intent intent = nextStarted();
        KingIdAuthenActivity activity = open(intent);
        assertEquals(intent.getStringExtra("URI") + "&type=5&appleID=true", shadowOf(activity.webView).getLastLoadedUrl());

        ((AccountJsBridge) shadowOf(activity.webView).getJavascriptInterface("KingSdkAppleHandler")).onLoginApple();
        // The page's onLoginApple call on the KingSdkAppleHandler bridge reached the host's
        // callback.
        assertTrue(apple[0]);
    }

    @Test
    public void changePasswordOpensTypeTwo() {
        controller.changePassword();
        Intent intent = nextStarted();
        KingIdAuthenActivity activity = open(intent);
        assertEquals(intent.getStringExtra("URI") + "&type=2", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void thePageShowsTheNumberKeyboardAndItsKeysTypeIntoThePage() {
        KingIdAuthenActivity activity = openLogin();
        // The KingIDSdk bridge shows an eleven-key number keyboard and hides it again.
        KingIdAuthenActivity.KeyboardJsBridge keyboard =
                (KingIdAuthenActivity.KeyboardJsBridge) shadowOf(activity.webView).getJavascriptInterface("KingIDSdk");
        keyboard.onShowKeyBoard();
        assertEquals(View.VISIBLE, activity.keyboardView.getVisibility());
        assertEquals(11, activity.keyboardView.getKeyboard().getKeys().size());

        // Keys reach the page through a posted javascript: URL, so the looper is idled before
        // checking: code 55 sends '7' and code 67 sends '-1'.
        activity.keyboardListener.onKey(55, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.onShowKeyBoardFromNative('7')", shadowOf(activity.webView).getLastLoadedUrl());
        activity.keyboardListener.onKey(67, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.onShowKeyBoardFromNative('-1')", shadowOf(activity.webView).getLastLoadedUrl());

        keyboard.onHideKeyBoard();
        assertEquals(View.GONE, activity.keyboardView.getVisibility());
    }

    @Test
    public void applesSignInPageShowsABackButtonThatGoesBack() {
        controller.isEnableShowButtonBackApple(true);
        KingIdAuthenActivity activity = openLogin();
        String login = shadowOf(activity.webView).getLastLoadedUrl();
        String apple = "https://appleid.apple.com/auth/authorize";
        // Builds a back history of the login page then Apple's sign-in page, so going back has
        // somewhere to go.
        shadowOf(activity.webView).pushEntryToHistory(login);
        shadowOf(activity.webView).pushEntryToHistory(apple);
        activity.webViewClient.onPageStarted(activity.webView, apple, null);
        activity.webViewClient.onPageFinished(activity.webView, apple);
        // Once the Apple page has loaded the back button shows; clicking it returns the WebView to
        // the login page without closing the screen.
        assertEquals(View.VISIBLE, activity.backButton.getVisibility());

        activity.backButton.performClick();
        assertEquals(login, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenStoresTheEncryptedSessionCookie() throws Exception {
        ActivityController<KingIdAuthenActivity> screen;
        controller.login();
        screen = Robolectric.buildActivity(KingIdAuthenActivity.class, nextStarted()).setup();
        CookieManager.getInstance().setCookie(CookieSyncUtils.getUrlByMode(KingIdController.MODE_DEV), "sessionId=s-42");
        // Pausing and stopping the screen stores the session cookie, encrypted with the device id,
        // as the newest cookie_sync row.
        screen.pause().stop();

        Cursor cursor = host.getContentResolver().query(
                Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/cookie_sync"), null, null, null, "id DESC LIMIT 1");
        assertTrue(cursor.moveToFirst());
        String value = cursor.getString(cursor.getColumnIndex("value"));
        cursor.close();
        assertEquals("sessionId=s-42", CookieCrypto.importCookie(DeviceHelper.getDeviceId(null, host), value));
    }

    @Test
    public void aRedirectWithoutCodeOrWithoutStateAndIdsFails() {
        KingIdAuthenActivity activity = openLogin();
        // A redirect without code is still intercepted but fails with 401 and closes the screen; a
        // code without state and ids fails with 505.
        assertTrue(redirect(activity, "?state=openid"));
        assertEquals(401, failure.getCode());
        assertTrue(activity.isFinishing());

        activity = openLogin();
        redirect(activity, "?code=code-2");
        assertEquals(505, failure.getCode());
    }

    @Test
    public void theInvalidAppPageFailsWith100() {
        KingIdAuthenActivity activity = openLogin();
        // Loading the screen's invalidAppUrl fails the login with 100.
        activity.webViewClient.shouldOverrideUrlLoading(activity.webView, activity.invalidAppUrl);
        assertEquals(100, failure.getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkThePageOffersATapToRetry() {
        KingIdAuthenActivity activity = openLogin();
        // Network is cut after the page opened, so the next navigation is intercepted and replaced
        // by a tappable message whose tap reloads the WebView once.
        disconnect();
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(activity.webView, "https://router-dev.accounts-dev.example/next"));
        assertEquals(host.getString(R.string.str_network_unavaiable_click), activity.emptyView.getText().toString());
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        int reloads = shadowOf(activity.webView).getReloadInvocations();
        activity.emptyView.performClick();
        assertEquals(reloads + 1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void aPageErrorShowsTheErrorLayoutAndTheFifthRetryFails() {
        KingIdAuthenActivity activity = openLogin();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        // Page start, error -2, then finish shows the error layout, whose text includes the page's
        // host.
        activity.webViewClient.onPageStarted(activity.webView, page, null);
        activity.webViewClient.onReceivedError(activity.webView, -2, "host lookup", page);
        activity.webViewClient.onPageFinished(activity.webView, page);
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertTrue(activity.errorText.getText().toString().contains("router-dev.accounts-dev.example"));

        // Loading about:blank first proves each refresh reloads the failed page itself; four
        // refreshes pass without failure, and the fifth fails with 503 and closes the screen.
        for (int i = 0; i < 4; i++) {
            activity.webView.loadUrl("about:blank");
            activity.refreshButton.performClick();
            assertEquals(page, shadowOf(activity.webView).getLastLoadedUrl());
        }
        assertNull(failure);
        activity.refreshButton.performClick();
        assertEquals(503, failure.getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPageStillLoadingAfterFifteenSecondsShowsTheTimeOut() {
        KingIdAuthenActivity activity = openLogin();
        String page = shadowOf(activity.webView).getLastLoadedUrl();
        activity.webViewClient.onPageStarted(activity.webView, page, null);
        activity.webViewClient.onReceivedError(activity.webView, -2, "host lookup", page);
        activity.webViewClient.onPageFinished(activity.webView, page);
        // This second start is never followed by a finish; 16 s of looper time passes the fifteen
        // seconds the test name gives, and the timeout text appears.
        activity.webViewClient.onPageStarted(activity.webView, page, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertEquals(host.getString(R.string.str_connect_time_out), activity.errorText.getText().toString());
    }

    @Test
    public void backWithoutHistoryCancelsUnlessExitIsDisabled() {
        // The same screen is used under both settings, so the flag is read on each back press:
        // while set, back is ignored; once cleared, back with no history cancels and closes.
        controller.setDisableExitLogin(true);
        KingIdAuthenActivity activity = openLogin();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        controller.setDisableExitLogin(false);
        activity.onBackPressed();
        assertTrue(cancelled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePagesScriptEventsExitOrAreAnsweredWithTheirDigest() throws Exception {
        KingIdAuthenActivity activity = openLogin();
        WebJsBridge bridge = (WebJsBridge) shadowOf(activity.webView).getJavascriptInterface("KingBridgeHandler");
        bridge.onEventScriptListener("hello");
        shadowOf(Looper.getMainLooper()).idle();
        String sent = shadowOf(activity.webView).getLastLoadedUrl();
        assertTrue(sent, sent.startsWith("javascript:window.onListenerFromNative("));
        // The argument of the javascript: call is a JSON string literal: substring 39 skips the
        // 39-character prefix through the opening parenthesis, and length - 1 drops the closing
        // one; wrapping it in brackets lets JSONArray decode the literal.
        JSONObject answer = new JSONObject(new JSONArray("[" + sent.substring(39, sent.length() - 1) + "]").getString(0));
        assertEquals("hello", answer.getString("data"));
        // data_encrypt must equal hashWithTime of the event data and the time sent with it.
        assertEquals(CookieCrypto.hashWithTime("hello", answer.getLong("time")), answer.getString("data_encrypt"));

        // The exit_login event cancels and closes the screen instead of being answered.
        bridge.onEventScriptListener("exit_login");
        assertTrue(cancelled);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCodeTheServerRefusesFailsWith404() throws Exception {
        KingIdAuthenActivity activity = openLogin();
        // The first exchange of code-3 succeeds; reusing the same code fails with 404.
        redirect(activity, "?code=code-3&state=openid&ids=user-1");
        await(() -> token != null);
        activity = openLogin();
        redirect(activity, "?code=code-3&state=openid&ids=user-1");
        await(() -> failure != null);
        assertEquals(404, failure.getCode());
    }

    @Test
    public void loginWithoutNetworkFailsWithoutOpeningTheScreen() {
        // Offline, login fails with 503 at once and starts no screen.
        disconnect();
        controller.login();
        assertEquals(503, failure.getCode());
        assertNull(nextStarted());
    }
}
