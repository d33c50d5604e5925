/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

/**
 * 响应监听。RequestQueue calls it on the main thread: onStart, then onSucceed or onFailed, then
 * onFinish. A cancelled request gets no further calls.
 */
public interface OnResponseListener<T> {

    void onStart(int what);

    void onSucceed(int what, Response<T> response);

    /**
     * @param tag           always null: the app tags no request.
     * @param exception     ArgumentError, ServerError, NetworkError, TimeoutError, UnKnownHostError,
     *                      URLError, or what parseResponse threw.
     * @param responseCode  the HTTP status, 0 when there was none.
     * @param networkMillis time from the start of the request to the failure.
     */
    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

    void onFinish(int what);
}
