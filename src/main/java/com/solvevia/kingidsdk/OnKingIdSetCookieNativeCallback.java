/*
 * Receives the cookie activity's result: success with no data, or failure with a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdSetCookieNativeCallback {
    void onSuccess();
    void onFailed(KingIdException kingIdException);
}
