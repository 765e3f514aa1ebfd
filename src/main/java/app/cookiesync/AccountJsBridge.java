/*
 * Gives page script two entry points through `@JavascriptInterface`. `onRemoveAccount` looks up
 * the newest row with the given uuid in the host's users content provider and deletes rows with
 * that uuid only when the lookup found one. `onLoginApple` forwards to the handler held in the
 * controller config. The lookup and delete both build their URI from the activity's package name
 * plus ".CookieSyncContentProvider/users", so `activity` must be set before page script calls in.
 */
package app.cookiesync;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.entities.UserShare;

public class AccountJsBridge {

    /**
     * Used for its content resolver and package name; the WebView argument of the constructor is
     * not stored.
     */
    public KingIdAuthenActivity activity;
    public static final String TAG = "h";

    public AccountJsBridge(WebView webView, KingIdAuthenActivity activity) {
        this.activity = activity;
    }

    /**
     * Bridge methods run on the WebView's own background thread, not the UI thread.
     */
    @JavascriptInterface
    public void onRemoveAccount(final String uuid) {
        UserShare userShare = queryUserShare(uuid);
        if (userShare != null) {
            Logger.log("sampledev42", "onRemoveAccountJS: " + uuid);
            deleteUser(uuid);
        } else {
            Logger.log("sampledev42", "onRemoveAccountJS failed: " + uuid);
        }
    }

    @JavascriptInterface
    public void onLoginApple() {
        // A null controller, config or handler anywhere in this chain throws out of the bridge
        // call.
        KingIdController.shared().getConfig().getLoginAppleCallback().onLoginApple();
    }

    public final void deleteUser(String uuid) {
        try {
            // The selection binds uuid as an argument rather than pasting it into SQL; `delete`
            // returns the number of rows removed, so 0 takes the failure log and any exception is
            // swallowed without a log.
            int result = activity.getContentResolver().delete(Uri.parse("content://" + activity.getPackageName() + ".CookieSyncContentProvider/users"), "uuid = ?", new String[]{uuid});
            if (result > 0) {
                Logger.log(TAG, "result update success !");
            } else {
                Logger.log(TAG, "result update failed !");
            }
        } catch (Exception ignored) {
        }
    }

    public final UserShare queryUserShare(String uuid) {
        try {
            Cursor cursor = activity.getContentResolver().query(Uri.parse("content://" + activity.getPackageName() + ".CookieSyncContentProvider/users"), null,
                    "uuid = ?", new String[]{uuid}, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            // `getColumnIndex` gives -1 for a missing column; reading index -1 throws and the
            // catch returns null, the same as no match.
            UserShare userShare = new UserShare(cursor.getInt(cursor.getColumnIndex("id"))
                    , cursor.getString(cursor.getColumnIndex("uuid"))
                    , cursor.getString(cursor.getColumnIndex("name"))
                    , cursor.getString(cursor.getColumnIndex("avatar"))
                    , cursor.getString(cursor.getColumnIndex("full_name"))
                    , cursor.getString(cursor.getColumnIndex("phone"))
                    , cursor.getString(cursor.getColumnIndex("email"))
                    , cursor.getString(cursor.getColumnIndex("create_at"))
                    , cursor.getString(cursor.getColumnIndex("update_at")));
            cursor.close();
            return userShare;
        } catch (Exception ignored) {
            return null;
        }
    }
}
