/*
 * Cookie import callback: it reports a boolean on success or a KingIdException on failure.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdImportCookie {
    void onSuccess(boolean success);

    void onFailed(KingIdException kingIdException);
}
