/*
 * Opens the SQLite database sync_data and, on first open, creates its cookies, device and users
 * tables. Any version increase drops all three tables and recreates them empty, so no rows survive
 * an upgrade.
 */
package app.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SyncDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sync_data";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which wipes all
     * stored data.
     */
    private static final int DATABASE_VERSION = 1;

    public SyncDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createCookiesTable(db);
        createDeviceTable(db);
        createUsersTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drops must run before onCreate, because the CREATE TABLE statements lack IF NOT
        // EXISTS and would fail on a table that already exists.
        db.execSQL("DROP TABLE IF EXISTS cookies");
        db.execSQL("DROP TABLE IF EXISTS device");
        db.execSQL("DROP TABLE IF EXISTS users");
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default throws on a version decrease, so opening with a lower version
        // fails.
        super.onDowngrade(db, oldVersion, newVersion);
    }

    public final void createCookiesTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT NOT NULL," +
                "create_at BIGINT NOT NULL);", "cookies"));
    }

    public final void createDeviceTable(SQLiteDatabase db) {
        db.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT NOT NULL," +
                "create_at BIGINT NOT NULL);", SyncContracts.DeviceColumns.TABLE_NAME));
    }

    public final void createUsersTable(SQLiteDatabase db) {
        // Because uuid is NOT NULL UNIQUE, a second insert with the same uuid fails. Both
        // timestamps are required BIGINT values.
        db.execSQL(String.format("CREATE TABLE %s (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE," +
                        "name TEXT," +
                        "avatar TEXT," +
                        "email TEXT," +
                        "full_name TEXT," +
                        "phone TEXT," +
                        "create_at BIGINT NOT NULL," +
                        "update_at BIGINT NOT NULL" +
                        ");",
                SyncContracts.UsersColumns.TABLE_NAME));
    }
}
