package com.solvevia.kingidsdk;

public class KingIdAuthentication {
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

    public static native String logOut(final boolean sameSite, final String accessToken, final String origin);

    public static native String setCookieNative(final boolean sameSite, final String prevId, final String projectId);

    public static native String getToken(final String paramsStr, final String clientId, final String clientSecret, final String scope, final String redirectUrl, final String state, final String codeChallenge, final String code, final String codeVerifier, final String grantType, final boolean isDevelop);

    public static native String getUserInfo(final String userId, final boolean refreshToken);

    public static native String saveDeviceLogin(final String accessToken, final String prevId, String projectId, final String userName, final String password, final String sameSite, final String forceLogout, final String deviceId);

    public static native String getDeviceLogin(final String origin, final String deviceId, final String id);

    public static native String quickLogin(final String prevDomain, final String portalApiUrl, final String operator, final String paramsStr, final String prevId, final boolean refreshToken);

    public static native byte[] encryptDeviceID(final String accessToken);

    public static native byte[] exportCookie(final String operator, final byte[] accessToken);

    public static native byte[] importCookie(final String operator, final byte[] accessToken);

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
