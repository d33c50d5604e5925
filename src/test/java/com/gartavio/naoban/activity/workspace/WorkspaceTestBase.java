package com.gartavio.naoban.activity.workspace;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.fragment.WorkspaceFragment;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the workspace tests: other users acting through the server's HTTP api (as their own
 * phones would), and the list rows and results of the screens.
 */
public abstract class WorkspaceTestBase extends AppTestBase {

    /** A user of the in-process server, calling its api/* paths with his id and secret. */
    protected static class Api {
        public final String id;
        final String password;

        Api(String id, String password) {
            this.id = id;
            this.password = password;
        }

        /** A new account for the phone, by the code from its outbox. */
        static Api register(String phone) throws Exception {
            String[] secret = signUp(phone);
            return new Api(secret[0], secret[1]);
        }

        /** The user signed in on the app. */
        static Api current() {
            SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
            return new Api(prefs.getId(), prefs.getSecrete());
        }

        /** Makes this user the one the app is signed in as. */
        void use() {
            SharedPreferencesManager.getInstance().setId(id);
            SharedPreferencesManager.getInstance().setSecrete(password);
        }

        /** Calls api/name with the key-value pairs; the reply must have code 0; its data. */
        Object call(String name, Object... params) throws Exception {
            StringBuilder url = new StringBuilder("api/" + name + "?user=" + id + "&password=" + password);
            for (int i = 0; i < params.length; i += 2) {
                url.append('&').append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            return serverGet(url.toString()).get("data");
        }

        /** A task for {@code leader}, from now until {@code days} later (negative: already over). */
        int addTask(String title, Api leader, double days, Object... more) throws Exception {
            long now = System.currentTimeMillis();
            List<Object> params = new ArrayList<>();
            for (Object o : new Object[]{"title", title, "leader", leader.id, "starttime", date(now - 5 * DAY),
                    "endtime", date(now + (long) (days * DAY))}) {
                params.add(o);
            }
            for (Object o : more) {
                params.add(o);
            }
            return ((JSONObject) call("add_task_info", params.toArray())).getIntValue("id");
        }

        /** The task as query_ticket_info answers it to this user. */
        JSONObject task(int id) throws Exception {
            return (JSONObject) call("query_ticket_info", "id", id);
        }

        /** The titles of query_task_list with these params. */
        List<String> titles(Object... params) throws Exception {
            List<String> titles = new ArrayList<>();
            JSONArray list = ((JSONObject) call("query_task_list", params)).getJSONArray("list");
            for (int i = 0; i < list.size(); i++) {
                titles.add(list.getJSONObject(i).getString("title"));
            }
            return titles;
        }

        /** "type:content" of each of this user's notices, newest first. */
        List<String> notices() throws Exception {
            List<String> notices = new ArrayList<>();
            JSONArray list = ((JSONObject) call("query_notice_message")).getJSONArray("list");
            for (int i = 0; i < list.size(); i++) {
                notices.add(list.getJSONObject(i).getString("type") + ":" + list.getJSONObject(i).getString("content"));
            }
            return notices;
        }

        /** The id of the organization this user applies for (approved at once), with the members given. */
        int organization(Api... members) throws Exception {
            call("apply_organization", "name", "研发部");
            int id = ((JSONArray) call("query_root_organization_list")).getJSONObject(0).getIntValue("id");
            for (Api m : members) {
                call("manager_organization", "operate", "addmember", "id", id, "userid", m.id);
            }
            return id;
        }
    }

    protected static final long DAY = 24L * 60 * 60 * 1000;

    protected static String date(long millis) {
        return DateUtils.dateToStr(new java.util.Date(millis), "yyyy-MM-dd HH:mm:ss");
    }

    /** The workspace tab's view in the main screen. */
    protected static View workspace(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof WorkspaceFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no workspace tab");
    }

    /** The list inside a pull-to-refresh view, laid out so that its rows exist. */
    protected static RecyclerView list(View ptr) {
        RecyclerView rv = (RecyclerView) ((ViewGroup) ptr).getChildAt(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv;
    }

    protected static int rowCount(View ptr) {
        return list(ptr).getAdapter().getItemCount();
    }

    protected static View row(View ptr, int position) {
        return list(ptr).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a row's text view. */
    protected static String text(View ptr, int position, int textId) {
        return ((TextView) row(ptr, position).findViewById(textId)).getText().toString();
    }

    /** Waits until the list holds {@code count} rows. */
    protected static void waitForRows(final View ptr, final int count) throws Exception {
        waitFor(count + " rows", () -> rowCount(ptr) == count);
    }

    /** Hands the result {@code child} finished with back to {@code opener}, as the system would. */
    protected static void answer(Activity opener, Activity child) {
        Intent data = shadowOf(child).getResultIntent();
        shadowOf(opener).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), data);
    }
}
