package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Part of the stand-in app server (see AppServer): the user centre.
 * <pre>
 * api/query_user_center_info   [UserInfoBean] with totalticket, yearticket, monthticket (Tickets.of) as text
 * api/update_user_info         key, value: realname (not empty), sheng (kept as province), shi (city),
 *                              intro, portrait; any other key is refused (the phone changes only by SMS code)
 * api/update_phone             phone, code: the code last issued for the new phone (sms/send_code), used
 *                              once; a phone another account has is refused; the account's username, which
 *                              is its phone and its IM name, becomes the new phone; the secret stays;
 *                              [{id, password}]
 * </pre>
 */
class UserCenterApi implements Route {

    UserCenterApi(AppServer server) {
        server.api(this, "query_user_center_info", "update_user_info", "update_phone");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        User me = call.user();
        switch (call.name()) {
            case "query_user_center_info": {
                Tickets tickets = Tickets.of(call.state(), me.id);
                JSONObject info = me.info();
                info.put("totalticket", String.valueOf(tickets.total));
                info.put("yearticket", String.valueOf(tickets.year));
                info.put("monthticket", String.valueOf(tickets.month));
                JSONArray data = new JSONArray();
                data.add(info);
                return data;
            }
            case "update_user_info":
                update(me, call.required("key", "缺少要修改的项"), call.param("value"));
                call.info("修改成功");
                return "";
            case "update_phone":
                return updatePhone(call, me);
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }

    private static void update(User me, String key, String value) throws ApiException {
        value = value == null ? "" : value.trim();
        switch (key) {
            case "realname":
                if (value.isEmpty()) {
                    throw new ApiException("姓名不能为空");
                }
                me.realname = value;
                break;
            case "sheng":
                me.province = value;
                break;
            case "shi":
                me.city = value;
                break;
            case "intro":
                me.intro = value;
                break;
            case "portrait":
                me.portrait = value;
                break;
            default:
                throw new ApiException("不能修改这一项：" + key);
        }
    }

    private static Object updatePhone(Call call, User me) throws ApiException {
        String phone = UserApi.phone(call);
        String code = call.required("code", "请输入验证码").trim();
        State state = call.state();
        User other = state.userByName(phone);
        if (other != null && other != me) {
            throw new ApiException("该号码已被其他账号使用");
        }
        if (!state.takeCode(phone, code)) {
            throw new ApiException("验证码错误");
        }
        me.username = phone;
        call.info("手机号码已修改");
        return UserApi.secret(me);
    }
}
