/*
 * Tests for the notice centre and the statistics pages, which create users, tasks and contacts
 * through the Api helper and read back the lists the screens show. Notices are checked for paging,
 * for the unread count kept in SharedPreferencesManager, and for the reload after a notice's
 * screen hands back its result. The statistics tests finish tasks through a request and an
 * acceptance, moving the finish time on the server where needed, then check the on-time and
 * overdue lists and the work-ticket ranking under each period button.
 */
package com.gartavio.naoban.activity.workspace;

import android.view.View;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.workspace.notice.NoticeCenterActivity;
import com.gartavio.naoban.activity.workspace.notice.NoticeInfoActivity;
import com.gartavio.naoban.activity.workspace.statistics.CountActivity;
import com.gartavio.naoban.activity.workspace.statistics.OnTimeActivity;
import com.gartavio.naoban.activity.workspace.statistics.OverTimeActivity;
import com.gartavio.naoban.activity.workspace.statistics.WorkTicketActivity;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;

import org.junit.Test;

import java.util.Calendar;

import server.Backdate;

import static org.junit.Assert.assertEquals;

/**
 * The notice centre (a friend request, a task notice) and the statistics (on time
 * and overdue with their day counts, the work-ticket ranking by each count).
 */
public class NoticesAndStatisticsTest extends WorkspaceTestBase {

    /**
     * The second user's phone, shared by all the tests here.
     */
    private static final String B = "13900000002";

    @Test
    public void friendRequestOpenedFromTheNoticeCentreIsAcceptedAndTheListReloads() throws Exception {
        MainActivity main = signIn("13900000001");
        Api me = Api.current();
        Api friend = Api.register(B);
        // Eleven task notices plus one friend request give 12 unread notices; the first page is
        // expected to show 10 rows and a pull-up the remaining 2.
        for (int i = 1; i <= 11; i++) {
            friend.addTask("任务" + i, me, 3);
        }
        friend.call("add_contact", "id", me.id);
        NoticeCenterActivity center = noticeCentre(main);
        View rows = center.findViewById(R.id.rv_in_noticeCenterActivity_of_notice);
        waitForRows(rows, 10);
        assertEquals(12, SharedPreferencesManager.getInstance().getUnreadNoticeCount());
        center.onPullUpToRefresh((PullToRefreshBase) rows);
        waitForRows(rows, 12);
        // The friend request, sent last, is expected in the top row.
        assertEquals(B + "请求添加你为好友", text(rows, 0, R.id.tv_in_notice_list_of_noticeContent));

        row(rows, 0).performClick();
        NoticeInfoActivity request = next(center, NoticeInfoActivity.class);
        request.findViewById(R.id.btn_in_noticeInfoActivity_of_accept).performClick();
        waitFor("the answer", request::isFinishing);
        answer(center, request);
        // Accepting removes the request, so the unread count drops from 12 to 11.
        waitFor("the reload", () -> SharedPreferencesManager.getInstance().getUnreadNoticeCount() == 11);
        // the first page again, not the second one in its place
        assertEquals(10, rowCount(rows));
        assertEquals(B + "给你分配了一个任务", text(rows, 0, R.id.tv_in_notice_list_of_noticeContent));
        // After accepting, the signed-in user's contact list holds exactly one entry.
        assertEquals(1, ((com.alibaba.fastjson.JSONArray) me.call("query_contacts_list")).size());
    }

