/*
 * Cookie sync callback: it reports a boolean result or a KingIdException on failure.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdSyncCookieCallback {
    void onSuccess(boolean success);

    void onFailed(KingIdException kingIdException);
}
