/*
 * Keeps the users table behind the app's content provider in step with the profile of the user
 * behind an access token. In the background it fetches and parses the profile as RemoveAccountTask
 * does and looks up the newest row whose uuid equals the profile id. It then either updates that
 * row with the fresh name, avatar, full name, mobile and email, or inserts a new row. On update
 * the creation time is kept and only update_at moves forward, and failures are logged or
 * swallowed.
 */
package app.cookiesync;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.solvevia.kingidsdk.KingIdAuthentication;
import com.solvevia.kingidsdk.KingIdController;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.UserInfo;
import com.solvevia.kingidsdk.entities.UserShare;

public class SaveUserInfoTask extends AsyncTask<String, Void, Void> {

    public static final String TAG = SaveUserInfoTask.class.getName();

    @Override
    public Void doInBackground(String... strings) {

        // strings[0] is the token; execute must be given at least one argument.
        if (!TextUtils.isEmpty(strings[0])) {
            String userInfoJson = KingIdAuthentication.getUserInfo(strings[0], KingIdController.shared().isDebug());
            Gson gson = new Gson();
            ResponseUserInfo response = gson.fromJson(userInfoJson, ResponseUserInfo.class);

            if (response != null && response.getUserInfo() != null) {
                UserShare userShare = queryUserShare(response.getUserInfo().getId());
                if (userShare != null) {
                    // The stored id, uuid and create_at are carried over and every other profile
                    // field is taken from the response. The update time set here is replaced in
                    // updateUser, which writes the current time as a number.
                    updateUser(new UserShare(userShare.getId(), userShare.getUuid(), response.getUserInfo().getName(), response.getUserInfo().getAvatar(), response.getUserInfo().getFullname(), response.getUserInfo().getMobile(), response.getUserInfo().getEmail(), userShare.getCreateAt(), String.valueOf(System.currentTimeMillis())));
                } else {
                    // No row matched, so a new row is created, keyed by the profile id.
                    insertUser(response.getUserInfo());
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
     * Same lookup as in RemoveAccountTask: the newest row by id for uuid, or null when none
     * matches or reading fails.
     */
    public final UserShare queryUserShare(String uuid) {
        try {
            Cursor cursor = KingIdController.shared().getContext().getContentResolver().query(Uri.parse("content://" + KingIdController.shared().getContext().getPackageName() + ".CookieSyncContentProvider/users"), null,
                    "uuid = ?", new String[]{uuid}, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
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

    /**
     * Maps profile fields to users columns, storing getId as uuid and mobile as phone. create_at
     * and update_at come from two separate clock reads and can differ by a millisecond. Any
     * exception is swallowed, so a failed insert has no visible effect.
     */
    public final void insertUser(UserInfo userInfo) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userInfo.getId());
            values.put("name", userInfo.getName());
            values.put("full_name", userInfo.getFullname());
            values.put("avatar", userInfo.getAvatar());
            values.put("email", userInfo.getEmail());
            values.put("phone", userInfo.getMobile());
            values.put("create_at", System.currentTimeMillis());
            values.put("update_at", System.currentTimeMillis());

            KingIdController.shared().getContext().getContentResolver().insert(
                    Uri.parse("content://" + KingIdController.shared().getContext().getPackageName() + ".CookieSyncContentProvider/users"), values);
            values.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Rewrites every column except id on rows whose uuid matches, writing the uuid back unchanged.
     * create_at is stored from the string held in userShare, while update_at is the current time
     * in milliseconds.
     */
    public final void updateUser(UserShare userShare) {
        try {
            ContentValues values = new ContentValues();
            values.put("uuid", userShare.getUuid());
            values.put("name", userShare.getName());
            values.put("avatar", userShare.getAvatar());
            values.put("full_name", userShare.getFullName());
            values.put("email", userShare.getEmail());
            values.put("phone", userShare.getPhone());
            values.put("create_at", userShare.getCreateAt());
            values.put("update_at", System.currentTimeMillis());
            int result = KingIdController.shared().getContext().getContentResolver().update(Uri.parse("content://" + KingIdController.shared().getContext().getPackageName() + ".CookieSyncContentProvider/users"), values, "uuid = ?", new String[]{userShare.getUuid()});
            // result counts updated rows, and zero means no row had this uuid.
            if (result > 0) {
                Logger.log(TAG, "result update success !");
            } else {
                Logger.log(TAG, "result update failed !");
            }
            values.clear();
        } catch (Exception ignored) {
        }
    }
}
