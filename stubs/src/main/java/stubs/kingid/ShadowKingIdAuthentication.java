/*
 * Static maps hold the sign-in state across calls until reset, the Robolectric resetter, clears
 * it. A code given to getToken works only once, and getUserInfo and saveDeviceLogin accept only
 * tokens that getToken put in liveTokens. getDeviceLogin lists only the accounts saveDeviceLogin
 * stored for that device and client, and logout drops every token at once. login and quickLogin
 * read the redirect URI from KingIdController.shared(), so a controller with a config must exist
 * before they are called.
 */
package stubs.kingid;

import com.solvevia.kingidsdk.KingIdAuthentication;
import com.solvevia.kingidsdk.KingIdController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for libkingid_authen, the maker's native library, which is not to be had here.
 * Installed as a Robolectric shadow of KingIdAuthentication (see robolectric.properties). The
 * crypto is real (AES-256-GCM, HMAC-SHA256); the page addresses are built from the arguments;
 * the sign-in server is a small in-memory one that issues tokens for codes, checks them and keeps
 * each device's logins. The packages a client may share with come from the system property
 * kingid.stub.packages.CLIENT_ID (a comma-separated list).
 */
@Implements(KingIdAuthentication.class)
public class ShadowKingIdAuthentication {
    private static final byte[] DIGEST_KEY = "kingid-authen-stand-in".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> usedCodes = new HashSet<>();
    private static final Map<String, JSONObject> liveTokens = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> deviceLogins = new HashMap<>();
    /** The last request that loginByCookie read back. */
    public static JSONObject lastCookieLogin;

    @Resetter
    public static void reset() {
        usedCodes.clear();
        liveTokens.clear();
        deviceLogins.clear();
        lastCookieLogin = null;
    }

