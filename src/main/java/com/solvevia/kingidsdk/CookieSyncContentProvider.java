/*
 * Serves three SQLite tables, cookies, device and users, under an authority made of the host
 * package name plus ".CookieSyncContentProvider". The URI matcher maps each path to a code: the
 * plain path addresses a whole table and path/# addresses a single row by id. onCreate opens the
 * writable database once. query, insert, delete and update each route by match code to a table and
 * notify observers of the URI after a change. Only query honours the row-id forms; insert, delete
 * and update accept just the table paths and throw for anything else.
 */
package com.solvevia.kingidsdk;

import app.device.SyncContracts.CookieSyncColumns;
import app.device.SyncContracts.DeviceColumns;
import app.device.SyncContracts.UsersColumns;
import app.device.SyncDatabaseHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CookieSyncContentProvider extends ContentProvider {

    /**
     * Shared by all instances. onCreate replaces it with the authority-specific matcher, because
     * the package name is only known once a Context exists.
     */
    public static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public SyncDatabaseHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * Codes group by table: a hundreds digit of 1 means cookies, 2 device and 3 users. A trailing
     * 1 marks the single-row form, whose last segment is a numeric id.
     */
    public static UriMatcher buildUriMatcher(Context context) {
        final String authority = context.getPackageName() + ".CookieSyncContentProvider";
        final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "cookie_sync", 100);
        uriMatcher.addURI(authority, "cookie_sync/#", 101);

        uriMatcher.addURI(authority, "device", 200);
        uriMatcher.addURI(authority, "device/#", 201);

        uriMatcher.addURI(authority, "users", 300);
        uriMatcher.addURI(authority, "users/#", 301);
        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        uriMatcher = buildUriMatcher(context);
        dbHelper = new SyncDatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        // Reports a failed start when no database could be opened.
        return database != null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Rebuilds the matcher from the current Context before matching.
        uriMatcher = buildUriMatcher(getContext());
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where, whereArgs[];
        final Cursor cursor;


        switch (uriMatcher.match(uri)) {
            // "cookie_sync"
            case 100: {
                // Table queries pass the caller's selection, arguments and sort order straight to
                // SQLite. This is how DeviceHelper's "id DESC LIMIT 1" limits the result.
                cursor = db.query("cookies", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            // "cookie_sync/#"
            case 101: {
                // parseId reads the last path segment, so cookie_sync/7 selects the row whose id
                // is 7. Any selection from the caller is ignored in this case.
                final long _id = ContentUris.parseId(uri);
                where = "id = ?";
                whereArgs = new String[]{String.valueOf(_id)};
                cursor = db.query("cookies", projection, where, whereArgs, null, null, sortOrder);
                break;
            }

            // "device"
            case 200:
                cursor = db.query("device", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            // "device/#"
            case 201: {
                final long _id = ContentUris.parseId(uri);
                where = "id = ?";
                whereArgs = new String[]{String.valueOf(_id)};
                cursor = db.query("device", projection, where, whereArgs, null, null, sortOrder);
                break;
            }

            // "users"
            case 300: {
                cursor = db.query("users", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            }

            // "users/#"
            case 301: {
                final long _id = ContentUris.parseId(uri);
                where = "id = ?";
                whereArgs = new String[]{String.valueOf(_id)};
                cursor = db.query("users", projection, where, whereArgs, null, null, sortOrder);
                break;
            }

            default:
                // Any other path, including one under a different authority, throws instead of
                // returning null.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        final Context context = getContext();
        // Registers the cursor so that a notifyChange on this URI from insert, delete or update
        // tells its observers to requery.
        cursor.setNotificationUri(context.getContentResolver(), uri);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        final Context context = getContext();
        if (context != null) {
            // Content types come from the SyncContracts column classes: directory types for table
            // paths and item types for id paths.
            switch (uriMatcher.match(uri)) {

                case 100:
                    return CookieSyncColumns.CONTENT_TYPE_DIR;

                case 101:
                    return CookieSyncColumns.CONTENT_TYPE_ITEM;

                case 200:
                    return DeviceColumns.CONTENT_TYPE_DIR;

                case 201:
                    return DeviceColumns.CONTENT_TYPE_ITEM;

                case 300:
                    return UsersColumns.CONTENT_TYPE_DIR;

                case 301:
                    return UsersColumns.CONTENT_TYPE_ITEM;

                default:
                    throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        } else {
            // Without a Context the type cannot be resolved, and the call throws.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        Uri returnUri = null;
        switch (uriMatcher.match(uri)) {
            case 100:
                // SQLiteDatabase.insert returns -1 on failure, so a non-positive id throws instead
                // of returning a null URI. On success the row URI comes from the table's contract
                // class.
                long id_cookie_sync = db.insert("cookies", null, values);
                if (id_cookie_sync > 0) {
                    returnUri = CookieSyncColumns.uriWithId(id_cookie_sync);
                } else {
                    throw new UnsupportedOperationException("Unable to insert rows into: " + uri);
                }
                break;
            case 200:
                long id_device = db.insert("device", null, values);
                if (id_device > 0) {
                    returnUri = DeviceColumns.uriWithId(id_device);
                } else {
                    throw new UnsupportedOperationException("Unable to insert rows into: " + uri);
                }
                break;
            case 300:
                long id_users = db.insert("users", null, values);
                if (id_users > 0) {
                    returnUri = UsersColumns.uriWithId(id_users);
                } else {
                    throw new UnsupportedOperationException("Unable to insert rows into: " + uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers of the table path are told that a row was added.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int rows;
        switch (uriMatcher.match(uri)) {
            case 100:
                rows = db.delete("cookies", selection, selectionArgs);
                break;
            case 200:
                rows = db.delete("device", selection, selectionArgs);
                break;
            case 300:
                rows = db.delete("users", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Notifies when rows were removed. It also notifies when no selection was given, which
        // deletes every row even if the table was already empty.
        if (selection == null || rows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rows;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int rows;
        switch (uriMatcher.match(uri)) {
            case 100:
                rows = db.update("cookies", values, selection, selectionArgs);
                break;
            case 200:
                rows = db.update("device", values, selection, selectionArgs);
                break;
            case 300:
                rows = db.update("users", values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified only when at least one row changed.
        if (rows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }
}
