/*
 * Holds one shared controller, built by initialized, whose KingIdConfig carries the app context,
 * client id and secret, mode, callbacks and provider package list that every other method reads.
 * Login, Apple login and password change build a signed URL through KingIdAuthentication.login and
 * open KingIdAuthenActivity with it, reporting failures to the login callback. Token checks, user
 * info and logout work from the stored AccessToken, some on background threads. Cookie export,
 * import and sync move the WebView cookie for the current mode between apps: it is encrypted with
 * the device id, stored in cookie_sync content providers, and on import decrypted and written back
 * into CookieManager.
 */
package com.solvevia.kingidsdk;

import app.cookiesync.CookieCrypto;
import app.cookiesync.CookieSyncContract;
import app.cookiesync.core.CookieSyncUtils;
import app.device.DeviceHelper;
import app.cookiesync.Logger;
import app.cookiesync.RemoveAccountTask;
import app.cookiesync.SaveUserInfoTask;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solvevia.kingidsdk.entities.AccessToken;
import com.solvevia.kingidsdk.entities.CookieSync;
import com.solvevia.kingidsdk.entities.ResponseUserInfo;
import com.solvevia.kingidsdk.entities.TypeSyncAccountNative;
import com.solvevia.kingidsdk.entities.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most instance methods read config, and several also reach it through shared(), so initialized
 * must run before anything else; the fluent setters change config in place and return this so
 * calls can be chained.
 */
public class KingIdController {
    /**
     * Set once by initialized and returned by shared(); it is public, so other code can also
     * overwrite it directly.
     */
    public static KingIdController instance;
    private static final String TAG = KingIdController.class.getName();
    /**
     * Holds all of the controller's state; only setConfig can make it null, and the fluent setters
     * would then throw.
     */
    private KingIdConfig config;
    /**
     * MODE_DEV, MODE_PRO and MODE_US (0, 1, 2) are passed to CookieSyncUtils.getUrlByMode and
     * KingIdAuthentication calls; inside KingIdConfig, MODE_DEV selects the dev base URL and
     * MODE_US only changes getRedirectUri.
     */
    public static final int MODE_DEV = 0;
    public static final int MODE_PRO = 1;
    private static final String REDIRECT_URI_US = "https://us.auth.example";
    public static final String EN = "en";
    public static final String VI = "vi";
    public static final int MODE_US = 2;

    /**
     * Builds a config in MODE_DEV, which overrides KingIdConfig's MODE_PRO default, then encrypts
     * a fixed sample string with the client credentials and logs the Base64 text.
     */
    public KingIdController(Context context, String clientId, String clientSecret) {
        config = new KingIdConfig().setContext(context).setClientId(clientId)
                .setClientSecret(clientSecret);
        config.setMode(MODE_DEV);
        byte[] encrypted = KingIdAuthentication.encryptDataAES256(clientId, clientSecret, "Sample ADDDDD");
        Logger.log("sampleuser01", "ENC: " + new String(Base64.encode(encrypted, Base64.NO_WRAP)));

    }

    // Auth code returned by the device login lookup, used for quick login
    public static String authCode;
    /**
     * Result key and request code used with startActivityForResult in requestGrantPermission; the
     * caller's activity receives request code 200 in onActivityResult.
     */
    public static final String KEY_GRANT_PERMISSION_RESULT_GRANT = "result_grant";
    public static final int RESULT_GRANT_PERMISSION_OK = 200;

    /**
     * Rejects an empty client id or secret with a NullPointerException carrying a localized
     * message. The instance is created only on the first call, so later calls with other
     * credentials still return the first instance with its first credentials; for example, calling
     * with id "a" and then "b" leaves clientId "a".
     */
    public static KingIdController initialized(@NonNull Context context, @NonNull String clientId, @NonNull String clientSecret) {
        if (TextUtils.isEmpty(clientId))
            throw new NullPointerException(context.getString(R.string.str_error_clientid_empty));
        if (TextUtils.isEmpty(clientSecret))
            throw new NullPointerException(context.getString(R.string.str_error_clientsecret_empty));
        // Runs on every call; repeated loads of an already loaded library are ignored by
        // System.loadLibrary.
        System.loadLibrary("kingid_authen");
        if (instance == null) instance = new KingIdController(context, clientId, clientSecret);
        // Only reached if setConfig(null) was called earlier; the config is then rebuilt from the
        // current arguments, again in MODE_DEV.
        if (instance.getConfig() == null) {
            instance.config = new KingIdConfig().setContext(context).setClientId(clientId)
                    .setClientSecret(clientSecret);
            instance.config.setMode(MODE_DEV);
        }
        return instance;
    }

    /**
     * Returns null until initialized has run.
     */
    public static KingIdController shared() {
        return instance;
    }

