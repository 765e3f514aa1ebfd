/*
 * Callback pair: success with no data, or failure carrying a KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdLogOutCallback {
    void onSuccess();

    void onFailed(KingIdException kingIdException);
}
