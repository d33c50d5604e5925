/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.error;

/**
 * HTTP 4xx: the server did not accept the request. The code goes to onFailed as responseCode.
 */
public class ArgumentError extends Exception {

    public ArgumentError(String message) {
        super(message);
    }
}
