/*
 * A single callback that takes no arguments, returns nothing and has no failure method.
 */
package com.solvevia.kingidsdk;

public interface OnLoginAppleCallBack {
    void onLoginApple();
}
