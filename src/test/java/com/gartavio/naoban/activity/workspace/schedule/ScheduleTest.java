/*
 * Exercises the schedule screens under Robolectric against the in-process server: each test signs
 * in as ME, creates other accounts with signUp and acts for them with api, which sends a user's id
 * and secret with each call. Screens are reached by clicking through or built directly from an
 * intent, and a picker's result is passed back by hand with ok or receiveResult, so the opener
 * sees a choice only after that step. Besides the views and the server's replies, the tests check
 * the widget's schedule set, both in SharedPreferencesManager and as written to the preferences
 * XML read by savedPrefs.
 */
package com.gartavio.naoban.activity.workspace.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.activity.contacts.ChooseMemberActivity;
import com.gartavio.naoban.activity.contacts.OrganizationListActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The schedule list and detail with delete, adding a schedule with people, reminder
 * and repeat, and a schedule for an organization's members; the widget's schedule set they keep.
 */
public class ScheduleTest extends AppTestBase {

    /**
     * The phone number each test signs in as; the detail's author field shows it.
     */
    private static final String ME = "13912345678";

    @Test
    public void aScheduleWithAColleagueShowsInBothUnfinishedListsAndOpensInDetail() throws Exception {
        // The colleague is registered before signIn, so the app ends up signed in as ME, whose id
        // and secret me() then reads from the preferences.
        String[] colleague = signUp("13800000001");
        MainActivity main = signIn(ME);
        api(colleague, "add_contact", "id", me()[0]);
        api(me(), "accept_add_request", "id", colleague[0]);

        main.findViewById(R.id.btn_in_workspaceFragment_of_schedule).performClick();
        ScheduleListActivity list = next(main, ScheduleListActivity.class);
        list.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        AddScheduleActivity add = next(list, AddScheduleActivity.class);
        // The start time is set through the dialog and the text it shows is kept, to be compared
        // later with the server's starttime and the detail.
        String start = tomorrowAtHalfPastNine(add);
        ((EditText) add.findViewById(R.id.et_in_addScheduleActivity_of_taskName)).setText(" 周会 ");
        ((EditText) add.findViewById(R.id.et_in_addScheduleActivity_of_taskContent)).setText("三楼会议室");
        ChooseContactActivity contacts = pick(add, R.id.ll_in_addScheduleActivity_of_member, ChooseContactActivity.class);
        // The contact picker lists the colleague and ME; two rows mean it has finished loading.
        waitFor("the contacts", () -> rows(contacts, R.id.rv_in_chooseContactActivity_of_contact).size() == 2);
        rows(contacts, R.id.rv_in_chooseContactActivity_of_contact).get(0).performClick(); // the colleague
        ok(add, contacts);
        ChooseNoticeTimeActivity notice = pick(add, R.id.ll_in_addScheduleActivity_of_notice, ChooseNoticeTimeActivity.class);
        // Ticking one hour makes the server store alarm 60, and the week button below makes loop
        // week.
        notice.findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_one_hour).performClick();
        ok(add, notice);
        add.findViewById(R.id.rBtn_in_addScheduleActivity_of_week_recycle).performClick();
        add.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the schedule added", add::isFinishing);

        String entry = "1:周会:三楼会议室";
        assertEquals(Collections.singleton(entry), SharedPreferencesManager.getInstance().getSchedules());
        // Besides the in-memory set, the saved XML must hold the entry as a string element.
        waitFor("the widget set saved", () -> savedPrefs().contains("<string>" + entry + "</string>"));
        // The colleague's own list is fetched with his credentials, which shows the schedule
        // reached him with its start, repeat and reminder.
        JSONObject row = api(colleague, "schedule_list", "lifecycle", "enable", "page", "1")
                .getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals(Arrays.asList("周会", start, "week", "60"), Arrays.asList(row.getString("title"),
                row.getString("starttime"), row.getString("loop"), row.getString("alarm")));

