/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.RequestMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求的基类：参数、超时、取消。Subclasses say how the body becomes T (parseResponse).
 */
public abstract class RestRequest<T> implements Request<T> {

    private final String url;
    private final RequestMethod requestMethod;
    /**
     * "key=value" pairs, already URL-encoded in UTF-8, in the order they were added.
     */
    private final List<String> params = new ArrayList<>();
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 10 * 1000;
    private volatile boolean canceled;

    public RestRequest(String url, RequestMethod requestMethod) {
        this.url = url;
        this.requestMethod = requestMethod;
    }

    @Override
    public void add(String key, String value) {
        if (value != null)
            params.add(encode(key) + "=" + encode(value));
    }

    @Override
    public void add(String key, int value) {
        add(key, Integer.toString(value));
    }

    @Override
    public void add(String key, boolean value) {
        add(key, Boolean.toString(value));
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String url() {
        if (params.isEmpty())
            return url;
        StringBuilder builder = new StringBuilder(url);
        builder.append(url.contains("?") ? '&' : '?');
        for (int i = 0; i < params.size(); i++) {
            if (i > 0)
                builder.append('&');
            builder.append(params.get(i));
        }
        return builder.toString();
    }

    @Override
    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    @Override
    public String getAccept() {
        return "*/*";
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void cancel() {
        canceled = true;
    }

    @Override
    public void cancel(boolean rightNow) {
        cancel();
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public abstract T parseResponse(String url, Headers responseHeaders, byte[] responseBody);
}
