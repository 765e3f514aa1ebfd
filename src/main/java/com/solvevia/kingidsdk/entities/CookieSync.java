package com.solvevia.kingidsdk.entities;

/**
 * A row of the cookie_sync table: the encrypted cookie value and when it was written.
 */
public class CookieSync {
    public String cookie;
    public long createAt;

    public CookieSync() {
    }

    public CookieSync(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
