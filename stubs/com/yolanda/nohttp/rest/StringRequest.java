/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;

import java.io.UnsupportedEncodingException;

/**
 * The app uses only the static parseResponseString of this class.
 */
public class StringRequest {

    /**
     * Decodes the body with the charset named in the Content-Type header, UTF-8 when it names none
     * or one this JVM does not know. A null body gives "".
     */
    public static String parseResponseString(String url, Headers responseHeaders, byte[] responseBody) {
        if (responseBody == null)
            return "";
        String charset = null;
        String contentType = responseHeaders == null ? null : responseHeaders.getContentType();
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset"))
                    charset = pair[1].trim().replace("\"", "");
            }
        }
        if (charset != null) {
            try {
                return new String(responseBody, charset);
            } catch (UnsupportedEncodingException e) {
                // falls through to UTF-8
            }
        }
        try {
            return new String(responseBody, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
