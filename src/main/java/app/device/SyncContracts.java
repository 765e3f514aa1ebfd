package app.device;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvevia.kingidsdk.KingIdController;

public class SyncContracts {

    /**
     * This is evaluated once, at class initialization. The class must first be touched after the
     * controller exists, or the fallback package stays for the life of the process.
     */
    public static final String PACKAGE_NAME = KingIdController.shared() != null ? KingIdController.shared().getConfig().getContext().getPackageName() : "com.solvevia.kingidsdk";
    public static final Uri CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".CookieSyncContentProvider");

    public static final class CookieSyncColumns implements BaseColumns {
        public static final String TABLE_NAME = "cookie_sync";
        public static final Uri CONTENT_URI = SyncContracts.CONTENT_URI.buildUpon()
                .appendPath(TABLE_NAME)
                .build();

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_URI + "/cookie_sync";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_URI + "/cookie_sync";

        public static Uri uriWithId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class DeviceColumns implements BaseColumns {
        public static final String TABLE_NAME = "device";
        public static final Uri CONTENT_URI = SyncContracts.CONTENT_URI.buildUpon()
                .appendPath(TABLE_NAME)
                .build();

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/" + CONTENT_URI + "/device";
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/" + CONTENT_URI + "/device";

        public static Uri uriWithId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class UsersColumns implements BaseColumns {
        public static final String TABLE_NAME = "users";
        public static final Uri CONTENT_URI = SyncContracts.CONTENT_URI.buildUpon()
                .appendPath(TABLE_NAME)
                .build();

        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir" + "/" + CONTENT_URI + "/" + TABLE_NAME;
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item" + "/" + CONTENT_URI + "/" + TABLE_NAME;

        public static Uri uriWithId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * These names must match the columns created in SyncDatabaseHelper.createUsersTable.
         */
        public static final String KEY_ID = "id";
        public static final String KEY_UUID = "uuid";
        public static final String KEY_NAME = "name";
        public static final String KEY_AVATAR = "avatar";
        public static final String KEY_FULL_NAME = "full_name";
        public static final String KEY_EMAIL = "email";
        public static final String KEY_PHONE = "phone";
        public static final String KEY_CREATE_AT = "create_at";
        public static final String KEY_UPDATE_AT = "update_at";
    }
}
