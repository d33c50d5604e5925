/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.error;

/**
 * HTTP 5xx: the server failed. The code goes to onFailed as responseCode.
 */
public class ServerError extends Exception {

    public ServerError(String message) {
        super(message);
    }
}
