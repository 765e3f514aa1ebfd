/*
 * Shows the order a host app needs: `KingIdController.initialized` is called with client id and
 * secret, the callback is attached to what it returns, and only then is `login` started through
 * `KingIdController.shared()`. Each of the three callback outcomes ends in `show`, so one place
 * both logs the text and puts it on screen. `result` is public so code outside the activity, such
 * as `ExampleRun`, can read what the callback got.
 */
package com.solvevia.kingidsdk.example;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.KingIdException;
import com.solvevia.kingidsdk.OnKingIdLoginCallback;
import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

/**
 * An example host app: initializes the SDK, sets a login callback, starts the login and shows
 * what the callback got.
 */
public class ExampleActivity extends AppCompatActivity {
    public TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The TextView is the whole content view, so whatever `show` writes fills the screen.
        result = new TextView(this);
        setContentView(result);

        KingIdController.initialized(this, "example-client", "example-secret")
                .setOnKingIdLoginCallback(new OnKingIdLoginCallback() {
                    @Override
                    public void onSuccess(KingIdTalkAccessToken accessToken, KingIdTalkLoginType typeLogin) {
                        show("Signed in: token " + accessToken.getAccessToken() + " (" + accessToken.getTokenType() + ")");
                    }

                    @Override
                    public void onFailed(KingIdException kingIdException) {
                        show("Login failed: " + kingIdException.getCode() + " " + kingIdException.getMessage());
                    }

                    @Override
                    public void onCancel() {
                        show("Login cancelled");
                    }
                });
        // Called after the callback is attached, so an outcome cannot arrive with no listener set.
        KingIdController.shared().login();
    }

    /**
     * Logs under the tag "KingIdExample" and also sets the TextView, so the outcome is visible in
     * logcat and on screen.
     */
    private void show(String text) {
        Log.i("KingIdExample", text);
        result.setText(text);
    }
}
