/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp;

/**
 * 请求方法。Every request of the app is a GET.
 */
public enum RequestMethod {
    GET
}
