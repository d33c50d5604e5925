/*
 * Drives the task screens end to end under Robolectric against the in-process server, checking
 * both what the screens show and what the server answers through Api calls. Each test either signs
 * in through the main screen or switches the app's stored credentials with Api.use, then clicks
 * through from the workspace or builds an activity directly from an intent. Results of child
 * screens are handed back by hand with answer, so a choice made in a picker reaches its opener
 * only after that call. The helpers at the end find rows inside the pull-to-refresh lists, open a
 * detail once its title bar offers an expected action, and turn a role's visible controls into one
 * string that can be compared.
 */
package com.gartavio.naoban.activity.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.activity.contacts.ChooseMemberActivity;
import com.gartavio.naoban.activity.workspace.task.AddGroupTaskActivity;
import com.gartavio.naoban.activity.workspace.task.AddTaskActivity;
import com.gartavio.naoban.activity.workspace.task.AttachmentListActivity;
import com.gartavio.naoban.activity.workspace.task.MemberTaskListActivity;
import com.gartavio.naoban.activity.workspace.task.PriorityActivity;
import com.gartavio.naoban.activity.workspace.task.StoppedTaskInfoActivity;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
import com.gartavio.naoban.activity.workspace.task.TaskListActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task list, adding a task, the detail by role, attachments, a member's tasks,
 * a task for an organization; then the roles' controls and the list's paging.
 */
public class TasksTest extends WorkspaceTestBase {

    @Test
    public void addedTaskShowsInTheLeadersAndAuthorsListsAndInTheWidget() throws Exception {
        // Api.register below only creates accounts on the server and never calls use, so the app
        // stays signed in as this first number while the friend acts through the api.
        MainActivity main = signIn("13900000001");
        Api me = Api.current();
        Api friend = Api.register("13900000002");
        // The friend sends the request and the user accepts it, which puts the friend into the
        // contact pickers used below.
        friend.call("add_contact", "id", me.id);
        me.call("accept_add_request", "id", friend.id);
        // the copy picker (queryMode 2) lists the people of the user's organizations
        me.organization(friend);

        workspace(main).findViewById(R.id.btn_in_workspaceFragment_of_task).performClick();
        TaskListActivity list = next(main, TaskListActivity.class);
        list.findViewById(R.id.btn_in_taskListActivity_of_add).performClick();
        AddTaskActivity add = next(list, AddTaskActivity.class);
        ((EditText) add.findViewById(R.id.et_in_addTaskActivity_of_taskName)).setText("写周报");
        ((EditText) add.findViewById(R.id.et_in_addTaskActivity_of_taskContent)).setText("本周进展");
        // each picker lists the friend, then the user himself
        pick(add, ChooseContactActivity.class, R.id.ll_in_addTaskActivity_of_responsibility_person, R.id.rv_in_chooseContactActivity_of_contact, 1);
        // Row 1 makes the user himself responsible and row 0 puts the friend on copy, so the
        // user's own list shows the task and the friend finds it through his own query.
        pick(add, ChooseContactActivity.class, R.id.ll_in_addTaskActivity_of_carbon_copy, R.id.rv_in_chooseContactActivity_of_contact, 0);
        add.findViewById(R.id.ll_in_addTaskActivity_of_priority).performClick();
        PriorityActivity priority = next(add, PriorityActivity.class);
        priority.findViewById(R.id.cb_priority_of_urgency).performClick();
        priority.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The priority choice reaches the add screen only through answer; reopening the picker
        // right after checks that the chosen urgency is passed back in as the current value.
        answer(add, priority);
        add.findViewById(R.id.ll_in_addTaskActivity_of_priority).performClick();
        assertTrue(((CheckBox) next(add, PriorityActivity.class).findViewById(R.id.cb_priority_of_urgency)).isChecked());
        add.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // Submitting stores the task on the server and finishes the add screen; answer then hands
        // its result to the list, which must show the new row.
        waitFor("the task to be stored", add::isFinishing);
        answer(list, add);

        View rows = list.findViewById(R.id.rv_in_taskListActivity_of_tasks);
        waitForRows(rows, 1);
        assertEquals("写周报", text(rows, 0, R.id.tv_in_task_list_item_of_title));
        // The copy filter comes out empty because the user is the responsible person, not a copy;
        // the publish filter shows the task again because he also created it.
        list.findViewById(R.id.btn_in_taskListActivity_of_copy).performClick();
        waitForRows(rows, 0);
        list.findViewById(R.id.btn_in_taskListActivity_of_publish).performClick();
        waitForRows(rows, 1);
        assertEquals(Collections.singletonList("写周报"), friend.titles("mine", 3));
        assertEquals("紧急", me.task(1).getString("priority"));
        // Widget entries have the form id:title:content, and this is the first task on the fresh
        // server, hence id 1, the same id read back just above.
        assertEquals(Collections.singleton("1:写周报:本周进展"), SharedPreferencesManager.getInstance().getTasks());
    }