    @Test
    public void taskNoticeOpensItsTaskAndIsRemoved() throws Exception {
        MainActivity main = signIn("13900000001");
        Api me = Api.current();
        // addTask returns the new task's id, checked below against the intent extra.
        int id = Api.register(B).addTask("写周报", me, 3);
        NoticeCenterActivity center = noticeCentre(main);
        View rows = center.findViewById(R.id.rv_in_noticeCenterActivity_of_notice);
        waitForRows(rows, 1);
        assertEquals(1, SharedPreferencesManager.getInstance().getUnreadNoticeCount());

        row(rows, 0).performClick();
        TaskInfoActivity info = next(center, TaskInfoActivity.class);
        assertEquals(id, info.getIntent().getIntExtra("taskId", 0));
        // Opening the task notice must remove it on the server; the wait also covers the task
        // screen finishing its layout.
        waitFor("the notice to go", () -> me.notices().isEmpty()
                && info.findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle) != null);
        info.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        answer(center, info);
        // Back in the centre the list reloads empty and the unread count follows to 0.
        waitForRows(rows, 0);
        assertEquals(0, SharedPreferencesManager.getInstance().getUnreadNoticeCount());
        assertARefusedPullEnds(center, rows);
    }

    @Test
    public void finishedTasksSplitIntoOnTimeAndOverdueWithTheirDays() throws Exception {
        MainActivity main = signIn("13900000001");
        Api me = Api.current();
        Api leader = Api.register(B);
        // Passing null keeps the finish time the server recorded; the two values are expected to
        // show as whole days, 2.5 as 2天 on time and -1.5 as 1天 overdue.
        finish(me, me.addTask("按时的", leader, 2.5), leader, null);
        finish(me, me.addTask("超时的", leader, -1.5), leader, null);
        CountActivity count = statistics(main);

        count.findViewById(R.id.rl_onTime).performClick();
        OnTimeActivity onTime = next(count, OnTimeActivity.class);
        View rows = onTime.findViewById(R.id.rv_count_onTime);
        waitForRows(rows, 1);
        assertEquals(B + " 按时的 2天", text(rows, 0, R.id.tv_count_ontime_name) + " "
                + text(rows, 0, R.id.tv_count_ontime_task_name) + " " + text(rows, 0, R.id.tv_count_ontime_data));
        count.findViewById(R.id.rl_overTime).performClick();
        OverTimeActivity overTime = next(count, OverTimeActivity.class);
        View overdue = overTime.findViewById(R.id.rv_count_overTime);
        waitForRows(overdue, 1);
        assertEquals(B + " 超时的 1天", text(overdue, 0, R.id.tv_count_overtime_name) + " "
                + text(overdue, 0, R.id.tv_count_overtime_task_name) + " " + text(overdue, 0, R.id.tv_count_overtime_data));
        assertARefusedPullEnds(overTime, overdue);
        assertARefusedPullEnds(onTime, rows);
    }

    @Test
    public void rankingOrdersByTheChosenCount() throws Exception {
        MainActivity main = signIn("13900000001");
        Api me = Api.current();
        Api b = Api.register(B);
        Api c = Api.register("13900000003");
        Api d = Api.register("13900000004");
        me.organization(b, c, d);
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // a moment of this year outside this month
        String thisYear = year + (now.get(Calendar.MONTH) == Calendar.JANUARY ? "-07-01" : "-01-01") + " 10:00:00";
        // b's 10 tickets are finished last year, c's 4 now, and d's 6 this year but outside this
        // month, so each period button ranks a different set.
        finish(me, me.addTask("b", b, 3, "ticket", 10), b, (year - 1) + "-06-01 10:00:00");
        finish(me, me.addTask("c", c, 3, "ticket", 4), c, null);
        finish(me, me.addTask("d", d, 3, "ticket", 6), d, thisYear);

        CountActivity count = statistics(main);
        count.findViewById(R.id.rl_work).performClick();
        WorkTicketActivity ranking = next(count, WorkTicketActivity.class);
        View rows = ranking.findViewById(R.id.rv_count_workTicket);
        // Four rows are expected, one for each person in the organization, the signed-in user
        // included.
        waitForRows(rows, 4);
        // The default ranking counts everything, so b's 10 come first, ahead of d's 6.
        assertEquals(B + " 10个, 13900000004 6个", top(rows));
        ranking.findViewById(R.id.rb_in_countActivity_of_year).performClick();
        // Under the year button b's tickets from last year drop out, leaving d's 6 ahead of c's 4.
        assertEquals("13900000004 6个, 13900000003 4个", top(rows));
        ranking.findViewById(R.id.rb_in_countActivity_of_month).performClick();
        // Under the month button only c's 4 count; the second row is not compared.
        assertEquals("13900000003 4个", top(rows).split(", ")[0]);
    }

    // ---------------------------------------------------------------- helpers

    private static NoticeCenterActivity noticeCentre(MainActivity main) {
        // Both helpers reach their screens through the workspace tab's views.
        workspace(main).findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        return next(main, NoticeCenterActivity.class);
    }

    private static CountActivity statistics(MainActivity main) {
        workspace(main).findViewById(R.id.btn_in_workspaceFragment_of_statistics).performClick();
        return next(main, CountActivity.class);
    }

    /** The leader asks for acceptance and the author accepts; then, if given, the finish time is moved. */
    private static void finish(Api author, int id, Api leader, String finishtime) throws Exception {
        // The leader must request acceptance before the author can accept; the order of the two
        // calls matters.
        leader.call("request_task_acceptance", "id", id);
        author.call("ensure_task_acceptance", "id", id);
        if (finishtime != null) {
            // Backdate rewrites the stored finish time so the task falls in the wanted period.
            Backdate.finished(server, id, finishtime);
        }
    }

    /** The first two rows of the ranking: "name count, name count". */
    private static String top(View rows) {
        // For example "13900000002 10个, 13900000004 6个": each row gives its name and its count.
        return text(rows, 0, R.id.tv_count_work_name) + " " + text(rows, 0, R.id.tv_count_work_number) + ", "
                + text(rows, 1, R.id.tv_count_work_name) + " " + text(rows, 1, R.id.tv_count_work_number);
    }
}
