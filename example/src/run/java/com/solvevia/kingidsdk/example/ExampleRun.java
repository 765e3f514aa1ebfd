package com.solvevia.kingidsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.KingIdController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example host app under Robolectric with the stand-in from stubs/: starts
 * ExampleActivity, plays the login page's redirect with a code, and prints what the callback got.
 * Run it with: mvn -B test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws InterruptedException {
        ExampleActivity example = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        KingIdAuthenActivity login = Robolectric.buildActivity(KingIdAuthenActivity.class,
                shadowOf(example).getNextStartedActivity()).setup().get();
        System.out.println("Login page: " + shadowOf(login.webView).getLastLoadedUrl());

        String redirect = KingIdController.shared().getConfig().getRedirectUri() + "?code=example-code&state=openid&ids=example-user";
        login.webViewClient.shouldOverrideUrlLoading(login.webView, redirect);
        for (int i = 0; i < 500 && example.result.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("Callback received: " + example.result.getText());
    }
}
