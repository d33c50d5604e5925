/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp.rest;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.error.ArgumentError;
import com.yolanda.nohttp.error.NetworkError;
import com.yolanda.nohttp.error.ServerError;
import com.yolanda.nohttp.error.TimeoutError;
import com.yolanda.nohttp.error.URLError;
import com.yolanda.nohttp.error.UnKnownHostError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 请求队列：worker threads run each request over HttpURLConnection, without any response cache,
 * and the listener is called on the main thread.
 */
public class RequestQueue {

    private final ExecutorService executor;

    /**
     * @param threadPoolSize how many requests run at the same time.
     */
    public RequestQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "NoHttp-worker");
                // The workers must not keep the process alive.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public <T> void add(final int what, final Request<T> request, final OnResponseListener<T> responseListener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (request.isCanceled())
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCanceled())
                            responseListener.onStart(what);
                    }
                });
                execute(handler, what, request, responseListener);
            }
        });
    }

    /**
     * Runs the request on the calling worker thread and posts the outcome to the main thread.
     */
    private static <T> void execute(Handler handler, final int what, final Request<T> request,
                                    final OnResponseListener<T> responseListener) {
        final String url = request.url();
        long startTime = System.currentTimeMillis();
        int responseCode = 0;
        T result = null;
        Exception exception = null;
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(url).openConnection();
            if (!(urlConnection instanceof HttpURLConnection))
                throw new URLError("Not an http URL: " + url, null);
            connection = (HttpURLConnection) urlConnection;
            connection.setRequestMethod(request.getRequestMethod().name());
            connection.setConnectTimeout(request.getConnectTimeout());
            connection.setReadTimeout(request.getReadTimeout());
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", request.getAccept());
            responseCode = connection.getResponseCode();
            if (responseCode >= 500)
                throw new ServerError("HTTP " + responseCode + " from " + url);
            if (responseCode >= 400)
                throw new ArgumentError("HTTP " + responseCode + " from " + url);
            final String contentType = connection.getContentType();
            byte[] body = readAll(connection.getInputStream());
            result = request.parseResponse(url, new Headers() {
                @Override
                public String getContentType() {
                    return contentType;
                }
            }, body);
        } catch (MalformedURLException e) {
            exception = new URLError(e.getMessage(), e);
        } catch (UnknownHostException e) {
            exception = new UnKnownHostError(e.getMessage(), e);
        } catch (SocketTimeoutException e) {
            exception = new TimeoutError(e.getMessage(), e);
        } catch (IOException e) {
            exception = new NetworkError(e.getMessage(), e);
        } catch (Exception e) {
            exception = e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        final T finalResult = result;
        final Exception finalException = exception;
        final int finalResponseCode = responseCode;
        final long networkMillis = System.currentTimeMillis() - startTime;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked here, on the main thread where the app cancels, so nothing arrives after
                // a cancel.
                if (request.isCanceled())
                    return;
                if (finalException == null) {
                    responseListener.onSucceed(what, new Response<T>() {
                        @Override
                        public T get() {
                            return finalResult;
                        }
                    });
                } else {
                    responseListener.onFailed(what, url, null, finalException, finalResponseCode, networkMillis);
                }
                responseListener.onFinish(what);
            }
        });
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = inputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, count);
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }
}
