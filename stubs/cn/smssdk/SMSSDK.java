package cn.smssdk;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SMS sign-in SDK (not served), written from this app's calls. getVerificationCode
 * asks the stand-in app server (the {@code naoban.server} setting, path sms/send_code) to issue a
 * code for the phone; the server keeps it and "sends" it to the phone's outbox, which tests read
 * (AppServer.outbox / lastCode), and the app's verify endpoint checks it. The outcome goes to the
 * registered handlers on a worker thread: EVENT_GET_VERIFICATION_CODE with RESULT_COMPLETE, or with
 * RESULT_ERROR and a Throwable whose message is {"status": code, "detail": the server's text}.
 * The constants' values are those the app compares with literals (ChangeNumberActivity).
 */
public class SMSSDK {

    public static final int RESULT_COMPLETE = -1;
    private static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_SUPPORTED_COUNTRIES = 1;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
    private static Context appContext;

    /**
     * The key and secret are not used. Handlers registered under another Application (an earlier
     * Robolectric test) are dropped.
     */
    public static synchronized void initSDK(Context context, String appKey, String appSecret) {
        Context app = context.getApplicationContext() == null ? context : context.getApplicationContext();
        if (app != appContext) {
            appContext = app;
            handlers.clear();
        }
    }

    public static void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static void unregisterAllEventHandler() {
        handlers.clear();
    }

    public static void getVerificationCode(final String country, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status;
                String detail;
                try {
                    JSONObject reply = sendCode(country, phone);
                    status = reply.getIntValue("code");
                    detail = reply.getString("info");
                } catch (IOException | RuntimeException e) {
                    status = -1;
                    detail = "无法连接服务器：" + e.getMessage();
                }
                if (status == 0) {
                    afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
                } else {
                    JSONObject error = new JSONObject(true);
                    error.put("status", status);
                    error.put("detail", detail);
                    afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable(error.toJSONString()));
                }
            }
        }, "smssdk").start();
    }

    private static void afterEvent(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }

    private static JSONObject sendCode(String country, String phone) throws IOException {
        String server = System.getProperty("naoban.server", "http://127.0.0.1:8080/");
        if (!server.endsWith("/")) {
            server = server + "/";
        }
        URL url = new URL(server + "sms/send_code?country=" + URLEncoder.encode(country == null ? "" : country, "UTF-8")
                + "&phone=" + URLEncoder.encode(phone == null ? "" : phone, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return JSON.parseObject(out.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }
}