    @Implementation
    protected static byte[] encryptDeviceID(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(DIGEST_KEY, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected static byte[] exportCookie(String key, byte[] cookie) {
        return aes(Cipher.ENCRYPT_MODE, key, cookie);
    }

    @Implementation
    protected static byte[] importCookie(String key, byte[] cookie) {
        return aes(Cipher.DECRYPT_MODE, key, cookie);
    }

    @Implementation
    protected static byte[] encryptDataAES256(String clientId, String clientSecret, String data) {
        return aes(Cipher.ENCRYPT_MODE, clientId + ":" + clientSecret, data.getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected static String login(String clientId, boolean disableAuthViaPhone, String deviceId, int mode, String language,
                                  String deviceInfo, String versionApp, String time, String secret, String packageName,
                                  String sign, String appVersionCode, String osVersion, boolean enableLoginApple) {
        return pageHost(mode) + "/sdk/login?client_id=" + encode(clientId) + "&device_id=" + encode(deviceId)
                + "&lang=" + encode(language) + "&device_info=" + deviceInfo + "&version_sdk=" + encode(versionApp)
                + "&version_app=" + encode(appVersionCode) + "&os_version=" + encode(osVersion) + "&time=" + time
                + "&package=" + encode(packageName) + "&sign=" + sign + "&disable_phone=" + disableAuthViaPhone
                + "&apple=" + enableLoginApple + "&redirect_uri=" + encode(redirectUri());
    }

    @Implementation
    protected static String quickLogin(String deviceId, String clientId, String account, String authCode, String time, int mode) {
        return pageHost(mode) + "/sdk/quick-login?device_id=" + encode(deviceId) + "&client_id=" + encode(clientId)
                + "&account=" + encode(account) + "&code=" + encode(authCode) + "&time=" + time
                + "&redirect_uri=" + encode(redirectUri());
    }

    @Implementation
    protected static String getToken(String clientId, String clientSecret, String redirectUri, String deviceKey, String deviceInfo,
                                     String androidVersion, String deviceId, String code, String state, String ids, boolean isDevelop) {
        try {
            if (code == null || code.isEmpty() || !usedCodes.add(code)) {
                return new JSONObject().put("error", "invalid_grant").toString();
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            liveTokens.put(token, new JSONObject().put("id", ids).put("name", ids).put("fullname", ids)
                    .put("email", ids + "@accounts.example").put("client_id", clientId));
            return new JSONObject().put("access_token", token).put("expires_in", "3600")
                    .put("token_type", "Bearer").put("scope", state).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected static String getUserInfo(String token, int mode) {
        try {
            JSONObject user = liveTokens.get(token);
            if (user == null) {
                return new JSONObject().put("signal", 0).put("message", "Token is invalid").put("error_code", 401).toString();
            }
            return new JSONObject().put("signal", 1).put("message", "success").put("data", user).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected static String saveDeviceLogin(String deviceKey, String token, String clientId, String appName, String time,
                                            String sdkVersion, String versionApp, String sign) {
        String data = "CheckSession" + deviceKey + token + clientId + appName + time + sdkVersion + versionApp + "EndCheckToken";
        JSONObject user = liveTokens.get(token);
        boolean signed = String.format("%064x", new java.math.BigInteger(1, encryptDeviceID(data))).equals(sign);
        if (user == null || !signed) {
            return "{\"signal\":0}";
        }
        Map<String, JSONObject> accounts = deviceLogins.get(deviceKey);
        if (accounts == null) {
            deviceLogins.put(deviceKey, accounts = new LinkedHashMap<>());
        }
        accounts.put(user.optString("id"), user);
        return "{\"signal\":1}";
    }

    @Implementation
    protected static String getDeviceLogin(String deviceKey, String clientId, String signature) {
        try {
            if (!KingIdController.shared().md5(deviceKey + clientId + "@@124%%").equals(signature)) {
                return new JSONObject().put("signal", 0).put("message", "Invalid signature").toString();
            }
            JSONArray data = new JSONArray();
            Map<String, JSONObject> accounts = deviceLogins.get(deviceKey);
            if (accounts != null) {
                for (JSONObject user : accounts.values()) {
                    if (clientId.equals(user.optString("client_id"))) data.put(user);
                }
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            return new JSONObject().put("signal", 1).put("code", code).put("data", data).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    @Implementation
    protected static String logout(int mode) {
        if (liveTokens.isEmpty()) {
            return null;
        }
        liveTokens.clear();
        return "{\"signal\":1,\"message\":\"Logged out\"}";
    }

    @Implementation
    protected static String loginByCookie(String clientId, String clientSecret, String packageName, String data, int mode) {
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, clientId + ":" + clientSecret, android.util.Base64.decode(data, android.util.Base64.NO_WRAP));
            lastCookieLogin = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            return new JSONObject().put("signal", 1).put("device", lastCookieLogin.optString("device")).toString();
        } catch (Exception e) {
            return "{\"signal\":0,\"message\":\"Invalid data\"}";
        }
    }

    @Implementation
    protected static String getPackageContentProvider(String clientId, String clientSecret, String packageName) {
        return sharePackages(clientId);
    }

    @Implementation
    protected static String getPackageContentProviderLinkhay(String clientId, String timestamp, String checkSum) {
        return sharePackages(clientId);
    }

    private static String sharePackages(String clientId) {
        JSONArray data = new JSONArray();
        String packages = System.getProperty("kingid.stub.packages." + clientId, "");
        for (String name : packages.split(",")) {
            if (!name.trim().isEmpty()) data.put(name.trim());
        }
        return "{\"data\":" + data + "}";
    }

    private static String pageHost(int mode) {
        return mode == KingIdController.MODE_DEV ? "https://router-dev.accounts-dev.example" : "https://oauth-id.accounts.example";
    }

    private static String redirectUri() {
        return KingIdController.shared().getConfig().getRedirectUri();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** AES-256-GCM under SHA-256 of the key string; the 12-byte IV leads the output. Null when it fails. */
    private static byte[] aes(int mode, String key, byte[] input) {
        try {
            SecretKeySpec spec = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (mode == Cipher.ENCRYPT_MODE) {
                byte[] iv = new byte[12];
                RANDOM.nextBytes(iv);
                cipher.init(mode, spec, new GCMParameterSpec(128, iv));
                byte[] sealed = cipher.doFinal(input);
                return ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array();
            }
            cipher.init(mode, spec, new GCMParameterSpec(128, input, 0, 12));
            return cipher.doFinal(input, 12, input.length - 12);
        } catch (Exception e) {
            return null;
        }
    }
}
