/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.error;

/**
 * No connection to the server (refused, reset, or another I/O failure).
 */
public class NetworkError extends Exception {

    public NetworkError(String message, Throwable cause) {
        super(message, cause);
    }
}
