/*
 * Declares entry points implemented in the native kingid_authen library. The class does not load
 * the library itself, so System.loadLibrary must run first, as the grant activity does in
 * onCreate. Every method is static and passes strings, booleans or byte arrays.
 * getPackageContentProvider returns the JSON that grantPermissions parses into a PackageProvider
 * to decide whether the calling package may be given access to the provider paths.
 */
package com.solvevia.kingidsdk;

/**
 * Native bindings of the kingid_authen library.
 */
public class KingIdAuthentication {
    public native static byte[] encryptDeviceID(String data);

    public native static String login(String URLDataKey, boolean isLinkhayClicked, String packageSrc, boolean isConfirm, String username, String password, String scope, String deviceId, String clientId, String nonce, String defaultSsoUrl, String redirect_url, String webLoginSsoUrl);

    public native static String logout(boolean isLogout);

    public native static String getToken(String code, String client_id, String client_secret, String redirect_url, boolean isLinkhayClicked);

    public native static String saveDeviceLogin(String username, String provider, String providerName, String redirectUrl, String params, String packageName, String deviceId, String encryptedData);

    public native static String getDeviceLogin(String providerId, String packageSrc, String deviceId);

    public native static String quickLogin(String providerId, String packageSrc, String scope, String deviceId, String clientId, boolean isForceLogout);


    public native static byte[] importCookie(String key, byte[] cookie);

    public native static byte[] exportCookie(String key, byte[] cookie);

    public native static String getUserInfo(String token, boolean isLogout);

    /**
     * Get list authorized packages
     */
    public native static String getPackageContentProvider(String clientId, String clientSecret, String packageName);

    /**
     * Get list authorized packages for linkhay
     */
    public native static String getPackageContentProviderLinkhay(String url, String packages, String clientId);
}
