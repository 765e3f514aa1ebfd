/*
 * Declares the Java side of native calls for login, logout, tokens, user info, device login
 * records, cookie transfer and encryption. Every method is static native, so none has a Java body
 * and each String or byte array result comes from the native implementation. Calling any of them
 * before its native library is loaded fails with UnsatisfiedLinkError. Several names are
 * overloaded, and Java picks the overload by argument types, so a call passing an int mode reaches
 * a different native method than the same name without it.
 */
package com.solvevia.kingidsdk;

public class KingIdAuthentication {
    /**
     * Takes thirteen arguments, all strings except the two booleans; the login overload with an
     * int mode takes fourteen.
     */
    public static native String login(
        final String paramsStr,
        final boolean sameSite,
        final String accessToken,
        final boolean isPlain,
        final String prevDomain,
        final String portalApiUrl,
        final String clientId,
        final String userName,
        final String password,
        final String projectId,
        final String portalStaticJs,
        final String portalStaticCss,
        final String redirectUrl
    );

    public static native String logout(final boolean isLoggedIn);

    /**
     * logout and logOut differ only in letter case, so they are two separate methods, each bound
     * to its own native function.
     */
    public static native String logOut(final boolean sameSite, final String accessToken, final String origin);

    public static native String setCookieNative(final boolean sameSite, final String prevId, final String projectId);

    public static native String getToken(final String clientId, final String clientSecret, final String redirectUri, final String deviceKey, final String deviceInfo, final String androidVersion, final String deviceId, final String code, final String state, final String ids, final boolean isDevelop);

    public static native String getUserInfo(final String userId, final boolean refreshToken);

    public static native String saveDeviceLogin(final String deviceKey, final String token, final String clientId, final String appName, final String time, final String sdkVersion, final String versionApp, final String sign);

    public static native String getDeviceLogin(final String deviceKey, final String clientId, final String signature);

    public static native String quickLogin(final String prevDomain, final String portalApiUrl, final String operator, final String paramsStr, final String prevId, final boolean refreshToken);

    public static native byte[] encryptDeviceID(final String data);

    /**
     * exportCookie and importCookie have the same shape: a key and a byte array go in, and a byte
     * array comes out.
     */
    public static native byte[] exportCookie(final String key, final byte[] cookie);

    public static native byte[] importCookie(final String key, final byte[] cookie);

    public static native String login(String clientId, boolean disableAuthViaPhone, String deviceId, int mode, String language, String deviceInfo, String versionApp, String time, String secret, String packageName, String sign, String appVersionCode, String osVersion, boolean enableLoginApple);

    public static native String logout(int mode);

    public static native String getUserInfo(String token, int mode);

    public static native String quickLogin(String deviceId, String clientId, String account, String authCode, String time, int mode);

    public static native byte[] encryptDataAES256(String clientId, String clientSecret, String data);

    public static native String loginByCookie(String clientId, String clientSecret, String packageName, String data, int mode);

    /**
     * Get list authorized packages
     */
    public native static String getPackageContentProvider(String clientId, String clientSecret, String packageName);

    /**
     * Get list authorized packages for linkhay
     */
    public native static String getPackageContentProviderLinkhay(String url, String packages, String clientId);
}
