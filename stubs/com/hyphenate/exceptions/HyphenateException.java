package com.hyphenate.exceptions;

/**
 * Stand-in for the IM SDK (not served), written from this app's calls: a refused or failed IM call.
 * The message is the server's {@code info} (or the network error), which the app shows; the code
 * is the server's code (1 refused, 2 not signed in) or -1 when the server could not be reached.
 */
public class HyphenateException extends Exception {

    private final int errorCode;

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
