/*
 * Drives the SDK's logout and cookie-setting flows under Robolectric and checks what each one
 * reports. Logout through the controller is checked for the state it wipes and, in its async form,
 * for the server's answer. The two web screens are opened with a URI extra, and the test then
 * plays their page events by hand through the shadowed WebViewClient. Both screens report through
 * callbacks registered on the shared config, and those callbacks write into this class's outcome
 * and error fields, so each assertion reads the newest report.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.cookiesync.core.CookieSyncUtils;
import app.device.DeviceHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.security.cert.X509Certificate;

public class LogoutTest extends SdkTestBase {
    /**
     * One-slot holder that either success callback sets to "success". It is never reset, so a test
     * checks it right after the first success it expects.
     */
    private final String[] outcome = new String[1];
    /**
     * Last failure handed to a config callback. Later screens overwrite it, which lets one test
     * check several failure codes in turn.
     */
    private KingIdException error;

    /**
     * setup() takes the screen through create, start and resume, so the page load has already been
     * asked for when this returns. A null uri leaves the URI extra out, which is how the
     * missing-address cases are played.
     */
    private <T extends Activity> T open(Class<T> screen, String uri) {
        Intent intent = new Intent(host, screen);
        if (uri != null) intent.putExtra("URI", uri);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Plays the page: it finishes loading and its pre holds the given text. */
    private void answer(WebView view, String text) {
        // The screen's client has to run its own script when the page finishes. The value passed
        // next reaches that script's callback, so it must be JSON-encoded the way
        // evaluateJavascript returns strings, hence the quotes around success.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://accounts.example/done");
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(text);
    }

    /**
     * Registers the logout callback on the config that each logout screen reads when it reports.
     */
    private void setLogOutCallback() {
        controller.getConfig().setLogOutCallback(new OnKingIdLogOutCallback() {
            public void onSuccess() {
                outcome[0] = "success";
            }

            public void onFailed(KingIdException e) {
                error = e;
            }
        });
    }

    /**
     * Records the same way as setLogOutCallback, but in the config's callback slot, which the
     * cookie screen reads.
     */
    private void setCookieCallback() {
        controller.getConfig().setCallback(new OnKingIdSetCookieNativeCallback() {
            public void onSuccess() {
                outcome[0] = "success";
            }

            public void onFailed(KingIdException e) {
                error = e;
            }
        });
    }

    @Test
    public void logoutEndsTheSessionAndClearsCookiesTokenAndPreferences() throws Exception {
        // A full login comes first, so there is a token, user info and a session to clear.
        loginThroughThePage("code-1", "user-7");
        // The cookie is set and checked on this one dev-mode address.
        String link = CookieSyncUtils.getUrlByMode(KingIdController.MODE_DEV);
        CookieManager.getInstance().setCookie(link, "sessionId=s-1");
        DeviceHelper.setPreference(host, "kept", "value");
        assertTrue(controller.checkTokenOnLocal());

        // Synchronous logout is expected to wipe the local token, the cookie for that address, the
        // stored preference and the cached user info.
        controller.logout();
        assertFalse(controller.checkTokenOnLocal());
        assertNull(CookieManager.getInstance().getCookie(link));
        assertEquals("", DeviceHelper.getPreference(host, "kept", ""));
        assertNull(controller.getUserInfo().getUserInfo());
    }

    @Test
    public void logoutAsyncAnswersWhetherTheServerEndedASession() throws Exception {
        final String[] said = new String[1];
        final KingIdException[] failed = new KingIdException[1];
        OnKingIdResponse<String> callback = new OnKingIdResponse<String>() {
            public void onSuccess(String response) {
                said[0] = response;
            }

            public void onFailed(KingIdException e) {
                failed[0] = e;
            }
        };
        loginThroughThePage("code-1", "user-7");
        // The first async call ends the live session. Its answer arrives through the main looper,
        // so await idles the looper until the callback fires.
        controller.logoutAsync(callback);
        await(() -> said[0] != null);
        assertEquals("Logout successfully.", said[0]);
        assertFalse(controller.checkTokenOnLocal());

        // With no session left, the same call is expected to fail with 404.
        controller.logoutAsync(callback);
        await(() -> failed[0] != null);
        assertEquals(404, failed[0].getCode());
    }

    @Test
    public void theLogoutPageReportsItsAnswer() {
        setLogOutCallback();
        KingIdLogOutActivity activity = open(KingIdLogOutActivity.class, "https://accounts.example/logout");
        // The screen loads the given address unchanged.
        assertEquals("https://accounts.example/logout", shadowOf(activity.webView).getLastLoadedUrl());
        answer(activity.webView, "\"success\"");
        assertEquals("success", outcome[0]);
        assertTrue(activity.isFinishing());

        // Each open makes a new screen. The page text "error" maps to 5053, and other text, such
        // as busy, maps to 5051.
        answer(open(KingIdLogOutActivity.class, "https://accounts.example/logout").webView, "\"error\"");
        assertEquals(5053, error.getCode());
        answer(open(KingIdLogOutActivity.class, "https://accounts.example/logout").webView, "\"busy\"");
        assertEquals(5051, error.getCode());
    }

    @Test
    public void theLogoutPageFailsOnErrorMissingAddressOrNetwork() {
        setLogOutCallback();
        KingIdLogOutActivity activity = open(KingIdLogOutActivity.class, "https://accounts.example/logout");
        // A load error's platform code, here -8, passes through unchanged as the failure code, and
        // the screen closes.
        shadowOf(activity.webView).getWebViewClient().onReceivedError(activity.webView, -8, "timeout", "https://accounts.example/logout");
        assertEquals(-8, error.getCode());
        assertTrue(activity.isFinishing());

        // A missing URI extra fails with 5054 before anything loads. After disconnect, the screen
        // fails with 503 instead.
        open(KingIdLogOutActivity.class, null);
        assertEquals(5054, error.getCode());
        disconnect();
        open(KingIdLogOutActivity.class, "https://accounts.example/logout");
        assertEquals(503, error.getCode());

        // With no controller there is no config to report to, so both screens are only expected to
        // close.
        KingIdController.instance = null;
        assertTrue(open(KingIdLogOutActivity.class, "https://accounts.example/logout").isFinishing());
        assertTrue(open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie").isFinishing());
    }

    @Test
    public void theLogoutAndCookiePagesGoOnOnlyWithATrustedCertificateForTheirHost() throws Exception {
        setLogOutCallback();
        // Installs the generated certificate's store as the trust store before the screens are
        // opened.
        X509Certificate certificate = trustedCertificate();
        WebView logout = open(KingIdLogOutActivity.class, "https://accounts.example/logout").webView;
        // An untrusted-chain error with a certificate the trust store accepts lets the load go on.
        // A host mismatch is cancelled even with that same certificate.
        assertTrue(shadowOf(sslError(logout, SslError.SSL_UNTRUSTED, certificate)).wasProceedCalled());
        assertTrue(shadowOf(sslError(logout, SslError.SSL_IDMISMATCH, certificate)).wasCancelCalled());
        setCookieCallback();
        WebView cookie = open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie").webView;
        assertTrue(shadowOf(sslError(cookie, SslError.SSL_IDMISMATCH, certificate)).wasCancelCalled());
    }

    @Test
    public void aLogoutPageStillLoadingAfterTenSecondsFailsWith502() throws Exception {
        setLogOutCallback();
        KingIdLogOutActivity activity = open(KingIdLogOutActivity.class, "https://accounts.example/logout");
        // The load is only started and never finished, which leaves the screen's timer to fire.
        // Await's 15-second budget leaves room for the ten-second limit named in the test.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://accounts.example/logout", null);
        await(() -> error != null);
        assertEquals(502, error.getCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCookiePageReportsItsAnswer() {
        setCookieCallback();
        KingIdSetCookieNativeActivity activity = open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie");
        answer(activity.webView, "\"success\"");
        assertEquals("success", outcome[0]);
        assertTrue(activity.isFinishing());

        // The cookie screen maps page text differently from logout: "error" gives 5054 and an
        // empty string gives 5055. A missing URI also gives 5054.
        answer(open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie").webView, "\"error\"");
        assertEquals(5054, error.getCode());
        answer(open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie").webView, "\"\"");
        assertEquals(5055, error.getCode());
        open(KingIdSetCookieNativeActivity.class, null);
        assertEquals(5054, error.getCode());
    }

    @Test
    public void aCookiePageStillLoadingAfterTenSecondsFailsWith502() throws Exception {
        setCookieCallback();
        KingIdSetCookieNativeActivity activity = open(KingIdSetCookieNativeActivity.class, "https://accounts.example/cookie");
        // Same timeout check as for logout, but only the failure code is asserted here.
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, "https://accounts.example/cookie", null);
        await(() -> error != null);
        assertEquals(502, error.getCode());
    }
}