        // An empty RESULT_OK result from the add screen is delivered by hand to make the list
        // reload.
        shadowOf(list).receiveResult(new Intent(list, AddScheduleActivity.class), Activity.RESULT_OK, new Intent());
        waitFor("the reloaded list", () -> titles(list).equals(Collections.singletonList("周会")));
        rows(list, R.id.rv_in_scheduleListActivity_of_schedules).get(0).performClick();
        ScheduleInfoActivity info = next(list, ScheduleInfoActivity.class);
        assertEquals(Arrays.asList("周会", start, "三楼会议室", ME, "提前60分钟提醒"), texts(info,
                R.id.tv_in_scheduleInfoActivity_title, R.id.tv_in_scheduleInfoActivity_of_startTime,
                R.id.tv_in_scheduleInfoActivity_of_content, R.id.tv_in_scheduleInfoActivity_of_author,
                R.id.tv_in_scheduleInfoActivity_of_alarm));
    }

    @Test
    public void aPastScheduleShowsUnderFinishedAndDeletingOneTakesItOutOfListAndWidget() throws Exception {
        signIn(ME);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long day = 24 * 3600 * 1000L;
        api(me(), "add_schedule", "title", "昨天的会", "starttime", format.format(System.currentTimeMillis() - day));
        api(me(), "add_schedule", "title", "明天的会", "content", "带电脑", "starttime",
                format.format(System.currentTimeMillis() + day));
        // The widget set is seeded with the entry of tomorrow's schedule, id 2, and an unrelated
        // one, so the delete can be checked to remove only the matching entry.
        SharedPreferencesManager.getInstance().setSchedules(new HashSet<>(Arrays.asList("2:明天的会:带电脑", "9:别的:")));

        ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class).setup().get();
        waitFor("the unfinished", () -> titles(list).equals(Collections.singletonList("明天的会")));
        list.findViewById(R.id.rBtn_in_scheduleListActivity_of_scheduleState_finished).performClick();
        waitFor("the finished", () -> titles(list).equals(Collections.singletonList("昨天的会")));
        TextView finished = rows(list, R.id.rv_in_scheduleListActivity_of_schedules).get(0)
                .findViewById(R.id.tv_in_schedule_list_item_of_title);
        // Finished rows draw their title struck through.
        assertTrue((finished.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        list.findViewById(R.id.rBtn_in_scheduleListActivity_of_scheduleState_unFinished).performClick();
        waitFor("the unfinished again", () -> titles(list).equals(Collections.singletonList("明天的会")));
        rows(list, R.id.rv_in_scheduleListActivity_of_schedules).get(0).performClick();
        ScheduleInfoActivity info = next(list, ScheduleInfoActivity.class);
        // On this detail the title bar's right button deletes the schedule.
        info.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the delete", info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Only the deleted schedule's entry leaves the set; 9:别的: stays.
        assertEquals(Collections.singleton("9:别的:"), SharedPreferencesManager.getInstance().getSchedules());
        waitFor("the widget set saved", () -> !savedPrefs().contains("明天的会") && savedPrefs().contains("9:别的:"));

        shadowOf(list).receiveResult(new Intent(list, ScheduleInfoActivity.class), Activity.RESULT_OK, shadowOf(info).getResultIntent());
        waitFor("the reloaded list", () -> titles(list).isEmpty());
        // On the server, the enable list of this user is now empty.
        assertEquals(0, api(me(), "schedule_list", "lifecycle", "enable").getJSONObject("data").getIntValue("total"));
        assertARefusedPullEnds(list, list.findViewById(R.id.rv_in_scheduleListActivity_of_schedules));
    }

    @Test
    public void anOrganizationScheduleReachesThePickedMembersOnly() throws Exception {
        String[] picked = signUp("13800000001");
        String[] other = signUp("13800000002");
        signIn(ME);
        api(me(), "apply_organization", "name", "研发部");
        // The organization is the first one on the fresh server, hence id 1, and both users are
        // added in one call as a comma-separated userid list.
        api(me(), "manager_organization", "operate", "addmember", "id", "1", "userid", picked[0] + "," + other[0]);

        OrganizationListActivity org = Robolectric.buildActivity(OrganizationListActivity.class,
                new Intent().putExtra("organizationId", 1)).setup().get();
        TextView manage = org.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        // The manage popup can be opened only after the title button reads 管理.
        waitFor("the manage button", () -> "管理".equals(manage.getText().toString()));
        manage.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_in_popuwindow_of_group_schedule).performClick();
        AddGroupScheduleActivity add = next(org, AddGroupScheduleActivity.class);
        ((EditText) add.findViewById(R.id.et_in_addScheduleActivity_of_taskName)).setText("季度总结");
        ChooseMemberActivity members = pick(add, R.id.ll_in_addScheduleActivity_of_member, ChooseMemberActivity.class);
        // Three rows: ME first, then the two members, so row 1 is the picked user.
        waitFor("the members", () -> rows(members, R.id.rv_in_chooseMemberActivity_of_member).size() == 3);
        rows(members, R.id.rv_in_chooseMemberActivity_of_member).get(1).performClick();
        ok(add, members);
        add.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the schedule added", add::isFinishing);

        assertEquals(Collections.singleton("1:季度总结:"), SharedPreferencesManager.getInstance().getSchedules());
        waitFor("the widget set saved", () -> savedPrefs().contains("<string>1:季度总结:</string>"));
        // Each user's own disenable total shows that only the picked user received the schedule.
        assertEquals(1, api(picked, "schedule_list", "lifecycle", "disenable").getJSONObject("data").getIntValue("total"));
        assertEquals(0, api(other, "schedule_list", "lifecycle", "disenable").getJSONObject("data").getIntValue("total"));
    }

    @Test
    public void theReminderPickerReturnsTheOneTickedLeadTimeElseThirtyMinutes() {
        ChooseNoticeTimeActivity notice = Robolectric.buildActivity(ChooseNoticeTimeActivity.class).setup().get();
        CheckBox hour = notice.findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_one_hour);
        CheckBox threeHours = notice.findViewById(R.id.cb_in_chooseNoticeTimeActivity_of_three_hour);
        List<String> returned = new ArrayList<>();
        // Four rounds, each confirming and reading noticeTime: nothing ticked, then the hour, then
        // three hours, then three hours again.
        for (View tick : new View[]{null, hour, threeHours, threeHours}) {
            if (tick != null) {
                tick.performClick();
            }
            notice.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
            returned.add(shadowOf(notice).getResultIntent().getStringExtra("noticeTime"));
        }
        // the three hours replace the hour; taking them off again leaves nothing ticked
        assertEquals(Arrays.asList("30", "60", "180", "30"), returned);
        assertFalse(hour.isChecked());
    }

    // ---------------------------------------------------------------- helpers

    /** Sets the start time to tomorrow 09:30 with the date-time picker; the text it shows. */
    private static String tomorrowAtHalfPastNine(AddScheduleActivity add) {
        add.findViewById(R.id.ll_in_addScheduleActivity_of_startTime).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar c = Calendar.getInstance();
        // Adding one day through Calendar carries over into the next month or year where needed.
        c.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialog.findViewById(R.id.dp_in_dateTimePickDialog_of_date))
                .updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.tp_in_dateTimePickDialog_of_time);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the text view shows the chosen time before it is
        // read.
        ShadowLooper.idleMainLooper();
        String shown = ((TextView) add.findViewById(R.id.tv_in_addScheduleActivity_of_startTime)).getText().toString();
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()) + " 09:30:00", shown);
        return shown;
    }

    /** Clicks the row that opens a picker for a result; the picker. */
    private static <T extends Activity> T pick(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        return next(from, cls);
    }

    /** Confirms a picker and hands its result back to the screen that opened it. */
    private static void ok(Activity to, Activity picker) {
        picker.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The request intent is rebuilt from the picker's class, so ok needs no access to the
        // intent the picker was started with.
        shadowOf(to).receiveResult(new Intent(to, picker.getClass()), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    private static List<View> rows(Activity activity, int list) {
        RecyclerView rv = recycler(activity.findViewById(list));
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
            // Positions that have no bound view holder yet give null and are left out, so the list
            // can be shorter than the adapter's count.
            if (holder != null) {
                rows.add(holder.itemView);
            }
        }
        return rows;
    }

    /** The RecyclerView inside a pull-to-refresh view. */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        // Depth-first search of the children; it returns null when no RecyclerView is found at any
        // depth.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView rv = recycler(((ViewGroup) view).getChildAt(i));
            if (rv != null) {
                return rv;
            }
        }
        return null;
    }

    private static List<String> titles(ScheduleListActivity list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list, R.id.rv_in_scheduleListActivity_of_schedules)) {
            titles.add(((TextView) row.findViewById(R.id.tv_in_schedule_list_item_of_title)).getText().toString());
        }
        return titles;
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) activity.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** The app's preferences file as written to disk. */
    private static String savedPrefs() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/"
                + SharedPreferencesManager.KEY.SP_NAME + ".xml");
        // A missing file reads as an empty string, so the callers' contains checks keep waiting
        // until the file is written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    private static String[] me() {
        // The order {id, secret} is the one api reads as user[0] and user[1].
        return new String[]{SharedPreferencesManager.getInstance().getId(), SharedPreferencesManager.getInstance().getSecrete()};
    }

    /** A user registered on another device: {id, secret}. */
    /** An api call by {id, secret} with the params given as name, value, ...; the reply (code 0). */
    private static JSONObject api(String[] user, String name, String... params) throws Exception {
        StringBuilder query = new StringBuilder("api/" + name + "?user=" + user[0] + "&password=" + user[1]);
        // Params come as name, value pairs: only the values are URL-encoded, and an odd count
        // would index past the end of the array.
        for (int i = 0; i < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // The whole reply is returned, and callers take data out of it themselves.
        return serverGet(query.toString());
    }
}
