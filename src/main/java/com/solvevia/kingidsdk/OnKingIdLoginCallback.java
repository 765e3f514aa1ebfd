/*
 * Callback with three outcomes: success with an access token and login type, failure with a
 * KingIdException, or cancellation.
 */
package com.solvevia.kingidsdk;

import com.solvevia.kingidsdk.entities.KingIdTalkAccessToken;
import com.solvevia.kingidsdk.entities.KingIdTalkLoginType;

public interface OnKingIdLoginCallback {
    void onSuccess(KingIdTalkAccessToken accessToken, KingIdTalkLoginType typeLogin);

    void onFailed(KingIdException kingIdException);

    void onCancel();
}
