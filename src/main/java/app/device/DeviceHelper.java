/*
 * Keeps small typed values in one private preferences file and, on Android 10 and later, resolves
 * a shared device identifier through content providers. getDeviceId first reads this app's own
 * provider. If that has nothing, it asks the providers of the given packages and keeps the row
 * with the earliest create_at. Only if both fail does it mint a random UUID. A found or minted
 * value is written back through saveDevice, so later calls succeed at the first step. Older
 * releases skip the providers and derive an identifier from build properties instead. Provider
 * reads and writes swallow every exception and report failure as null or as a silent no-op.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.solvevia.kingidsdk.entities.Device;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Class for device utilities
 */
public class DeviceHelper {

    /**
     * Getting Android preferences
     */
    public static Object getPreference(Context context, String key, Object defaultValue) {
        // The type of defaultValue picks the typed getter, so a value must be read with a default
        // of the same type it was written with. A null default, or a default of any other type
        // such as Double, returns null without reading the file.
        SharedPreferences sharedPrefs = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE);
        if (defaultValue instanceof String) {
            return sharedPrefs.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sharedPrefs.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sharedPrefs.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sharedPrefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sharedPrefs.getLong(key, (Long) defaultValue);
        }
        return null;
    }

    /**
     * Setting Android preferences
     */
    public static void setPreference(Context context, String key, Object value) {
        // A null value returns before anything is written. An unsupported type still reaches
        // apply, but with an empty edit, so neither case changes the file. apply writes
        // asynchronously.
        SharedPreferences.Editor editor = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE).edit();
        if (value == null) {
            return;
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        }
        editor.apply();
    }

    /**
     * Clearing Android preferences
     */
    public static void clearPreferences(Context context) {
        // Removes every key in the same private file that getPreference and setPreference use.
        SharedPreferences.Editor editor = context.getSharedPreferences("e95373ce77f2c68769eb9d2d9a14d289", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Query map parameters from url
     */
    public static Map<String, String> parseQueryParams(URL url) {
        // LinkedHashMap keeps parameters in the order they appear in the query, and a repeated
        // name keeps its last value.
        Map<String, String> query_pairs = new LinkedHashMap();
        try {
            // A URL without a query makes getQuery return null, so the split throws and the map
            // comes back empty.
            String[] pairs = url.getQuery().split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                // A pair without '=' gives an idx of -1, so substring throws and parsing stops
                // with the pairs read before it. For example, "a=1&b&c=3" yields only a=1.
                query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
            }
        } catch (Exception ex) {
        }
        return query_pairs;
    }

    /**
     * Getting the app name
     */
    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringID = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text rather than as a resource, so
        // the literal is used.
        return stringID == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringID);
    }

    /**
     * Checking network connection
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reports a connection only when an active network exists and is connected; a network that
        // is still connecting counts as not connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(final ArrayList<String> packages, final Context context) {
        // Android 10 (Q) and later read the identifier through content providers, while earlier
        // releases compute it locally from build values.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Get from my app
            Uri uri = Uri.parse("content://" + context.getPackageName() + ".CookieSyncContentProvider/device");
            Device device = queryDevice(uri, context);
            if (device != null && !TextUtils.isEmpty(device.getValue())) {
                Logger.log("appdev01", "device from my app: " + device.getValue());
                return device.getValue();
            } else {
                // Get from other apps
                device = DeviceHelper.findDeviceAcrossApps(packages, context);
                // Among the other apps' identifiers the oldest wins. It is copied into this app's
                // provider so the next call finds it in the first lookup.
                if (device != null && !TextUtils.isEmpty(device.getValue())) {
                    saveDevice(device, context);
                    Logger.log("appdev01", "device from content provider: " + device.getValue());
                    return device.getValue();
                } else {
                    // Generate new device id
                    device = new Device();
                    // Reached only when neither this app nor any listed package has a value. The
                    // random UUID is saved so that it stays the same across calls.
                    device.setValue(UUID.randomUUID().toString());
                    device.setCreateAt(System.currentTimeMillis());
                    Logger.log("appdev01", "gen new device: " + device.getValue());
                    saveDevice(device, context);
                    return device.getValue();
                }
            }
        } else {
            return buildFallbackDeviceId();
        }
    }

    /**
     * Inserts only when this app's device table has no row, so an existing row is left alone and
     * the first saved identifier sticks. The create_at column is stamped with the current time,
     * not with the device's own createAt. Empty values and any provider error are ignored.
     */
    public static void saveDevice(final Device device, final Context context) {
        try {
            if (!TextUtils.isEmpty(device.getValue())) {
                Uri uri = Uri.parse("content://" + context.getPackageName() + ".CookieSyncContentProvider/device");
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    // The cursor is closed before the insert. A null cursor also leads to an
                    // insert.
                    if (cursor != null) cursor.close();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("value", device.getValue());
                    contentValues.put("create_at", System.currentTimeMillis());
                    context.getContentResolver().insert(uri, contentValues);
                    contentValues.clear();
                } else {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public static String buildFallbackDeviceId() {
        // Builds "35" followed by seven digits, each the length of a build string modulo 10. For
        // example, a BRAND of "google" (6 letters) contributes 6. Lollipop and later use the first
        // supported ABI instead of the older CPU_ABI field.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ? (Build.SUPPORTED_ABIS[0].length() % 10) : (Build.CPU_ABI.length() % 10)) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        try {
            // SERIAL is read by reflection. If that fails, the fixed text "serial" is hashed
            // instead, so the identifier then depends only on the build digits.
            String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            // The two hash codes become the high and low longs of the UUID, so the same build
            // values and serial always give the same identifier.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            String serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    // Find id created from other apps
    public static Device findDeviceAcrossApps(ArrayList<String> packages, final Context context) {
        // A null or empty package list returns null without querying anything.
        if (packages != null && packages.size() > 0) {
            return findOldestDevice(packages, context);
        } else {
            return null;
        }
    }

    public static Device findOldestDevice(final ArrayList<String> packages, final Context context) {
        ArrayList<Device> devices = queryDevicesFromApps(packages, context);
        if (devices != null && devices.size() > 0) {
            return pickOldestDevice(devices);
        } else {
            return null;
        }
    }

    /**
     * Ties keep the earlier entry, because only a strictly smaller createAt replaces the
     * candidate. A null or empty list returns null.
     */
    public static Device pickOldestDevice(final ArrayList<Device> devices) {
        if (devices != null && devices.size() > 0) {
            Device oldestDevice = devices.get(0);
            for (int i = 0; i < devices.size(); i++) {
                if (oldestDevice.getCreateAt() > devices.get(i).getCreateAt()) {
                    oldestDevice = devices.get(i);
                }
            }
            return oldestDevice;
        } else {
            return null;
        }
    }

    /**
     * Each package is queried at its own authority, the package name plus
     * ".CookieSyncContentProvider". A package is skipped when its provider is missing, refuses
     * access or has no value, so the returned list may be empty.
     */
    public static ArrayList<Device> queryDevicesFromApps(final ArrayList<String> packages, final Context context) {
        if (packages != null && packages.size() > 0) {
            ArrayList<Device> devices = new ArrayList<>();
            for (String pkg : packages) {
                Uri providerUri = Uri.parse("content://" + pkg + ".CookieSyncContentProvider/device");
                Device device = queryDevice(providerUri, context);
                if (device != null && !TextUtils.isEmpty(device.getValue())) {
                    devices.add(device);
                }
            }
            return devices;
        } else {
            return null;
        }
    }

    public static Device queryDevice(final Uri uri, final Context context) {
        try {
            // The sort text "id DESC LIMIT 1" relies on the provider passing sortOrder into the
            // SQL ORDER BY, as this package's provider does, so only the newest row by id is read.
            // Any exception, including an absent provider or denied access, yields null.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, "id DESC LIMIT 1");
            if (cursor == null) {
                return null;
            } else if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            Device device = new Device();
            device.setValue(cursor.getString(cursor.getColumnIndex("value")));
            device.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            cursor.close();
            return device;
        } catch (Exception ignored) {
        }
        return null;
    }
}
