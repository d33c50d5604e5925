package server;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): approving a login on another device by QR code
 * (accept_login). That device's web client, which asks for a login code, shows
 * it as a QR code and waits for the approval, is not part of this app: the two open weblogin/*
 * paths stand in for it (tests play the web client with them).
 * <pre>
 * weblogin/new_code   (no session) a new login code waiting for approval: {code}, the QR code's text
 * weblogin/status     code (no session): {code, status "waiting"|"approved", user (the approving
 *                     user's id, "" while waiting)}; an unknown code is refused
 * api/accept_login    code: the signed-in user approves a waiting code; an unknown or already
 *                     approved code is refused
 * </pre>
 */
class QrLoginApi implements Route {

    /** Login codes -> the id of the user who approved it (0 while waiting). */
    static class Codes {
        final Map<String, Integer> approvals = new HashMap<>();
        final SecureRandom random = new SecureRandom();
    }

    QrLoginApi(AppServer server) {
        server.open(this, "weblogin/new_code", "weblogin/status");
        server.api(this, "accept_login");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        Codes codes = call.state().store(Codes.class);
        JSONObject o = new JSONObject(true);
        switch (call.name()) {
            case "new_code": {
                String code = "weblogin:" + Long.toHexString(codes.random.nextLong() & Long.MAX_VALUE);
                codes.approvals.put(code, 0);
                o.put("code", code);
                return o;
            }
            case "status": {
                String code = call.required("code", "缺少登录码");
                Integer user = codes.approvals.get(code);
                if (user == null) {
                    throw new ApiException("登录码不存在");
                }
                o.put("code", code);
                o.put("status", user == 0 ? "waiting" : "approved");
                o.put("user", user == 0 ? "" : String.valueOf(user));
                return o;
            }
            case "accept_login": {
                Integer user = codes.approvals.get(call.required("code", "缺少登录码"));
                if (user == null || user != 0) {
                    throw new ApiException("登录码无效或已使用");
                }
                codes.approvals.put(call.param("code"), call.user().id);
                call.info("授权成功");
                return "";
            }
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }
}
