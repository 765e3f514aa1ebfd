/*
 * Which kind of sign-in took place: none or Apple.
 */
package com.solvevia.kingidsdk.entities;

public enum KingIdTalkLoginType {
    NONE, APPLE
}
