/*
 * Robolectric tests of the SDK's account features, driven through the controller and checked
 * against the users table of the host app's own content provider. Asynchronous results land in the
 * shared fields user and error, which a test clears or polls with await before asserting. The
 * tests cover syncing a token's user into the table, removing a stored account by uuid from the
 * page's script bridge, fetching the saved token's user, failure codes with no token or a refused
 * one, and how host options shape the login address and screen orientation.
 */
package com.solvevia.kingidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;

import app.device.AccountJsBridge;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.TypeSyncAccountNative;
import com.solvevia.kingidsdk.entities.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends SdkTestBase {
    private UserInfo user;
    private KingIdException error;

    /**
     * A success stores the user and a failure stores the exception, so each test reads or resets
     * these fields after a call.
     */
    private final OnKingIdResponse<UserInfo> callback = new OnKingIdResponse<UserInfo>() {
        public void onSuccess(UserInfo response) {
            user = response;
        }

        public void onFailed(KingIdException e) {
            error = e;
        }
    };

    /**
     * Content URI of the users table, built from the host's package name plus the provider's
     * authority suffix.
     */
    private Uri users() {
        return Uri.parse("content://" + host.getPackageName() + ".CookieSyncContentProvider/users");
    }

    /**
     * Counts rows whose uuid matches and closes the cursor; zero means the account is absent.
     */
    private int count(String uuid) {
        Cursor cursor = host.getContentResolver().query(users(), null, "uuid = ?", new String[]{uuid}, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /**
     * The result of moveToFirst is not checked, so a row with this uuid must already exist.
     */
    private String stored(String uuid, String column) {
        Cursor cursor = host.getContentResolver().query(users(), null, "uuid = ?", new String[]{uuid}, null);
        cursor.moveToFirst();
        String value = cursor.getString(cursor.getColumnIndex(column));
        cursor.close();
        return value;
    }

    @Test
    public void syncAccountTokenNativeAddsTheTokensUserOnceAndRemovesIt() throws Exception {
        loginThroughThePage("code-1", "user-7");
        controller.syncAccountTokenNative(token.getAccessToken(), TypeSyncAccountNative.ADD);
        // The ADD sync completes asynchronously, so the test waits for the row instead of
        // asserting at once.
        await(() -> count("user-7") == 1);
        // Overwrites the stored name so that the second ADD can be seen to rewrite the row.
        ContentValues stale = new ContentValues();
        stale.put("name", "old name");
        host.getContentResolver().update(users(), stale, "uuid = ?", new String[]{"user-7"});
        controller.syncAccountTokenNative(token.getAccessToken(), TypeSyncAccountNative.ADD);
        // The name returning to the server's value shows the second ADD updated the row, and the
        // count of one shows it inserted no duplicate.
        await(() -> stored("user-7", "name").equals("user-7"));
        assertEquals(1, count("user-7"));
        assertEquals("user-7@accounts.example", stored("user-7", "email"));

        controller.syncAccountTokenNative(token.getAccessToken(), TypeSyncAccountNative.REMOVE);
        await(() -> count("user-7") == 0);
    }

    @Test
    public void thePageRemovesAStoredAccountByUuid() {
        for (String uuid : new String[]{"user-1", "user-2"}) {
            ContentValues values = new ContentValues();
            values.put("uuid", uuid);
            values.put("create_at", 1L);
            values.put("update_at", 1L);
            host.getContentResolver().insert(users(), values);
        }
        controller.login();
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, nextStarted()).setup().get();
        AccountJsBridge bridge = (AccountJsBridge) shadowOf(activity.webView).getJavascriptInterface("KingSdkAppleHandler");
        // A uuid with no row removes nothing: user-1 is still counted once.
        bridge.onRemoveAccount("user-9");
        assertEquals(1, count("user-1"));
        // Only the matching row goes; user-2 stays.
        bridge.onRemoveAccount("user-1");
        assertEquals(0, count("user-1"));
        assertEquals(1, count("user-2"));
    }

    @Test
    public void checkTokenOnServerAndGetUserInfoAnswerTheSavedTokensUser() throws Exception {
        loginThroughThePage("code-1", "user-7");
        controller.checkTokenOnServer(callback);
        await(() -> user != null);
        assertEquals("user-7", user.getId());
        // Cleared so the next await waits for the getUserInfo answer, not the earlier one.
        user = null;
        controller.getUserInfo(callback);
        await(() -> user != null);
        assertEquals("user-7", user.getName());
        // The no-argument overload returns the parsed reply directly, with signal 1 on success.
        ResponseUserInfo info = controller.getUserInfo();
        assertEquals(1, info.getSignal());
        assertEquals("user-7", info.getUserInfo().getId());
    }

    @Test
    public void userInfoFailsWithoutATokenOrWithOneTheServerRefuses() throws Exception {
        // With no saved token both calls fail before any await: 404 from checkTokenOnServer, 500
        // from getUserInfo.
        controller.checkTokenOnServer(callback);
        assertEquals(404, error.getCode());
        controller.getUserInfo(callback);
        assertEquals(500, error.getCode());

        // A token the server never issued is saved as current, so the next calls are refused with
        // 401.
        AccessToken refused = new AccessToken();
        refused.setAccessToken("not-issued");
        AccessToken.setAccessToken(host, refused);
        // Reset so the await below sees the new failure rather than the earlier 500.
        error = null;
        controller.getUserInfo(callback);
        await(() -> error != null);
        assertEquals(401, error.getCode());
        assertEquals("Token is invalid", error.getMessage());
        // The synchronous overload reports the same refusal as signal 0 instead of throwing.
        assertEquals(0, controller.getUserInfo().getSignal());
    }

    @Test
    public void theHostsOptionsReachTheScreens() {
        // Options are set before login; the started intent's URI then carries language and phone
        // setting as query parameters.
        controller.setLanguageDisplay(KingIdController.VI).setDisableAuthViaPhone(true)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        controller.setDebug(KingIdController.MODE_PRO).login();
        Intent intent = nextStarted();
        Uri address = Uri.parse(intent.getStringExtra("URI"));
        assertEquals("oauth-id.accounts.example", address.getHost());
        assertEquals("vi", address.getQueryParameter("lang"));
        assertEquals("true", address.getQueryParameter("disable_phone"));
        assertEquals("https://api.auth.example/sdk/callback", address.getQueryParameter("redirect_uri"));
        // Orientation is not in the URI; the activity built from the same intent applies it.
        KingIdAuthenActivity activity = Robolectric.buildActivity(KingIdAuthenActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        // Under MODE_US the redirect_uri changes, and endsWith shows it is the last query
        // parameter, URL-encoded.
        controller.setDebug(KingIdController.MODE_US).login();
        assertTrue(nextStarted().getStringExtra("URI").endsWith("&redirect_uri=https%3A%2F%2Fus.auth.example"));
    }
}
