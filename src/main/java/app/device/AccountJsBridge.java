package app.device;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.solvevia.kingidsdk.KingIdAuthenActivity;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.entities.UserShare;

public class AccountJsBridge {
    public static final String TAG = "f";
    public KingIdAuthenActivity activity;

    public AccountJsBridge(WebView webView, KingIdAuthenActivity activity) {
        this.activity = activity;

    }

    @JavascriptInterface
    public void onRemoveAccount(final String uuid) {
        // Runs on a WebView background thread, not the UI thread. An unknown uuid only produces a
        // log call.
        UserShare userShare = queryAccount(uuid);
        if (userShare != null) {
            Logger.log("sample_user", "onRemoveAccountJS: " + uuid);
            deleteAccount(uuid);
        } else {
            Logger.log("sample_user", "onRemoveAccountJS failed: " + uuid);
        }
    }

    @JavascriptInterface
    public void onLoginApple() {
        KingIdController.shared().getConfig().getLoginAppleCallback().onLoginApple();
    }


    public final void deleteAccount(String uuid) {
        // Any exception ends the method quietly, and with no return value the caller never learns
        // whether a row was removed.
        try {
            final Uri uri = Uri.parse("content://"+ activity.getPackageName() +".CookieSyncContentProvider/users");
            // The uuid is a bound selection argument, so it is matched literally and never spliced
            // into the SQL.
            int result = activity.getContentResolver().delete(uri, SyncContracts.UsersColumns.KEY_UUID + " = ?", new String[]{uuid});
            // delete returns the number of rows removed, so 0 takes the failure branch.
            if (result > 0) {
                Logger.log(TAG, "result update success !");
            }else
                Logger.log(TAG, "result update failed !");
        } catch (Exception e) {
        }
    }

    public final UserShare queryAccount(String uuid) {
        Cursor cursor = null;
        try {
            final Uri uri = Uri.parse("content://" +activity.getPackageName() +".CookieSyncContentProvider/users");
            // LIMIT 1 is carried on the sort clause, so with id DESC only the newest row for the
            // uuid is read.
            cursor = activity.getContentResolver().query(uri, null, SyncContracts.UsersColumns.KEY_UUID + " = ?", new String[]{uuid}, "id DESC LIMIT 1");

            if (cursor == null) return null;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            // Argument order must match the UserShare constructor. The id is read as an int and
            // both timestamps as strings.
            UserShare userShare = new UserShare(
                    cursor.getInt(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_ID)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_UUID)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_NAME)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_AVATAR)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_FULL_NAME)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_PHONE)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_EMAIL)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_CREATE_AT)),
                    cursor.getString(cursor.getColumnIndex(SyncContracts.UsersColumns.KEY_UPDATE_AT))
            );

            cursor.close();
            return userShare;
        } catch (Exception e) {
            // Any read failure lands here: the cursor is closed and the method falls through to
            // return null.
            if (cursor != null) cursor.close();
        }
        return null;
    }

}
