/*
 * Cookie export callback: it delivers a CookieSync on success or a KingIdException on failure.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.CookieSync;

public interface OnKingIdExportCookie {
    void onSuccess(CookieSync cookieSync);

    void onFailed(KingIdException kingIdException);
}
