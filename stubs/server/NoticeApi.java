package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Part of the stand-in app server (see AppServer): the user's notices, those
 * State.leaveNotice left. A notice stays until it is removed (a task notice when its task is opened
 * from it, an invite when it is answered), so {@code total} is also the unread count.
 * <pre>
 * api/query_notice_message   page (1.., 10 a page; absent or -1 all): {list: [{id, type, content,
 *                            from, realName, userName}], total}, newest first; the names are the
 *                            sender's
 * api/remove_message         id: removes that notice of the user's
 * </pre>
 */
class NoticeApi implements Route {

    NoticeApi(AppServer server) {
        server.api(this, "query_notice_message", "remove_message");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        State state = call.state();
        int me = call.user().id;
        switch (call.name()) {
            case "query_notice_message":
                List<JSONObject> rows = new ArrayList<>();
                for (int i = state.notices.size() - 1; i >= 0; i--) {
                    Notice n = state.notices.get(i);
                    if (n.to == me) {
                        User from = state.user(n.from);
                        JSONObject o = new JSONObject(true);
                        o.put("id", String.valueOf(n.id));
                        o.put("type", n.type);
                        o.put("content", n.content);
                        o.put("from", String.valueOf(n.from));
                        o.put("realName", from == null ? "" : from.realname);
                        o.put("userName", from == null ? "" : from.username);
                        rows.add(o);
                    }
                }
                return TaskApi.page(rows, call.intParam("page", 0));
            case "remove_message":
                int id = call.intParam("id", 0);
                for (Iterator<Notice> it = state.notices.iterator(); it.hasNext(); ) {
                    Notice n = it.next();
                    if (n.id == id && n.to == me) {
                        it.remove();
                        call.info("消息已删除");
                        return "";
                    }
                }
                throw new ApiException("消息不存在");
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
    }
}
