/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.error;

/**
 * Only tested for by the app (HttpResponseListener). This replacement keeps no response cache, so
 * it is never raised.
 */
public class NotFoundCacheError extends Exception {
}
