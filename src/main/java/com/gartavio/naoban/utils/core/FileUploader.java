/*
 * Uploads one file as a raw octet-stream body on a new thread, reporting whole-percent progress as
 * bytes are written. After the body is sent, the HTTP status and then the JSON code field decide
 * between onFailure and uploadOver; IO and JSON parse errors become onFailure(-1). Once opened,
 * the connection is disconnected in finally on every path.
 */
package com.gartavio.naoban.utils.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.URL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * 文件上传：在工作线程里把文件的字节 POST 到 URL.URL_UPLOAD_FILE（?name=文件名）。
 * 服务器回 {code, info, data:{file_url, file_name, file_hash}}：成功调 uploadOver，
 * 失败调 onFailure（HTTP 状态码、服务器的 code，连不上、读不了文件或回复不对为 -1）。回调都在工作线程里。
 */
public class FileUploader {

    public interface FileUploaderListener {
        /** 已上传的百分比 0-100 */
        void uploadProgress(int progress);

        /** file_url 可直接访问；file_hash + "/" + file_name 拼在 URL_FILE_PATH 后面也能取回文件 */
        void uploadOver(String file_url, String file_name, String file_hash);

        void onFailure(int code);
    }

    /**
     * Returns at once; each call starts its own new thread, so concurrent calls upload in parallel
     * and all listener calls run on that thread.
     */
    public static void uploadFile(final File file, final FileUploaderListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload(file, listener);
            }
        }).start();
    }

    private static void upload(File file, FileUploaderListener listener) {
        HttpURLConnection connection = null;
        try {
            // The file name is URL-encoded into the query so spaces and non-ASCII names survive.
            java.net.URL url = new java.net.URL(URL.URL_UPLOAD_FILE + "?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Fixed-length mode streams the body as it is written, with Content-Length set to the
            // file size, instead of buffering it all in memory first.
            connection.setFixedLengthStreamingMode(file.length());
            long total = file.length();
            long sent = 0;
            // Starts at -1 so the first chunk always reports, and a report is made only when the
            // integer percent changes; e.g. 20,000 bytes read in 8,192-byte chunks give 40, 81,
            // 100.
            int progress = -1;
            InputStream in = new FileInputStream(file);
            OutputStream out = connection.getOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // sent * 100 is computed in long arithmetic, so large files do not overflow
                    // before the division.
                    int now = total == 0 ? 100 : (int) (sent * 100 / total);
                    if (now != progress) {
                        progress = now;
                        listener.uploadProgress(progress);
                    }
                }
            } finally {
                in.close();
                out.close();
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                listener.onFailure(responseCode);
                return;
            }
            JSONObject reply = JSON.parseObject(read(connection.getInputStream()));
            // A reply code other than 0 is passed on unchanged as the failure code.
            if (reply.getIntValue("code") != 0) {
                listener.onFailure(reply.getIntValue("code"));
                return;
            }
            JSONObject data = reply.getJSONObject("data");
            listener.uploadOver(data.getString("file_url"), data.getString("file_name"), data.getString("file_hash"));
        } catch (IOException | JSONException e) {
            listener.onFailure(-1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
