/*
 * Picks whether a token sync adds or removes that user's stored account.
 */
package com.solvevia.kingidsdk.entities;

public enum TypeSyncAccountNative {
    ADD, REMOVE
}
