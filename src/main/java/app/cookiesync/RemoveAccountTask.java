/*
 * Deletes the locally shared record of the user behind an access token. In the background it
 * fetches the user's profile JSON through the SDK and parses it with Gson. It then looks up the
 * newest users row whose uuid equals the profile id and deletes every users row with that uuid
 * through the app's content provider. Each failure is logged or swallowed, and nothing is
 * returned.
 */
package app.cookiesync;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solvevia.kingidsdk.KingIdAuthentication;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserShare;

public class RemoveAccountTask extends AsyncTask<String, Void, Void> {

    public static final String TAG = RemoveAccountTask.class.getName();

    @Override
    public Void doInBackground(String... strings) {

        // strings[0] is the token; execute must be given at least one argument, or this throws
        // ArrayIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(strings[0])) {
            String userInfoJson = KingIdAuthentication.getUserInfo(strings[0], KingIdController.shared().isDebug());
            Gson gson = new Gson();
            // Gson returns null for null or empty JSON, which falls into the failure branch below.
            ResponseUserInfo response = gson.fromJson(userInfoJson, ResponseUserInfo.class);

            if (response != null && response.getUserInfo() != null) {
                // The profile id serves as the uuid key of the users table.
                UserShare userShare = queryUserShare(response.getUserInfo().getId());
                if (userShare != null && userShare.getUuid() != null) {
                    Logger.log("sampledev42", "onRemoveAccountJS: " + userShare.getUuid());
                    deleteUser(userShare.getUuid());
                } else {
                    Logger.log("sampledev42", "onRemoveAccountJS failed: " + "");
                }
            } else {
                Logger.log(TAG, "saveUserInfoContentProvider failed !");
            }
        } else {
            Logger.logMessage("Token is empty!");
        }

        return null;
    }

    /**
     * Deletes all users rows whose uuid matches, and result is the number of rows removed. Any
     * exception, such as an absent controller or provider, is swallowed.
     */
    public final void deleteUser(String uuid) {
        try {
            int result = KingIdController.shared().getContext().getContentResolver().delete(Uri.parse("content://" + KingIdController.shared().getContext().getPackageName() + ".CookieSyncContentProvider/users"), "uuid = ?", new String[]{uuid});
            if (result > 0) {
                Logger.log(TAG, "result update success !");
            } else {
                Logger.log(TAG, "result update failed !");
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the row with the highest id for uuid, or null when no row matches, the cursor is
     * null or reading throws.
     */
    public final UserShare queryUserShare(String uuid) {
        try {
            // "id DESC LIMIT 1" is passed as the sort order; a SQLite-backed provider turns it
            // into ORDER BY id DESC LIMIT 1.
            Cursor cursor = KingIdController.shared().getContext().getContentResolver().query(Uri.parse("content://" + KingIdController.shared().getContext().getPackageName() + ".CookieSyncContentProvider/users"), null,
                    "uuid = ?", new String[]{uuid}, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            // getColumnIndex returns -1 for a column the cursor lacks, which makes the getter
            // throw; the catch then returns null.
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
