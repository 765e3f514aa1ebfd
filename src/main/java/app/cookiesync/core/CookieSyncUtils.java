package app.cookiesync.core;

import android.content.Context;
import android.provider.Settings;

import com.solvevia.kingidsdk.KingIdController;

public class CookieSyncUtils {

    /**
     * The accounts address whose cookies hold the session, per mode.
     */
    public static String getUrlByMode(int mode) {
        return mode == KingIdController.MODE_DEV ? "https://accounts-dev.example" : "https://accounts.example";
    }

    /**
     * This device's own Android id.
     */
    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
