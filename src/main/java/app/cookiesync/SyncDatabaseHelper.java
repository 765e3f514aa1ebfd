/*
 * Creates and versions the SQLite database sync_data with the tables cookies, device and users.
 * cookies and device share one shape: an id, a text value and a creation time. users holds one row
 * per uuid with profile text plus creation and update times. Any version bump drops all three
 * tables and rebuilds them empty.
 */
package app.cookiesync;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes Android call onUpgrade on the next open, which discards every
     * stored row.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "sync_data";

    public SyncDatabaseHelper(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /*
     * This method is called by Android when it creates the SQLite database
     * */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        createCookiesTable(sqLiteDatabase);
        createDeviceTable(sqLiteDatabase);
        createUsersTable(sqLiteDatabase);
    }

    /*
     * This method is called by Android when it upgrades the SQLite database
     * */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Tables are dropped before onCreate because its CREATE TABLE statements have no IF NOT
        // EXISTS and would fail on existing tables.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cookies");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS device");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS users");
        onCreate(sqLiteDatabase);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The default SQLiteOpenHelper behaviour throws when the stored version is newer than
        // DATABASE_VERSION.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    public final void createCookiesTable(SQLiteDatabase sqLiteDatabase) {

        // id auto-increments, while value and create_at are required.
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT NOT NULL,create_at BIGINT NOT NULL);", "cookies"));
    }

    public final void createDeviceTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT NOT NULL,create_at BIGINT NOT NULL);", "device"));
    }

    public final void createUsersTable(SQLiteDatabase sqLiteDatabase) {
        // uuid is NOT NULL UNIQUE, so SQLite rejects a second row with an existing uuid. The
        // columns match those read by queryUserShare and written by insertUser and updateUser.
        sqLiteDatabase.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE,name TEXT,avatar TEXT,email TEXT,full_name TEXT,phone TEXT,create_at BIGINT NOT NULL,update_at BIGINT NOT NULL);", "users"));
    }
}
