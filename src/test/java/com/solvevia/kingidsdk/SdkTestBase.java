package com.solvevia.kingidsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.kingid.ShadowKingIdAuthentication;

/** A host app: an Activity that initializes the SDK with a login callback that records what it got. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AppCompatActivity host;
    protected KingIdController controller;
    protected KingIdTalkAccessToken token;
    protected KingIdTalkLoginType loginType;
    protected KingIdException failure;
    protected boolean cancelled;

    @Before
    public void setUpHost() {
        KingIdController.instance = null;
        ShadowKingIdAuthentication.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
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

    protected Intent nextStarted() {
        return shadowOf(host).getNextStartedActivity();
    }

    /** Signs in through the login screen, the test playing the page's redirect with a code. */
    protected void loginThroughThePage(String code, String ids) throws Exception {
        controller.login();
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, nextStarted()).setup().get();
        activity.webViewClient.shouldOverrideUrlLoading(activity.webView,
                controller.getConfig().getRedirectUri() + "?code=" + code + "&state=openid&ids=" + ids);
        await(() -> token != null);
    }

    protected void disconnect() {
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Runs the main looper until the condition holds (work done on other threads posts back to it). */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
