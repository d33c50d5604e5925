package com.gartavio.naoban.im;

import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.utils.core.FileUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import server.Notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MsgService in the background: the server's notices arrive over the broker as
 * notifications, a group joined later is listened to at once, logging out stops the service.
 */
public class MsgServiceTest extends MqttTestBase {

    /**
     * The tests expect this phone to sign in as user 3, the id in the expected client name
     * naoban-3-android.
     */
    private static final String PHONE = "13912345678";

    @Test
    public void serverNoticesBecomeNotificationsAndLogoutStopsTheService() throws Exception {
        MsgService msgService = startService(msgServiceStarted(signIn(PHONE)));

        // Only broker log lines written after this mark are searched, so earlier subscriptions
        // can't satisfy the wait.
        long mark = logMark();
        // A group-join notice to user 3 from user 4, whose content is group id 9.
        Notices.leave(server, 3, "enjoygroup", "9", 4);
        // The broker logs the client, the QoS and the topic, the same format startService waits
        // for.
        idle("group 9 listened to", () -> logSince(mark).contains("naoban-3-android 1 naoban/9/group"));
        idle("the group notice", () -> notifications().size() == 1);
        Notices.leave(server, 3, "assignedtask", "7", 4);
        idle("the task notice", () -> notifications().size() == 2);
        Intent task = null;
        // Notifications are matched by what their tap starts, not by their position.
        for (Notification n : notifications()) {
            if (TaskInfoActivity.class.getName().equals(tap(n).getComponent().getClassName())) {
                task = tap(n);
            }
        }
        // The task id 7 from the notice content arrives as an int extra.
        assertEquals(7, task.getIntExtra("taskId", 0));

        BaseApplication.getInstance().logout();
        idle("logout stopping MsgService", () -> shadowOf(msgService).isStoppedBySelf());
    }

    @Test
    public void ownGroupMessageIsNeitherNotifiedNorStoredTwice() throws Exception {
        Intent start = msgServiceStarted(signIn(PHONE));
        // The group is stored before startService, which builds its awaited topics from these ids
        // and so also waits for naoban/9/group.
        SharedPreferencesManager.getInstance().setGroupIds(new HashSet<>(Collections.singleton("9")));
        startService(start);
        Queue<String> inbox = new ConcurrentLinkedQueue<>();
        MqttClient member = client(inbox, "naoban/9/group");
        // A group chat: no "receiver" extra, and a member list, here empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("receiverId", "9").putExtra("receiverName", "群9")
                .putParcelableArrayListExtra("members", new ArrayList<MemberBean>());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();

        ((EditText) chat.get().findViewById(R.id.et_in_chatActivity_of_msgInput)).setText("大家好");
        chat.get().findViewById(R.id.btn_in_chatActivity_of_sendMsg).performClick();
        chat.pause(); // left the chat before the echo comes back: its messages are notified now
        idle("the message on the group topic", () -> !inbox.isEmpty());
        // A reply from member 4 on the same group topic.
        publish(member, "naoban/9/group", message("im_group:msg", "好", "4", "9"));
        // The group's history holds the user's own message and the reply, two entries, so the echo
        // is not stored again.
        idle("the member's reply stored", () -> FileUtils.getMsg(chat.get(), "3", "group9", 1).size() == 2);
        // Only the member's reply is notified, even though both messages arrived while the chat
        // was paused.
        assertEquals(1, notifications().size());
        // Tapping must carry the member list, which the group chat is opened with.
        assertTrue(tap(notifications().get(0)).hasExtra("members"));
    }
}
