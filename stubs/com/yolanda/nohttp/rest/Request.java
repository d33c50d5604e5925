/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;

/**
 * 请求。The app fills it with add() and hands it to CallServer; RequestQueue reads the rest.
 */
public interface Request<T> {

    /**
     * Adds a query parameter. A null value is dropped.
     */
    void add(String key, String value);

    void add(String key, int value);

    void add(String key, boolean value);

    /**
     * 取消请求。A cancelled request delivers nothing more to its listener.
     */
    void cancel();

    /**
     * The same as cancel(). The app always passes true; the flag changes nothing here.
     */
    void cancel(boolean rightNow);

    boolean isCanceled();

    /**
     * @return the URL with the added parameters as its query string.
     */
    String url();

    RequestMethod getRequestMethod();

    /**
     * @return the value of the Accept header.
     */
    String getAccept();

    int getConnectTimeout();

    int getReadTimeout();

    /**
     * Turns the reply body into the result that Response.get() returns. Called on a worker thread.
     */
    T parseResponse(String url, Headers responseHeaders, byte[] responseBody);
}
