package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): the paths outside the api envelope rules:
 * "upload" (FileUploader) and "files/hash/name" (URL_FILE_PATH), "version" (com/common/HttpApi's
 * update check) and "ad/main.html" (URL_AD_IN_MAIN).
 */
class FileApi implements HttpHandler {

    private final AppServer server;

    FileApi(AppServer server) {
        this.server = server;
        server.page("upload", this);
        server.page("files/", this);
        server.page("version", this);
        server.page("ad/", this);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.equals("upload")) {
            upload(exchange);
        } else if (path.startsWith("files/")) {
            download(exchange, path.substring("files/".length()));
        } else if (path.equals("version")) {
            version(exchange);
        } else if (path.equals("ad/main.html")) {
            ad(exchange);
        } else {
            AppServer.send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * POST upload?name=NAME with the file's bytes as the body. The name loses any folder part and
     * commas (the app joins attachments with commas); the hash is the MD5 of the bytes in hex.
     */
    private void upload(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = AppServer.query(exchange.getRequestURI().getRawQuery());
        String name = params.get("name");
        if (!"POST".equals(exchange.getRequestMethod())) {
            AppServer.sendJson(exchange, AppServer.envelope(ApiException.FAILED, "上传请用 POST", new JSONArray()));
            return;
        }
        if (name == null || name.isEmpty()) {
            AppServer.sendJson(exchange, AppServer.envelope(ApiException.FAILED, "缺少文件名", new JSONArray()));
            return;
        }
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).replace(",", "");
        if (name.isEmpty()) {
            name = "file";
        }
        String hash = md5(bytes);
        synchronized (server) {
            server.state().files.put(hash + "/" + name, bytes);
        }
        JSONObject data = new JSONObject(true);
        data.put("file_url", server.baseUrl() + "files/" + hash + "/" + encode(name));
        data.put("file_name", name);
        data.put("file_hash", hash);
        AppServer.sendJson(exchange, AppServer.envelope(0, "上传成功", data));
    }

    private void download(HttpExchange exchange, String key) throws IOException {
        byte[] bytes;
        synchronized (server) {
            Map<String, byte[]> files = server.state().files;
            bytes = files.get(key);
            if (bytes == null) {
                // a name whose spaces were form-encoded as "+"
                bytes = files.get(key.replace('+', ' '));
            }
        }
        if (bytes == null) {
            AppServer.send(exchange, 404, "text/plain; charset=utf-8", ("no such file: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        AppServer.send(exchange, 200, contentType(key), bytes);
    }

    private void version(HttpExchange exchange) throws IOException {
        JSONObject o = new JSONObject(true);
        synchronized (server) {
            State state = server.state();
            o.put("status", 1);
            o.put("versionCode", state.versionCode);
            o.put("versionName", state.versionName);
            o.put("description", state.versionDescription);
            o.put("url", state.versionUrl);
        }
        AppServer.send(exchange, 200, "application/json; charset=utf-8", JSON.toJSONString(o).getBytes(StandardCharsets.UTF_8));
    }

    private void ad(HttpExchange exchange) throws IOException {
        String versionName;
        synchronized (server) {
            versionName = server.state().versionName;
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>工作台</title></head>\n"
                + "<body style=\"margin:0;background:#1E88E5;color:#fff;font-family:sans-serif\">\n"
                + "<div style=\"padding:16px\"><h3 style=\"margin:0 0 8px\">团队协作，从工作台开始</h3>"
                + "<p style=\"margin:0\">任务、日程、通知，一处管理。当前版本 " + versionName + "</p></div>\n"
                + "</body></html>\n";
        AppServer.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".amr")) {
            return "audio/amr";
        }
        String type = URLConnection.guessContentTypeFromName(lower);
        return type == null ? "application/octet-stream" : type;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String name) {
        try {
            return URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
