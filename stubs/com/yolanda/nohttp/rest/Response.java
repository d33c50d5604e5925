/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

/**
 * 成功的响应。
 */
public interface Response<T> {

    /**
     * @return what the request's parseResponse made of the body.
     */
    T get();
}
