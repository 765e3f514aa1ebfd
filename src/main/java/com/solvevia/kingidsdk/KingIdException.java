package com.solvevia.kingidsdk;

/**
 * A failure reported to a host's callback: a code and a message.
 */
public class KingIdException extends Exception {
    private final int code;

    public KingIdException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
