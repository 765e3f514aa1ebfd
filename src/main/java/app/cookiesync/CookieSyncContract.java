/*
 * Defines the content URIs and MIME type strings for a provider at authority
 * <package>.CookieSyncContentProvider, with the paths cookie_sync, device and users. Each nested
 * column class extends BaseColumns for _ID and _COUNT and offers getUriForId to address a single
 * row. The package name is fixed once, when the class loads.
 */
package app.cookiesync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

import com.solvevia.kingidsdk.KingIdController;

public class CookieSyncContract {

    /**
     * Evaluated once at class initialisation. If KingIdController.shared() is null at that moment,
     * the fixed SDK package name is used for the rest of the process, even if the controller is
     * set up later.
     */
    public static final String PACKAGE_NAME = KingIdController.shared() != null?
            KingIdController.shared().getConfig().getContext().getPackageName() : "com.solvevia.kingidsdk";

    /**
     * The authority is the package name plus ".CookieSyncContentProvider", and every nested URI is
     * built from this one.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + PACKAGE_NAME + ".CookieSyncContentProvider");

    public static final class CookieSyncColumns implements BaseColumns {
        public static final Uri CONTENT_URI = CookieSyncContract.CONTENT_URI.buildUpon().appendPath("cookie_sync").build();

        /**
         * Both MIME strings place the full content URI between the base type and the final path
         * segment.
         */
        public static final String CONTENT_TYPE_DIR =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + "cookie_sync";

        public static final String CONTENT_TYPE_ITEM =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + "cookie_sync";

        /**
         * Appends id as a path segment; id 5 gives .../cookie_sync/5.
         */
        public static Uri getUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class DeviceColumns implements BaseColumns {
        /**
         * Same layout as CookieSyncColumns, with the path segment device.
         */
        public static final Uri CONTENT_URI = CookieSyncContract.CONTENT_URI.buildUpon().appendPath("device").build();

        public static final String CONTENT_TYPE_DIR =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + "device";

        public static final String CONTENT_TYPE_ITEM =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + "device";

        public static Uri getUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    public static final class UsersColumns implements BaseColumns {
        /**
         * SaveUserInfoTask and RemoveAccountTask build their .../users URI by string concatenation
         * from the controller's context, not through this constant.
         */
        public static final Uri CONTENT_URI = CookieSyncContract.CONTENT_URI.buildUpon().appendPath("users").build();

        public static final String CONTENT_TYPE_DIR =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_URI + "/" + "users";

        public static final String CONTENT_TYPE_ITEM =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_URI + "/" + "users";

        /**
         * For example, id 5 yields .../users/5.
         */
        public static Uri getUriForId(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