    @Test
    public void leaderReportsProgressAndAsksForAcceptanceThenTheAuthorAccepts() throws Exception {
        MainActivity main = signIn("13900000001");
        Api leader = Api.current();
        Api author = Api.register("13900000002");
        // The second user creates the task with the signed-in user as responsible person and an
        // end three days from now; the returned id is what the server's notices and task queries
        // refer to.
        int id = author.addTask("写周报", leader, 3);

        TaskListActivity list = taskList(main);
        // The responsible person's detail offers 申请验收 in its title bar, and open waits for that
        // text before returning.
        TaskInfoActivity info = open(list, "申请验收");
        ((EditText) info.findViewById(R.id.et_in_taskInfoActivity_of_completionRatio)).setText("60");
        info.findViewById(R.id.btn_in_taskInfoActivity_of_update_taskProgress).performClick();
        // Clicking update sends the typed 60 to the server, where it comes back as the task's
        // progress string.
        waitFor("the progress", () -> "60".equals(author.task(id).getString("progress")));
        info.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // no attachment to add first: ask now
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the request", info::isFinishing);
        // The author gets a requestfinish notice whose content is the task id.
        assertEquals(Collections.singletonList("requestfinish:" + id), author.notices());

        // Signing in as the second number switches the app to the author; publish is clicked so
        // that the list shows the tasks he created.
        main = signIn("13900000002");
        list = taskList(main);
        list.findViewById(R.id.btn_in_taskListActivity_of_publish).performClick();
        info = open(list, "验收");
        info.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The accept action lives in a popup window, which popup finds as the latest one the
        // application showed.
        popup().findViewById(R.id.btn_in_popuwindow_of_accept).performClick();
        waitFor("the acceptance", info::isFinishing);
        answer(list, info);
        View rows = list.findViewById(R.id.rv_in_taskListActivity_of_tasks);
        // Once accepted, the task leaves the list shown and is found under the finished state,
        // where it opens in the stopped-task detail.
        waitForRows(rows, 0);
        list.findViewById(R.id.rBtn_in_taskListActivity_of_taskState_finished).performClick();
        waitForRows(rows, 1);
        row(rows, 0).performClick();
        StoppedTaskInfoActivity finished = next(list, StoppedTaskInfoActivity.class);
        assertEquals("写周报", ((TextView) finished.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskTitle)).getText().toString());
        assertEquals(Collections.singletonList("写周报"), leader.titles("mine", 2, "status", "finished"));
        // Notices are newest first: the acceptance, then the assignment sent when the task was
        // created.
        assertEquals(Arrays.asList("agreefinish:" + id, "assignedtask:" + id), leader.notices());
    }

    @Test
    public void uploadedAttachmentIsListedAndServedBack() throws Exception {
        Api me = Api.register("13900000001");
        // Registering alone does not sign the app in; use stores this user's id and secret so the
        // screens act as him.
        me.use();
        int id = me.addTask("写周报", me, 3);
        TaskInfoActivity info = detail(id, false);
        info.findViewById(R.id.ll_in_userCenterActivity_of_attachment).performClick();
        AttachmentListActivity attachments = next(info, AttachmentListActivity.class);
        attachments.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        popup().findViewById(R.id.btn_in_popuwindow_of_add).performClick();
        // The add action starts a content picker; its intent is taken from the shadow and answered
        // with a file URI below, standing in for a file chooser.
        Intent pick = shadowOf(attachments).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        byte[] content = "进展：60%".getBytes("UTF-8");
        // The name holds a space and Chinese text, and both the listed name and the stored path
        // are checked to keep it unchanged.
        File file = new File(attachments.getCacheDir(), "周报 1.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        shadowOf(attachments).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        View rows = attachments.findViewById(R.id.rv_in_attachmentListActivity_of_group);
        waitForRows(rows, 1);
        assertEquals("周报 1.txt", text(rows, 0, R.id.tv_in_attachmentListItem_of_name));
        // The server's attachment field is a list of paths, each followed by a comma, so a single
        // upload ends with the file name and one comma.
        assertTrue(me.task(id).getString("attachment").endsWith("/周报 1.txt,"));
        row(rows, 0).performClick();
        // Clicking the row starts an activity whose data string is the file's address; downloading
        // it must give back exactly the bytes written above.
        assertArrayEquals(content, download(shadowOf(attachments).getNextStartedActivity().getDataString()));
        attachments.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        answer(info, attachments);
        // Leaving the list returns a result that makes the detail show an attachment count of one.
        assertEquals("1个附件", ((TextView) info.findViewById(R.id.tv_in_taskInfoActivity_of_attachment)).getText().toString());
    }

    @Test
    public void managerListsAMembersTasksAndOpensOne() throws Exception {
        Api manager = Api.register("13900000001");
        Api member = Api.register("13900000002");
        // The manager owns the organization and adds the member, so he may list that member's
        // tasks.
        int organization = manager.organization(member);
        member.addTask("整理文档", member, 3);
        manager.use();
        // as the organization's manage menu starts it: the organization's id as an int
        MemberTaskListActivity tasks = Robolectric.buildActivity(MemberTaskListActivity.class,
                new Intent().putExtra("id", organization).putExtra("memberId", member.id)).setup().get();
        View rows = tasks.findViewById(R.id.rv_in_memberTaskListActivity_of_contact);
        waitForRows(rows, 1);
        assertEquals("整理文档", text(rows, 0, R.id.tv_in_task_list_item_of_title));
        row(rows, 0).performClick();
        TaskInfoActivity info = next(tasks, TaskInfoActivity.class);
        waitFor("the detail", () -> info.findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle) != null);
        assertEquals("整理文档", ((TextView) info.findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle)).getText().toString());

        // while the member is out the pull is refused; once he is back the next pull shows his new task
        manager.call("manager_organization", "operate", "cancelmember", "id", organization, "userid", member.id);
        pull(rows);
        waitFor("the refusal", () -> "你无权查看该成员的任务".equals(ShadowToast.getTextOfLatestToast()));
        manager.call("manager_organization", "operate", "addmember", "id", organization, "userid", member.id);
        member.addTask("写总结", member, 3);
        pull(rows);
        // Two rows mean the pull reloaded the whole list, old task and new one, after the member
        // was added back.
        waitForRows(rows, 2);
    }

    @Test
    public void organizationTaskReachesThePickedMembers() throws Exception {
        Api owner = Api.register("13900000001");
        Api leader = Api.register("13900000002");
        Api copy = Api.register("13900000003");
        // The owner applies for the organization and adds both users, so the member picker lists
        // owner, leader and copy in that order.
        int organization = owner.organization(leader, copy);
        owner.use();
        AddGroupTaskActivity add = Robolectric.buildActivity(AddGroupTaskActivity.class,
                new Intent().putExtra("type", 1).putExtra("id", organization)).setup().get();
        ((EditText) add.findViewById(R.id.et_in_addTaskActivity_of_taskName)).setText("季度盘点");
        // the organization's people: the owner, then the members
        pick(add, ChooseMemberActivity.class, R.id.ll_in_addTaskActivity_of_responsibility_person, R.id.rv_in_chooseMemberActivity_of_member, 1);
        // Row 1 (leader) becomes responsible and row 2 (copy) goes on copy; the server queries
        // below check that each got the task.
        pick(add, ChooseMemberActivity.class, R.id.ll_in_addTaskActivity_of_carbon_copy, R.id.rv_in_chooseMemberActivity_of_member, 2);
        add.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the task to be stored", add::isFinishing);
        assertEquals(Collections.singletonList("季度盘点"), leader.titles("mine", 2, "status", "doing"));
        assertEquals(Collections.singletonList("季度盘点"), copy.titles("mine", 3));
    }

    @Test
    public void eachRoleGetsItsControls() throws Exception {
        Api author = Api.register("13900000001");
        Api leader = Api.register("13900000002");
        Api copy = Api.register("13900000003");
        // The extra member pair adds the third user to the task alongside the responsible person.
        int id = author.addTask("写周报", leader, 3, "member", copy.id);
        // Both strings use the format controls builds: each visible button as its name and text,
        // then the editable fields.
        String asLeader = "title 申请验收, ticket 申请调整, status 申请, progress 更新, edits progress";
        String asAuthor = "ticket 确定, status 确定, assessment 评价, edits ticket";
        assertEquals(asLeader, controls(leader, id, false));
        assertEquals(asAuthor, controls(author, id, false));
        // A user who is only on the task gets no visible buttons and no editable field, so the
        // string stays empty.
        assertEquals("", controls(copy, id, false));
        // leader and author at once: the author extra (the statistics' newest tasks) decides
        int own = author.addTask("自己的", author, 3);
        // For a task whose author is also its responsible person, the detail shows the responsible
        // person's controls, and only the author extra switches it to the author's.
        assertEquals(asLeader, controls(author, own, false));
        assertEquals(asAuthor, controls(author, own, true));
    }

    @Test
    public void listLoadsMorePagesUntilTheTotal() throws Exception {
        Api me = Api.register("13900000001");
        // Twelve tasks need two pages: ten rows on the first load and the remaining two on pulling
        // up.
        for (int i = 1; i <= 12; i++) {
            me.addTask("任务" + i, me, 3);
        }
        me.use();
        TaskListActivity list = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        View rows = list.findViewById(R.id.rv_in_taskListActivity_of_tasks);
        waitForRows(rows, 10);
        // While rows remain beyond those shown, both pull directions are enabled; after all twelve
        // are in, only pulling from the start remains.
        assertEquals(PullToRefreshBase.Mode.BOTH, mode(rows));
        list.onPullUpToRefresh((PullToRefreshBase) rows);
        waitForRows(rows, 12);
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, mode(rows));
        // Rows are newest first, so the oldest task, 任务1, sits at the last position, 11.
        assertEquals("任务1", text(rows, 11, R.id.tv_in_task_list_item_of_title));

        // a page still under way when the filter changes is dropped: it neither shows nor counts
        Api.register("13900000002").addTask("别人的", me, 3);
        list.onPullDownToRefresh((PullToRefreshBase) rows);
        waitFor("the reload", () -> "别人的".equals(text(rows, 0, R.id.tv_in_task_list_item_of_title)));
        // A load-more request is started and the filter is changed before its answer comes back;
        // that old page must not be added to the published list.
        list.onPullUpToRefresh((PullToRefreshBase) rows);
        list.findViewById(R.id.btn_in_taskListActivity_of_publish).performClick();
        waitFor("the published ones", () -> "任务12".equals(text(rows, 0, R.id.tv_in_task_list_item_of_title)));
        // Only the first published page of ten shows, and since twelve tasks were published, both
        // pull modes are enabled again.
        assertEquals(10, rowCount(rows));
        assertEquals(PullToRefreshBase.Mode.BOTH, mode(rows));
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the picker from {@code rowId}, takes the row at {@code position} and brings it back. */
    private static void pick(Activity add, Class<? extends Activity> picker, int rowId, int listId, int position) throws Exception {
        add.findViewById(rowId).performClick();
        Activity choose = next(add, picker);
        View rows = choose.findViewById(listId);
        // The picker loads its people asynchronously, so the wait is for the row at position to
        // exist, not for a fixed count.
        waitFor("the people to choose from", () -> rowCount(rows) > position);
        row(rows, position).performClick();
        choose.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The picker's result reaches the add screen only through answer.
        answer(add, choose);
    }

    private static TaskListActivity taskList(MainActivity main) {
        workspace(main).findViewById(R.id.btn_in_workspaceFragment_of_task).performClick();
        return next(main, TaskListActivity.class);
    }

    /** Opens the first row of the list, once the detail offers {@code action} in its title bar. */
    private static TaskInfoActivity open(TaskListActivity list, String action) throws Exception {
        View rows = list.findViewById(R.id.rv_in_taskListActivity_of_tasks);
        waitForRows(rows, 1);
        row(rows, 0).performClick();
        TaskInfoActivity info = next(list, TaskInfoActivity.class);
        Button button = info.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        // Both conditions are needed: the button text depends on the viewer's role and the task's
        // state, and the title view inside the detail's frame appears only once the detail has
        // loaded.
        waitFor("the detail", () -> action.equals(button.getText().toString())
                && info.findViewById(R.id.fl_of_task_info).findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle) != null);
        return info;
    }

    private static TaskInfoActivity detail(int id, boolean author) throws Exception {
        Intent intent = new Intent().putExtra("taskId", id);
        if (author) {
            // Only a true flag adds the extra, so a false call builds the same intent as a plain
            // open.
            intent.putExtra("author", true);
        }
        TaskInfoActivity info = Robolectric.buildActivity(TaskInfoActivity.class, intent).setup().get();
        waitFor("the detail", () -> info.findViewById(R.id.tv_in_taskInfoActivity_of_taskTitle) != null);
        return info;
    }

    /** The controls the detail shows the user: visible buttons with their texts, editable fields. */
    private static String controls(Api user, int id, boolean author) throws Exception {
        // The credentials are switched before the detail is built, so it loads as this user and
        // shows his role's controls.
        user.use();
        TaskInfoActivity info = detail(id, author);
        StringBuilder sb = new StringBuilder();
        String[] names = {"title", "ticket", "status", "progress", "assessment"};
        // buttons and names are parallel arrays: index i pairs the label names[i] with the button
        // id buttons[i].
        int[] buttons = {R.id.btn_in_normalTitle_of_rightBtn, R.id.btn_in_taskInfoActivity_of_submit_workTicket_number,
                R.id.btn_in_taskInfoActivity_of_submit_taskState, R.id.btn_in_taskInfoActivity_of_update_taskProgress,
                R.id.btn_in_taskInfoActivity_of_update_assessment};
        for (int i = 0; i < buttons.length; i++) {
            Button b = info.findViewById(buttons[i]);
            if (b.getVisibility() == View.VISIBLE) {
                // A separator goes only before the second and later entries; for example, visible
                // title and ticket buttons give "title 申请验收, ticket 申请调整".
                sb.append(sb.length() > 0 ? ", " : "").append(names[i]).append(' ').append(b.getText());
            }
        }
        // Editable fields are appended after all the buttons, matching the order of the expected
        // strings in eachRoleGetsItsControls.
        if (info.findViewById(R.id.et_in_taskInfoActivity_of_workTicket_number).isEnabled()) {
            sb.append(", edits ticket");
        }
        if (info.findViewById(R.id.et_in_taskInfoActivity_of_completionRatio).isEnabled()) {
            sb.append(", edits progress");
        }
        // The detail is finished once it has been read, so each call leaves no open detail behind.
        info.finish();
        return sb.toString();
    }

    private static View popup() {
        // This is whichever popup the application showed last, so callers click the action that
        // opens it just before.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView();
    }

    private static PullToRefreshBase.Mode mode(View ptr) throws Exception {
        // The pull mode is read from PullToRefreshBase's private mMode field by reflection.
        Field field = PullToRefreshBase.class.getDeclaredField("mMode");
        field.setAccessible(true);
        return (PullToRefreshBase.Mode) field.get(ptr);
    }
}
