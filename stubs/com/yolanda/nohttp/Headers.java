/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp;

/**
 * 响应头。The app only passes it on to StringRequest.parseResponseString, which reads the charset
 * from the Content-Type.
 */
public interface Headers {

    /**
     * @return the Content-Type header of the reply, or null when there is none.
     */
    String getContentType();
}
