package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.kingid.ShadowKingIdAuthentication;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppCompatActivity host;

    @Before
    public void setUp() {
        KingIdController.instance = null;
        ShadowKingIdAuthentication.reset();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void loginOpensTheLoginScreenWithTheLoginAddress() {
        KingIdController.initialized(host, "client-1", "secret-1").login();

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(KingIdAuthenActivity.class.getName(), intent.getComponent().getClassName());
        String address = intent.getStringExtra("URI");
        assertTrue(address, address.startsWith("https://router-dev.accounts-dev.example/sdk/login?client_id=client-1&"));
        assertTrue(address, address.contains("&redirect_uri=https%3A%2F%2Fdev.auth.example%2Fsdk%2Fcallback"));

        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
        assertEquals(address + "&type=1&appleID=false", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