    /**
     * Purely local: true only when a stored token exists and its string is non-empty; it does not
     * contact the server.
     */
    public boolean checkTokenOnLocal() {
        boolean result = false;
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if (accessToken != null) {
            if (!TextUtils.isEmpty(accessToken.getAccessToken())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Without a local token it fails with 404 at once; otherwise getUserInfo performs the server
     * check, so the callback then runs on a background thread.
     */
    public void checkTokenOnServer(final OnKingIdResponse<UserInfo> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if (accessToken == null || TextUtils.isEmpty(accessToken.getAccessToken())) {
            if (callback != null) {
                callback.onFailed(new KingIdException(404, getContext().getString(R.string.str_user_not_logged_in)));
            }
            return;
        }
        getUserInfo(callback);
    }

    /**
     * Sends the WebView cookie for the current mode's URL plus the device id, as AES-encrypted
     * Base64 JSON, to KingIdAuthentication.loginByCookie on the calling thread; the response is
     * only logged.
     */
    public void loginCookie() {
        KingIdConfig config = null;
        if (KingIdController.shared() != null) config = KingIdController.shared().getConfig();
        if (config == null) {
            Log.d(KingIdController.TAG, "Instance of kingidcontroller is null.");
            return;
        }
        String link = CookieSyncUtils.getUrlByMode(KingIdController.shared().getConfig().getMode());
        String uuid = DeviceHelper.getDeviceId(KingIdController.shared().getConfig().getPackageProviders(),
                KingIdController.shared().getConfig().getContext());

        JSONObject object = new JSONObject();
        String data="";
        try {
            object.put("cookie", CookieManager.getInstance().getCookie(link));
            object.put("device", uuid);
            byte[] encrypted = KingIdAuthentication.encryptDataAES256(KingIdController.shared().getConfig().getClientId(),
                    KingIdController.shared().getConfig().getClientSecret(), object.toString());
            data=new String(Base64.encode(encrypted,Base64.NO_WRAP));


        } catch (Exception e) {
            // If building or encrypting the payload fails, the request still goes out with empty
            // data.
            data = "";
        }

        String dataResponse = KingIdAuthentication.loginByCookie(
                KingIdController.shared().getConfig().getClientId(), KingIdController.shared().getConfig().getClientSecret(),
                KingIdController.shared().getContext().getPackageName(),
                data, KingIdController.shared().getConfig().getMode());
        Logger.log(TAG, "data: " + dataResponse);
    }

    /**
     * Same flow as login, but ACTION_TYPE 5 and a final true flag to KingIdAuthentication.login
     * mark the Apple variant.
     */
    public void loginWithApple() {
        KingIdConfig config = null;
        if (KingIdController.shared() != null) config = KingIdController.shared().getConfig();
        if (config == null) {
            Log.d(KingIdController.TAG, "Instance of kingidcontroller is null.");
            return;
        }
        // Offline returns early with 503 on the login callback, before any intent or URL is built.
        if (!DeviceHelper.isNetworkConnected(getContext())) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.getLoginCallback().onFailed(exception);
            }
            return;
        }

        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            intent.putExtra("ENABLE_LOGIN_APPLE", config.isEnableLoginApple());
            intent.putExtra("ACTION_TYPE", 5);
            // The device info JSON is URL-encoded as a whole before going into the login URL.
            String deviceInfo = buildDeviceInfo();
            String secret = config.getClientSecret();
            String packageName = getContext().getPackageName();
            String versionApp = "1.1.6.9";
            String time = String.valueOf(System.currentTimeMillis());
            String sign = md5(packageName + "_" + time + "_" + versionApp + "_" + secret);
            String url = KingIdAuthentication.login(config.getClientId(), config.isDisableAuthViaPhone(), CookieSyncUtils.getDeviceIdentifier(getContext()),
                    config.getMode(), KingIdController.shared().getConfig().getLanguage(), URLEncoder.encode(deviceInfo, "UTF-8"), versionApp, time,
                    secret, packageName, sign, getAppVersionCode(), getOsVersion(), true);
            intent.putExtra("URI", url);

            intent.putExtra("PACKAGES", config.getPackageProviders());
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(400, getContext().getString(R.string.str_network_err));
                config.getLoginCallback().onFailed(exception);
            }
        }
    }

    /**
     * Returns "" when the BLUETOOTH permission is missing or when reading the adapter throws, for
     * example when getDefaultAdapter returns null on a device without Bluetooth.
     */
    public static String getBluetoothName(Context context) {
        if (!hasBluetoothPermission(context)) return "";
        try {
            return BluetoothAdapter.getDefaultAdapter().getName();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean hasBluetoothPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * ADD saves the token through SaveUserInfoTask and REMOVE removes it through
     * RemoveAccountTask; other values do nothing, and a null type throws NullPointerException from
     * the switch.
     */
    public void syncAccountTokenNative(String token, TypeSyncAccountNative typeSyncAccountNative) {
        switch (typeSyncAccountNative) {
            case ADD:
                addAccountNative(token);
                break;
            case REMOVE:
                removeAccountNative(token);
                break;
        }

    }

    private void removeAccountNative(String token) {
        new RemoveAccountTask().execute(token);
    }

    private void addAccountNative(String token) {
        new SaveUserInfoTask().execute(token);
    }

    /**
     * Checks the shared config and the network, then opens KingIdAuthenActivity with ACTION_TYPE 1
     * and a signed login URL built exactly as in loginWithApple but with the final flag false.
     */
    public void login() {
        KingIdConfig config = null;
        if (KingIdController.shared() != null) config = KingIdController.shared().getConfig();
        if (config == null) {
            Log.d(KingIdController.TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if (!DeviceHelper.isNetworkConnected(getContext())) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.getLoginCallback().onFailed(exception);
            }
            return;
        }
        try {
            Logger.log("=== ", "DEBUG MODE : " + config.getMode());
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            intent.putExtra("ACTION_TYPE", 1);
            intent.putExtra("ENABLE_LOGIN_APPLE", config.isEnableLoginApple());
            String deviceInfo = buildDeviceInfo();
            String secret = config.getClientSecret();
            String packageName = getContext().getPackageName();
            String versionApp = "1.1.6.9";
            String time = String.valueOf(System.currentTimeMillis());
            String sign = md5(packageName + "_" + time + "_" + versionApp + "_" + secret);
            String url = KingIdAuthentication.login(config.getClientId(), config.isDisableAuthViaPhone(), CookieSyncUtils.getDeviceIdentifier(getContext()),
                    config.getMode(), KingIdController.shared().getConfig().getLanguage(), URLEncoder.encode(deviceInfo, "UTF-8"), versionApp, time,
                    secret, packageName, sign, getAppVersionCode(), getOsVersion(), false);
            intent.putExtra("URI", url);

            intent.putExtra("PACKAGES", config.getPackageProviders());
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(400, getContext().getString(R.string.str_network_err));
                config.getLoginCallback().onFailed(exception);
            }
        }
    }

    /**
     * Opens the same login URL with ACTION_TYPE 2; unlike login it passes no ENABLE_LOGIN_APPLE or
     * PACKAGES extras, and its failures still go to the login callback.
     */
    public void changePassword() {
        KingIdConfig config = null;
        if (KingIdController.shared() != null) config = KingIdController.shared().getConfig();
        if (config == null) {
            Log.d(KingIdController.TAG, "Instance of kingidcontroller is null.");
            return;
        }
        if (!DeviceHelper.isNetworkConnected(getContext())) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.getLoginCallback().onFailed(exception);
            }
            return;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdAuthenActivity.class);
            intent.putExtra("ACTION_TYPE", 2);
            String deviceInfo = buildDeviceInfo();
            String secret = config.getClientSecret();
            String packageName = getContext().getPackageName();
            String versionApp = "1.1.6.9";
            String time = String.valueOf(System.currentTimeMillis());
            String sign = md5(packageName + "_" + time + "_" + versionApp + "_" + secret);
            String url = KingIdAuthentication.login(config.getClientId(), config.isDisableAuthViaPhone(), CookieSyncUtils.getDeviceIdentifier(getContext()),
                    config.getMode(), KingIdController.shared().getConfig().getLanguage(), URLEncoder.encode(deviceInfo, "UTF-8"), versionApp, time,
                    secret, packageName, sign, getAppVersionCode(), getOsVersion(), false);
            intent.putExtra("URI", url);
            config.getContext().startActivity(intent);
        } catch (Exception e) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(400, getContext().getString(R.string.str_network_err));
                config.getLoginCallback().onFailed(exception);
            }
        }
    }

    private String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the integer versionCode of the host app through shared(), so it needs an initialized
     * instance; returns "Unknown" without a context or when the package lookup fails.
     */
    private String getAppVersionCode() {
        String versionCodeValue = "Unknown";
        Context context = KingIdController.shared().getContext();
        if (context != null) {
            try {
                versionCodeValue = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return versionCodeValue;
    }

    /**
     * Builds the JSON sent in login URLs: device_id, device_model, os_platform and version_app.
     */
    private String buildDeviceInfo() {
        JSONObject object = new JSONObject();
        String uuid = DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext());
        String name = getBluetoothName(getContext());
        try {
            try {
                // The name is URL-encoded here and the whole JSON is encoded again by the callers,
                // so a name "My Phone" becomes "My+Phone" in the JSON and "My%2BPhone" in the URL.
                name = URLEncoder.encode(name, "UTF-8");
            } catch (Exception e) {
                name = "Unknown";
            }
            object.put("device_id", uuid);
            // An empty name, as returned when the Bluetooth permission is missing, falls back to
            // Build.MODEL; the "Unknown" fallback is non-empty and is used as is.
            object.put("device_model", TextUtils.isEmpty(name) ? Build.MODEL : name);
            object.put("os_platform", "android");
            object.put("version_app", getVersionApp());

        } catch (Exception e) {
        }
        return object.toString();
    }

    /**
     * When online, signs md5 of device id, client id and a fixed suffix, calls getDeviceLogin on
     * the calling thread and expects a JSON object with "code" and a "data" array. Empty or
     * unparsable responses give an empty array. If "code" is missing, getString throws before
     * assignment so authCode keeps its old value; if only "data" is missing, authCode is updated
     * but an empty array is returned.
     */
    public JSONArray getArrayAccount() {
        String arrayAccoutStr;

        if (DeviceHelper.isNetworkConnected(getContext())) {
            String deviceID = DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext());
            String clientID = config.getClientId();
            String signature = md5(deviceID + clientID + "@@124%%");


            arrayAccoutStr = KingIdAuthentication.getDeviceLogin(deviceID, clientID, signature);
            if (TextUtils.isEmpty(arrayAccoutStr)) {
                return new JSONArray();
            } else {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(arrayAccoutStr);
                    authCode = jsonObject.getString("code");
                    return jsonObject.getJSONArray("data");
                } catch (JSONException e) {
                    return new JSONArray();
                }
            }
        } else {

            // Offline reports 503 through the login callback and falls through to return an empty
            // array.
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(503, getContext().getString(R.string.str_network_unavaiable));
                config.getLoginCallback().onFailed(exception);
            }
        }
        return new JSONArray();
    }

    /**
     * Returns the host app's versionName, or "" if the package is not found; a null versionName
     * makes buildDeviceInfo omit version_app, since JSONObject.put drops null values.
     */
    public String getVersionApp() {
        String version = "";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }

    /**
     * Produces 32 lowercase hex characters, two per digest byte, with %02x formatting negative
     * bytes as their unsigned value; for example md5("") is d41d8cd98f00b204e9800998ecf8427e. The
     * input is encoded with the platform default charset, and "" is returned if MD5 is
     * unavailable.
     */
    public String md5(String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", aMessageDigest));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Calls the server logout on the calling thread first and ignores its result, then clears
     * WebView cookies, the stored token and preferences.
     */
    public void logout() {
        KingIdAuthentication.logout(config.getMode());
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        DeviceHelper.clearPreferences(getContext());
    }

    /**
     * API 22 and later remove cookies asynchronously and flush to storage; older versions do the
     * same through a CookieSyncManager started and synced around the removal.
     */
    private void clearCookies(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Local cookies, token and preferences are cleared synchronously before the server call, so
     * the user is logged out locally whatever the server returns. Any non-empty server result
     * counts as success, and the callback runs on the new background thread.
     */
    public void logoutAsync(final OnKingIdResponse<String> callback) {
        clearCookies(getContext());
        AccessToken.setAccessToken(config.getContext(), null);
        DeviceHelper.clearPreferences(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = KingIdAuthentication.logout(config.getMode());
                if (!TextUtils.isEmpty(result)) {
                    if (callback != null) callback.onSuccess("Logout successfully.");
                } else {
                    if (callback != null) {
                        KingIdException exception = new KingIdException(404, getContext().getString(R.string.str_userlogout_failed));
                        callback.onFailed(exception);
                    }
                }
            }
        }).start();
    }

    /**
     * Encrypts the current mode's WebView cookie with the device id through
     * CookieCrypto.exportCookie and hands it to the export callback inside a CookieSync. An empty
     * cookie or any failure is reported as 104; setOnExportCookie must have been called
     * beforehand.
     */
    public void exportCookie() {
        try {
            String link = CookieSyncUtils.getUrlByMode(config.getMode());
            String cookie = CookieManager.getInstance().getCookie(link);
            if (TextUtils.isEmpty(cookie)) {
                KingIdException exception = new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie_empty));
                config.exportCookieCallback.onFailed(exception);
                return;
            }
            String secureCookie = CookieCrypto.exportCookie(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), cookie);

            CookieSync sync = new CookieSync(secureCookie);
            config.exportCookieCallback.onSuccess(sync);
        } catch (UnsupportedEncodingException e) {
            KingIdException exception = new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie));
            config.exportCookieCallback.onFailed(exception);
        } catch (Exception e) {
            KingIdException exception = new KingIdException(104, config.getContext().getString(R.string.str_err_export_cookie));
            config.exportCookieCallback.onFailed(exception);
        }
    }

    /**
     * Asks the first provider package's KingIdGrantPassiveActivity for read access to the device
     * content URI, passing package, client id and secret. mContext is cast to AppCompatActivity to
     * start it for a result; if that activity does not exist, the cookie sync goes ahead with
     * whatever rows are already readable.
     */
    public void requestGrantPermission(Context mContext) {
        try {
            Intent intent = new Intent();
            intent.setData(CookieSyncContract.DeviceColumns.CONTENT_URI);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("package", mContext.getPackageName());
            intent.putExtra("clientId", config.getClientId());
            intent.putExtra("secret", config.getClientSecret());
            intent.setClassName(config.getPackageProviders().get(0),
                    "com.solvevia.kingidsdk.KingIdGrantPassiveActivity");
            ((AppCompatActivity) mContext).startActivityForResult(intent, RESULT_GRANT_PERMISSION_OK);
        } catch (ActivityNotFoundException e) {
            applyLatestCookie();
        }
    }

    /**
     * Picks the newest cookie_sync row across this app and the provider apps, stores it in this
     * app's own table, then decrypts it with the device id and writes it into CookieManager for
     * the current mode. Each outcome is reported once through the sync cookie callback, with 106
     * on failure.
     */
    private void applyLatestCookie() {
        try {
            CookieSync result = new CookieSync();
            ArrayList<CookieSync> sync = getCookieSyncList();
            // With no rows, result stays a fresh CookieSync and the emptiness check below decides;
            // the >= comparison makes the last of equal timestamps win, so createAt values 5, 9, 9
            // select index 2.
            if (sync.size() > 0) {
                result = sync.get(0);
                for (int i = 0; i < sync.size(); i++) {
                    if (sync.get(i).getCreateAt() >= result.getCreateAt()) {
                        result = sync.get(i);
                    }
                }
            }

            if (TextUtils.isEmpty(result.getCookie())) {
                config.getSyncCookieCallback().onFailed(new KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
                return;
            }


            // The still-encrypted value is stored, updating existing rows or inserting the first
            // one.
            if (!hasCookieSync()) {
                insertCookieSync(result.getCookie());
            } else {
                updateCookieSync(result.getCookie());
            }


            CookieManager cookieManager = CookieManager.getInstance();
            String link = CookieSyncUtils.getUrlByMode(config.getMode());
            String cookie = CookieCrypto.importCookie(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()),
                    result.getCookie());

            if (!TextUtils.isEmpty(cookie)) {
                // The five session cookies are blanked first so stale values are not kept when the
                // imported cookie lacks them.
                clearSessionCookies();
                // Each ";" segment is set separately and keeps any leading space, so "a=1; b=2"
                // sets "a=1" and " b=2".
                String[] splitCookie = cookie.split(";");
                for (String s : splitCookie) {
                    cookieManager.setCookie(link, s);
                }

                config.getSyncCookieCallback().onSuccess(true);
            } else {
                config.getSyncCookieCallback().onFailed(new
                        KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
            }
        } catch (Exception e) {
            config.getSyncCookieCallback().onFailed(new
                    KingIdException(106, config.getContext().getString(R.string.str_sync_cookie_err_invalid)));
        }
    }

    /**
     * Overwrites the DI, sessionId, VID_CHOOSER, VID_AS and cb cookies with empty values on the
     * current mode's URL.
     */
    private void clearSessionCookies() {
        String link = CookieSyncUtils.getUrlByMode(config.getMode());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(link, "DI=");
        cookieManager.setCookie(link, "sessionId=");
        cookieManager.setCookie(link, "VID_CHOOSER=");
        cookieManager.setCookie(link, "VID_AS=");
        cookieManager.setCookie(link, "cb=");
    }

    /**
     * Requires the sync callback and provider list. The query only probes read access to the first
     * provider's device table: a returned cursor starts applyLatestCookie, a SecurityException
     * starts the permission request, and a null cursor ends silently without a callback.
     */
    public void syncCookie() {
        if (config.getSyncCookieCallback() == null) {
            Log.d(TAG, "OnKingIdSyncCookieCallback of KingIDController is null.");
            return;
        }
        if (config.getPackageProviders() == null) {
            Log.d(TAG, "List package content provider of KingIDController is null.");
            return;
        }
        try {
            ContentResolver contentResolver = config.getContext().getContentResolver();
            Uri uri = Uri.parse("content://" + config.getPackageProviders().get(0) + ".CookieSyncContentProvider/" +
                    "device");
            Cursor cursor = contentResolver.query(uri, null, null, null, "id DESC LIMIT 1");
            if (cursor != null) {
                applyLatestCookie();
                cursor.close();
            }

        } catch (SecurityException e) {
            requestGrantPermission(config.getContext());
        }
    }

    /**
     * Decrypts the given cookie with the device id and accepts it only if the plain text contains
     * that device id. Otherwise it fails with 103 when no sessionId is present and 104 when one
     * is; null input or an empty cookie fails with 105, and any exception, including a null
     * decryption result, with 104.
     */
    public void importCookie(CookieSync sync) {
        if (sync != null) {
            try {
                CookieManager cookieManager = CookieManager.getInstance();
                String link = CookieSyncUtils.getUrlByMode(config.getMode());
                if (TextUtils.isEmpty(sync.getCookie())) {
                    config.importCookieCallback.onFailed(new KingIdException(105, config.getContext().getString(R.string.str_err_cookie_is_empty)));
                    return;
                }
                String cookieImported = CookieCrypto.importCookie(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), sync.getCookie());
                if (cookieImported.contains(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()))) {
                    String[] splitCookie = cookieImported.split(";");
                    clearSessionCookies();
                    for (String s : splitCookie) {
                        cookieManager.setCookie(link, s);
                    }
                    config.importCookieCallback.onSuccess(true);
                } else if (!cookieImported.contains("sessionId")) {
                    config.importCookieCallback.onFailed(new KingIdException(103, config.getContext().getString(R.string.str_cookie_not_session)));
                } else {
                    config.importCookieCallback.onFailed(new KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
                }
            } catch (Exception e) {
                config.importCookieCallback.onFailed(new KingIdException(104, config.getContext().getString(R.string.str_import_err_cookie_invalied)));
            }
        } else {
            config.importCookieCallback.onFailed(new KingIdException(105, config.getContext().getString(R.string.str_err_import_cookie_null)));
        }
    }

    /**
     * The account wins over the phone; with both empty an empty login string is sent. authCode
     * must first be set by getArrayAccount; without it the login callback gets error 300 and no
     * activity opens.
     */
    public void quickLogin(final String account, String phone) {
        String strLogin = "";
        if (!TextUtils.isEmpty(account)){
            strLogin = account;
        }else if(!TextUtils.isEmpty(phone)){
            strLogin = phone;
        }
        try {
            Intent intent = new Intent(config.getContext(), KingIdQuickLoginActivity.class);
            if (!TextUtils.isEmpty(authCode)) {
                String url = KingIdAuthentication.quickLogin(DeviceHelper.getDeviceId(config.getPackageProviders(), config.getContext()), getConfig().getClientId(), strLogin, authCode, String.valueOf(System.currentTimeMillis()), config.getMode());
                Logger.log(TAG, url);
                intent.putExtra("URI", url);
                config.getContext().startActivity(intent);
            } else {
                config.getLoginCallback().onFailed(new KingIdException(300, "Dose not has code !"));
            }

        } catch (Exception e) {
            if (config.getLoginCallback() != null) {
                KingIdException exception = new KingIdException(400, getContext().getString(R.string.str_network_err));
                config.getLoginCallback().onFailed(exception);
            }
        }

    }

    /**
     * Updates every row of this app's own cookie_sync table, since no selection is given, with the
     * new value and the current time; failures are ignored.
     */
    private void updateCookieSync(String cookie) {
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues values = new ContentValues();
                values.put("value", cookie);
                values.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().update(
                        Uri.parse("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"),
                        values, null, null);
                values.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a row with the value and current time to this app's own cookie_sync table; an empty
     * cookie or any failure inserts nothing.
     */
    private void insertCookieSync(String cookie) {
        try {
            if (!TextUtils.isEmpty(cookie)) {
                ContentValues values = new ContentValues();
                values.put("value", cookie);
                values.put("create_at", System.currentTimeMillis());
                config.getContext().getContentResolver().insert(
                        Uri.parse("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync"),
                        values);
                values.clear();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when this app's own cookie_sync table yields a row.
     */
    private boolean hasCookieSync() {
        CookieSync current = queryCookieSync("content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync");
        return current != null;
    }

    /**
     * Collects this app's newest row first, then the newest row from each provider package; a
     * package listed in both places contributes two equal rows, which does not change the maximum
     * chosen by applyLatestCookie.
     */
    private ArrayList<CookieSync> getCookieSyncList() {
        ArrayList<CookieSync> sync = new ArrayList<>();
        String uri = "content://" + config.getContext().getPackageName() + ".CookieSyncContentProvider/" + "cookie_sync";
        CookieSync current = queryCookieSync(uri);
        if (current != null) {
            sync.add(current);
        }
        if (config.getPackageProviders() != null) {
            for (String packageName : config.getPackageProviders()) {
                uri = "content://" + packageName + ".CookieSyncContentProvider/" + "cookie_sync";
                current = queryCookieSync(uri);
                if (current != null) {
                    sync.add(current);
                }
            }
        }
        return sync;
    }

    /**
     * Asks the provider for the newest row by passing "id DESC LIMIT 1" as the sort order, and
     * reads its value and create_at columns. No cursor, no row or any exception, such as a missing
     * column, yields null.
     */
    private CookieSync queryCookieSync(String uri) {
        try {
            Cursor cursor = config.getContext().getContentResolver().query(
                    Uri.parse(uri),
                    null,
                    null,
                    null,
                    "id DESC LIMIT 1"
            );
            if (cursor == null) return null;
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            CookieSync response = new CookieSync();
            response.setCookie(cursor.getString(cursor.getColumnIndex("value")));
            response.setCreateAt(cursor.getLong(cursor.getColumnIndex("create_at")));
            cursor.close();
            return response;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Fails with 500 when no token is stored; otherwise fetches and parses user info on a new
     * thread, so every callback after the early return runs off the calling thread.
     */
    public void getUserInfo(final OnKingIdResponse<UserInfo> callback) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        if (accessToken == null || TextUtils.isEmpty(accessToken.getAccessToken())) {
            if (callback != null) {
                callback.onFailed(new KingIdException(500, getContext().getString(R.string.str_token_invalid)));
            }
            return;
        }
        final String token = accessToken.getAccessToken();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = KingIdAuthentication.getUserInfo(token, config.getMode());
                ResponseUserInfo result = ResponseUserInfo.convertToObj(response);

                if (result != null) {
                    if (result.getSignal() == 1) {
                        if (callback != null) {
                            callback.onSuccess(result.getUserInfo());
                        }
                    } else {
                        // Starts from a 404 code and the localized failure text, then takes the
                        // server's message and code when reading them does not throw.
                        if (callback != null) {
                            String message = config.getContext().getString(R.string.str_getuserinfo_failed);
                            int errorCode = 404;
                            try {
                                message = result.getMessage();
                                errorCode = result.getErrorCode();
                            } catch (Exception e) {
                            }
                            KingIdException exception = new KingIdException(errorCode, message);
                            callback.onFailed(exception);
                        }
                    }
                } else {
                    if (callback != null) {
                        KingIdException exception = new KingIdException(404, getContext().getString(R.string.str_getuserinfo_failed));
                        callback.onFailed(exception);
                    }
                }
            }
        }).start();

    }

    /**
     * Blocking variant for use off the main thread. Without a token it returns an empty
     * ResponseUserInfo; a response with signal other than 1 is returned as parsed, and an
     * unparsable response becomes signal 0 with the raw response text as its message.
     */
    public ResponseUserInfo getUserInfo() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken(config.getContext());
        ResponseUserInfo result = new ResponseUserInfo();
        if (accessToken != null && !TextUtils.isEmpty(accessToken.getAccessToken())) {
            String response = KingIdAuthentication.getUserInfo(accessToken.getAccessToken(), config.getMode());
            result = ResponseUserInfo.convertToObj(response);
            if (result != null) {
                if (result.getSignal() != 1) {
                    return result;
                }
                // These lines write back values the object already holds.
                result.setSignal(1);
                result.setMessage(result.getMessage());
                result.setUserInfo(result.getUserInfo());
            } else {
                ResponseUserInfo error = new ResponseUserInfo();
                error.setSignal(0);
                error.setMessage(response);
                error.setUserInfo(null);
                result = error;
            }
        }
        return result;
    }

    public KingIdConfig getConfig() {
        return config;
    }

    /**
     * Replaces all state at once; callbacks and options set earlier on the old config are not
     * carried over.
     */
    public void setConfig(KingIdConfig config) {
        this.config = config;
    }

    public KingIdController setOnKingIdLoginCallback(OnKingIdLoginCallback callback) {
        config.setLoginCallback(callback);
        return this;
    }

    public KingIdController setOnLoginAppleCallback(OnLoginAppleCallBack callBack) {
        config.setLoginAppleCallback(callBack);
        return this;
    }

    public KingIdController setOnKingIdSyncCookieCallback(OnKingIdSyncCookieCallback callback) {
        config.setSyncCookieCallback(callback);
        return this;
    }

    public KingIdController setOnExportCookie(OnKingIdExportCookie callback) {
        config.setExportCookieCallback(callback);
        return this;
    }

    public KingIdController setListPackageProvider(ArrayList<String> packageProviders) {
        config.setPackageProviders(packageProviders);
        return this;
    }

    public KingIdController setListPackageAcceptShareAccount(ArrayList<String> packageAcceptShareProviders) {
        config.setAcceptShareAccount(packageAcceptShareProviders);
        return this;
    }

    public KingIdController setOnImportCookie(OnKingIdImportCookie callback) {
        config.setImportCookieCallback(callback);
        return this;
    }

    /**
     * Same effect as setOnLoginAppleCallback.
     */
    public KingIdController setLoginAppleCallBack(OnLoginAppleCallBack callBack){
        config.setLoginAppleCallback(callBack);
        return this;
    }
    /**
     * Null-safe, unlike most methods here, which use config directly.
     */
    public Context getContext() {
        return config == null ? null : config.getContext();
    }

    /**
     * Stores the language passed into login URLs, then applies the locale to the context's
     * resources: on API 24 and later through createConfigurationContext, below that by updating
     * the resources in place.
     */
    public KingIdController setLanguageDisplay(String language) {
        config.setLanguage(language);

        Locale locale = new Locale(language);
        Resources resources = getContext().getResources();
        // From here on, config names this Configuration and shadows the field.
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getContext().createConfigurationContext(config);
        } else {
            resources.updateConfiguration(config, dm);
        }
        return this;
    }

    public KingIdController setDisableAuthViaPhone(boolean disable) {
        config.setDisableAuthViaPhone(disable);
        return this;
    }

    /**
     * Returns the raw mode value, for example 0 for MODE_DEV.
     */
    public int isDebug() {
        return config.getMode();
    }

    /**
     * Accepts any int; KingIdConfig.getBaseUrl treats every value other than MODE_DEV as the API
     * host.
     */
    public KingIdController setDebug(int debug) {
        config.setMode(debug);
        return this;
    }

    /**
     * False when there is no config.
     */
    public boolean isDisableExitLogin() {
        return config != null && config.isDisableExitLogin();
    }

    public boolean isEnableShowButtonBackApple(){
        return config != null && config.isEnableShowButtonBackAple();
    }

    /**
     * Setter overload of the getter with the same name.
     */
    public KingIdController isEnableShowButtonBackApple(boolean isShow){
        config.setEnableShowButtonBackApple(isShow);
        return this;
    }

    public KingIdController setDisableExitLogin(boolean disableExitLogin) {
        config.setDisableExitLogin(disableExitLogin);
        return this;
    }

    public KingIdController isEnableLoginApple(boolean enableLoginApple){
        config.setEnableLoginApple(enableLoginApple);
        return this;
    }

    /**
     * Returns 0 without a config; a fresh config reports SCREEN_ORIENTATION_FULL_SENSOR.
     */
    public int orientation() {
        return config == null ? 0 : config.getOrientation();
    }

    public KingIdController setOrientation(int orientation) {
        config.setOrientation(orientation);
        return this;
    }

    /**
     * Mutable settings shared by all controller methods; most setters return this for chaining,
     * while setDisableExitLogin, setOrientation and setMode return nothing.
     */
    public static class KingIdConfig {
        private Context context;
        private String clientId;
        private String clientSecret;
        private ArrayList<String> packageProviders;
        private OnKingIdLoginCallback loginCallback;
        private OnKingIdSyncCookieCallback syncCookieCallback;
        private OnKingIdExportCookie exportCookieCallback;
        private OnKingIdImportCookie importCookieCallback;
        private OnLoginAppleCallBack loginAppleCallback;
        private OnKingIdLogOutCallback logOutCallback;
        private OnKingIdSetCookieNativeCallback callback;
        private String language;
        private boolean disableAuthViaPhone;
        /**
         * Controller creation sets MODE_DEV, so this default only holds for configs built
         * elsewhere.
         */
        private int mode = MODE_PRO;
        private boolean disableExitLogin;
        private int orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        /**
         * Recomputed from mode on every getBaseUrl call, so it never goes stale after setMode.
         */
        private String baseUrl;
        private boolean enableLoginApple = false;
        private boolean enableShowButtonBackApple = false;

        public String getClientId() {
            return clientId;
        }

        public KingIdConfig setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public KingIdConfig setPackageProviders(ArrayList<String> packageProviders) {
            this.packageProviders = packageProviders;
            return this;
        }

        public KingIdConfig setAcceptShareAccount(ArrayList<String> packageAcceptShareAccount) {
            return this;
        }

        public ArrayList<String> getPackageProviders() {
            return packageProviders;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public KingIdConfig setClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }

        /**
         * MODE_DEV maps to the dev host; MODE_PRO, MODE_US and any other value map to the API
         * host.
         */
        public String getBaseUrl() {
            if (mode == MODE_DEV) {
                baseUrl = "https://dev.auth.example";
            } else {
                baseUrl = "https://api.auth.example";
            }
            return baseUrl;
        }

        /**
         * MODE_US returns the fixed US redirect; every other mode appends /sdk/callback to the
         * base URL, so MODE_DEV yields the dev host plus that path.
         */
        public String getRedirectUri() {
            return mode == MODE_US ? REDIRECT_URI_US : getBaseUrl() + "/sdk/callback";
        }

        public Context getContext() {
            return context;
        }

        public KingIdConfig setContext(Context context) {
            this.context = context;
            return this;
        }

        public OnKingIdLoginCallback getLoginCallback() {
            return loginCallback;
        }

        public KingIdConfig setLoginCallback(OnKingIdLoginCallback loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }

        public String getLanguage() {
            return language;
        }

        public OnKingIdSyncCookieCallback getSyncCookieCallback() {
            return syncCookieCallback;
        }

        public KingIdConfig setSyncCookieCallback(OnKingIdSyncCookieCallback syncCookieCallback) {
            this.syncCookieCallback = syncCookieCallback;
            return this;
        }

        public KingIdConfig setExportCookieCallback(OnKingIdExportCookie exportCookieCallback) {
            this.exportCookieCallback = exportCookieCallback;
            return this;
        }

        public KingIdConfig setImportCookieCallback(OnKingIdImportCookie importCookieCallback) {
            this.importCookieCallback = importCookieCallback;
            return this;
        }

        public KingIdConfig setLoginAppleCallback(OnLoginAppleCallBack callBack){
            this.loginAppleCallback = callBack;
            return this;
        }

        public KingIdConfig setLanguage(String language) {
            this.language = language;
            return this;
        }

        public boolean isDisableAuthViaPhone() {
            return disableAuthViaPhone;
        }

        public KingIdConfig setDisableAuthViaPhone(boolean disableAuthViaPhone) {
            this.disableAuthViaPhone = disableAuthViaPhone;
            return this;
        }

        public int getMode() {
            return mode;
        }

        public boolean isDisableExitLogin() {
            return disableExitLogin;
        }

        public void setDisableExitLogin(boolean disableExitLogin) {
            this.disableExitLogin = disableExitLogin;
        }

        public KingIdConfig setEnableLoginApple(boolean enableLoginApple){
            this.enableLoginApple = enableLoginApple;
            return this;
        }

        public KingIdConfig setEnableShowButtonBackApple(boolean enableShowButtonBackApple){
            this.enableShowButtonBackApple = enableShowButtonBackApple;
            return this;
        }

        public OnLoginAppleCallBack getLoginAppleCallback(){
            return loginAppleCallback;
        }

        public OnKingIdLogOutCallback getLogOutCallback() {
            return logOutCallback;
        }

        public KingIdConfig setLogOutCallback(OnKingIdLogOutCallback logOutCallback) {
            this.logOutCallback = logOutCallback;
            return this;
        }

        public OnKingIdSetCookieNativeCallback getCallback() {
            return callback;
        }

        public KingIdConfig setCallback(OnKingIdSetCookieNativeCallback callback) {
            this.callback = callback;
            return this;
        }
        public int getOrientation() {
            return orientation;
        }

        public void setOrientation(int orientation) {
            this.orientation = orientation;
        }
        public boolean isEnableLoginApple(){
            return enableLoginApple;
        }

        public boolean isEnableShowButtonBackAple(){
            return enableShowButtonBackApple;
        }
        /**
         * Private, yet the enclosing controller calls it, which Java allows for nested classes;
         * outside code changes the mode through setDebug.
         */
        private void setMode(int mode) {
            this.mode = mode;
        }

    }
}
