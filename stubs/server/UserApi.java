package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the stand-in app server (see AppServer): sign-in. The SMS stand-in (cn.smssdk.SMSSDK)
 * asks sms/send_code for a code, which goes to the phone's outbox; verify checks it and registers
 * the phone on first use; login returns the profile.
 */
class UserApi implements Route {

    UserApi(AppServer server) {
        server.open(this, "sms/send_code", "api/verify_verification_code");
        server.api(this, "login");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        switch (call.name()) {
            case "send_code":
                return sendCode(call);
            case "verify_verification_code":
                return verify(call);
            case "login":
                return login(call);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    static String phone(Call call) throws ApiException {
        String phone = call.required("phone", "手机号码不能为空").trim();
        if (!phone.matches("\\d{11}")) {
            throw new ApiException("手机号码格式不正确");
        }
        return phone;
    }

    private Object sendCode(Call call) throws ApiException {
        call.state().issueCode(phone(call));
        call.info("验证码已发送");
        return "";
    }

    private Object verify(Call call) throws ApiException {
        String phone = phone(call);
        String code = call.required("code", "请输入验证码").trim();
        State state = call.state();
        if (!state.takeCode(phone, code)) {
            throw new ApiException("验证码错误");
        }
        User user = state.userByName(phone);
        if (user == null) {
            user = state.register(phone);
        }
        call.info("验证成功");
        return secret(user);
    }

    /** [SecreteBean] of the account: its id and secret (verify, update_phone). */
    static JSONArray secret(User user) {
        JSONObject secret = new JSONObject(true);
        secret.put("id", String.valueOf(user.id));
        secret.put("password", user.password);
        JSONArray data = new JSONArray();
        data.add(secret);
        return data;
    }

    private Object login(Call call) {
        JSONArray data = new JSONArray();
        data.add(call.user().info());
        call.info("登录成功");
        return data;
    }
}
