/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.error;

/**
 * The URL is malformed or not an http(s) URL.
 */
public class URLError extends Exception {

    public URLError(String message, Throwable cause) {
        super(message, cause);
    }
}
