/*
 * Generic callback: onSuccess receives a response of type T, and onFailed receives a
 * KingIdException.
 */
package com.solvevia.kingidsdk;

public interface OnKingIdResponse<T> {
    void onSuccess(T response);

    void onFailed(KingIdException kingIdException);
}
