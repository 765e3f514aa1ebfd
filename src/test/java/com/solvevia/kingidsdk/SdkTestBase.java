/*
 * Base for the SDK tests. Before each test it clears the controller singleton and the
 * authentication stub, builds a host activity, initializes the controller on it and installs a
 * login callback whose results land in protected fields. The helpers let tests pop the Intents the
 * host started and sign in by playing the login page's redirect. They can also make a certificate
 * the platform will trust, replay TLS errors on a screen's WebView, go offline, and pump the main
 * looper until work posted from other threads is done.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import stubs.kingid.ShadowKingIdAuthentication;

/** A host app: an Activity that initializes the SDK with a login callback that records what it got. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AppCompatActivity host;
    protected KingIdController controller;
    protected KingIdTalkAccessToken token;
    protected KingIdTalkLoginType loginType;
    /**
     * Last failure given to the login callback. JUnit builds a new instance for each test, so it
     * starts null in each one.
     */
    protected KingIdException failure;
    protected boolean cancelled;

    @Before
    public void setUpHost() {
        // Clears the singleton so that initialized builds a fresh controller instead of reusing
        // one left by an earlier test.
        KingIdController.instance = null;
        ShadowKingIdAuthentication.reset();
        // trustedCertificate sets this property, and clearing it keeps one test's trust store from
        // reaching the next.
        System.clearProperty("javax.net.ssl.trustStore");
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The client id set here is the one the quick-login test expects in the address.
        controller = KingIdController.initialized(host, "client-1", "secret-1");
        controller.setOnKingIdLoginCallback(new OnKingIdLoginCallback() {
            public void onSuccess(KingIdTalkAccessToken accessToken, KingIdTalkLoginType typeLogin) {
                token = accessToken;
                loginType = typeLogin;
            }

            public void onFailed(KingIdException kingIdException) {
                failure = kingIdException;
            }

            public void onCancel() {
                cancelled = true;
            }
        });
    }

    /**
     * Pops the next Intent the host started, so each call moves on to the following one.
     */
    protected Intent nextStarted() {
        return shadowOf(host).getNextStartedActivity();
    }

    /** Signs in through the login screen, the test playing the page's redirect with a code. */
    protected void loginThroughThePage(String code, String ids) throws Exception {
        // login() starts the login screen, and building the screen from that Intent keeps the
        // extras the controller set.
        controller.login();
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, nextStarted()).setup().get();
        // Hands the client the redirect the page would make, with the code, state and ids. The
        // token then arrives from another thread, hence the wait.
        activity.webViewClient.shouldOverrideUrlLoading(activity.webView,
                controller.getConfig().getRedirectUri() + "?code=" + code + "&state=openid&ids=" + ids);
        await(() -> token != null);
    }

    /** A server certificate for other.example that the platform trusts: keytool makes it, and it becomes the trust store. */
    protected static X509Certificate trustedCertificate() throws Exception {
        // The temp file is deleted so that only its path is kept and keytool writes a new store
        // there.
        File store = File.createTempFile("trust", ".p12");
        store.delete();
        // Generates an RSA key pair with a self-signed certificate for CN other.example, valid for
        // two days. waitFor blocks until keytool is done.
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "changeit", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=other.example", "-validity", "2")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // The default trust managers read these properties, so a certificate from this store
        // counts as trusted when they are built afterwards.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Reads the certificate back from the same store, so the one returned is the one the store
        // trusts.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) keys.getCertificate("server");
    }

    /** Plays a TLS error with the certificate on the screen's page; the handler tells whether the load went on. */
    protected static SslErrorHandler sslError(WebView view, int error, X509Certificate certificate) {
        // Robolectric builds the handler so that its shadow can record whether proceed or cancel
        // was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // The error's address is on other.example, the host named in the generated certificate.
        shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, new SslError(error, new SslCertificate(certificate), "https://other.example/"));
        return handler;
    }

    protected void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline to code that checks connectivity.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Fails with "timed out" once 15 seconds pass. Each pass runs the main looper's queued
        // work and then sleeps 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
