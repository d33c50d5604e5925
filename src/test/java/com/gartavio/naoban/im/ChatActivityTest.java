/*
 * Drives the one-to-one chat against the mosquitto broker that MqttTestBase starts, with other
 * users played by Paho clients. Most tests sign in, start MsgService from the intent MainActivity
 * sends, open ChatActivity as the contacts tab does, and exchange messages over per-user peer
 * topics. They then check the adapter's list, the on-disk history that FileUtils.getMsg reads, the
 * message table, notifications and broadcasts. The history tests skip the service and put one JSON
 * file per message, named by a millisecond timestamp, in the cache directory 3/msg/4 before the
 * chat opens.
 */
package com.gartavio.naoban.im;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.db.DatabaseHelper;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.core.FileUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The one-to-one chat in ChatActivity, through MsgService and the broker, with its history.
 */
public class ChatActivityTest extends MqttTestBase {

    /**
     * The tests expect this phone to sign in as user 3: they publish to naoban/3/peer and expect
     * sender id 3.
     */
    private static final String PHONE = "13912345678";

    /** The chat with user id as the contacts tab opens it. */
    private static ChatActivity openChat(String id) {
        // The receiver is "1390000" plus the id, the same user name MqttTestBase.message gives a
        // sender with that id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("receiver", "1390000" + id);
        intent.putExtra("receiverId", id);
        intent.putExtra("receiverName", "用户" + id);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /**
     * The content of each adapter row in display order, oldest first.
     */
    private static List<String> shown(ChatActivity chat) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            contents.add(((MessageBean) chat.messageAdapter.getItem(i)).getContent());
        }
        return contents;
    }

    @Test
    public void textGoesToTheOtherUserAndTheReplyLandsInChatAndHistory() throws Exception {
        // startService returns only once the broker log shows the service subscribed to its peer
        // topic and group topics, so nothing published afterwards is lost.
        startService(msgServiceStarted(signIn(PHONE)));
        Queue<String> inbox = new ConcurrentLinkedQueue<>();
        // The peer subscribes to user 4's topic, where the chat's outgoing messages should arrive.
        MqttClient other = client(inbox, "naoban/4/peer");
        ChatActivity chat = openChat("4");

        ((EditText) chat.findViewById(R.id.et_in_chatActivity_of_msgInput)).setText("你好");
        chat.findViewById(R.id.btn_in_chatActivity_of_sendMsg).performClick();
        idle("the text on user 4's topic", () -> !inbox.isEmpty());
        MessageBean sent = JSON.parseObject(inbox.poll(), MessageBean.class);
        // Joining type, content, sender and receiver into one string makes a failure show all four
        // at once.
        assertEquals("im:msg 你好 3 4", sent.getType() + " " + sent.getContent() + " " + sent.getSenderId() + " " + sent.getReceiverId());

        publish(other, "naoban/3/peer", message("im:msg", "收到", "4", "3"));
        // Two rows: the text just sent and the reply. Each poll by idle runs the main looper 100
        // ms ahead.
        idle("the reply in the open chat", () -> chat.messageAdapter.getCount() == 2);
        assertEquals(List.of("你好", "收到"), shown(chat));
        // Page 1 of the history between 3 and 4 must hold both messages, with the reply last.
        List<String> history = FileUtils.getMsg(chat, "3", "4", 1);
        assertEquals("收到", JSON.parseObject(history.get(history.size() - 1), MessageBean.class).getContent());
        assertEquals(2, history.size());
        // The reply must sit in the message table once, not once per path that handled it.
        try (DatabaseHelper db = new DatabaseHelper(chat);
             Cursor c = db.getReadableDatabase().rawQuery("select content from message where sender_id = ?", new String[]{"4"})) {
            assertEquals(1, c.getCount());
        }
        // No notification, because the reply belongs to the chat that is open.
        assertEquals(0, notifications().size());
        // Any broadcast carrying message data must be limited to the app's own package; the action
        // names the offending broadcast.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (broadcast.hasExtra("im_msg") || broadcast.hasExtra("data") || broadcast.hasExtra("content")) {
                assertEquals(broadcast.getAction(), chat.getPackageName(), broadcast.getPackage());
            }
        }
    }

    @Test
    public void historyPagesComeOutInTimeOrder() throws Exception {
        signIn(PHONE);
        File dir = new File(CommonUtils.getDiskCachePath(RuntimeEnvironment.getApplication()), "3/msg/4");
        dir.mkdirs();
        List<Integer> order = new ArrayList<>();
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            order.add(i);
            all.add("m" + i);
        }
        // The files are written in a shuffled order, so a passing order must come from their
        // timestamps. The fixed seed makes every run the same.
        Collections.shuffle(order, new Random(7));
        for (int i : order) {
            // The names are one second apart, e.g. i = 3 gives 1700000003000.txt, so m0 is the
            // oldest and m24 the newest.
            FileUtils.saveFile(new File(dir, (1700000000000L + i * 1000L) + ".txt"),
                    JSON.toJSONString(message("im:msg", "m" + i, "4", "3")));
        }
        ChatActivity chat = openChat("4");
        // With 25 stored, the first page shows the newest 20, m5 to m24.
        assertEquals(all.subList(5, 25), shown(chat));
        chat.onRefresh(); // pulled down: the older page goes on top
        assertEquals(all, shown(chat));
    }

    @Test
    public void aMessageForAnotherChatIsNotShownInTheOpenOneButNotified() throws Exception {
        startService(msgServiceStarted(signIn(PHONE)));
        // This client only publishes, for users 5 and 4.
        MqttClient others = client(new ConcurrentLinkedQueue<>());
        ChatActivity chat = openChat("4");

        publish(others, "naoban/3/peer", message("im:msg", "来自5", "5", "3"));
        publish(others, "naoban/3/peer", message("im:msg", "来自4", "4", "3"));
        idle("the message from 4", () -> chat.messageAdapter.getCount() == 1);
        assertEquals(List.of("来自4"), shown(chat));
        // The message from 5 goes to the history between 3 and 5 and not to the open chat.
        assertEquals(1, FileUtils.getMsg(chat, "3", "5", 1).size());
        assertEquals(1, notifications().size());
        // Tapping the notification opens ChatActivity for user 5.
        Intent tap = tap(notifications().get(0));
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("receiverId"));
    }

    @Test
    public void aClipStillUploadingWhenATextIsSentGoesAsVoice() throws Exception {
        startService(msgServiceStarted(signIn(PHONE)));
        Queue<String> inbox = new ConcurrentLinkedQueue<>();
        client(inbox, "naoban/4/peer");
        ChatActivity chat = openChat("4");
        // Switches the input bar to voice, which shows the record button.
        chat.findViewById(R.id.iv_in_chatActivity_of_voiceInput_state).performClick();
        View record = chat.findViewById(R.id.btn_in_chatActivity_of_record);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The finger is held for two real seconds, so the recording has some length before it
        // ends.
        SystemClock.sleep(2000);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        ((EditText) chat.findViewById(R.id.et_in_chatActivity_of_msgInput)).setText("你好");
        // The text goes out while the clip from ACTION_UP may still be uploading.
        chat.findViewById(R.id.btn_in_chatActivity_of_sendMsg).performClick();

        idle("the text and the clip on user 4's topic", () -> inbox.size() == 2);
        List<String> types = new ArrayList<>();
        for (String sent : inbox) {
            types.add(JSON.parseObject(sent, MessageBean.class).getType());
        }
        // The two messages can arrive in either order, so their types are sorted before the
        // comparison.
        Collections.sort(types);
        assertEquals(List.of("im:msg", "im:voice"), types);
    }

    @Test
    public void aClipThatStopsPlayingGetsBackItsOwnSidesIcon() throws Exception {
        signIn(PHONE);
        File dir = new File(CommonUtils.getDiskCachePath(RuntimeEnvironment.getApplication()), "3/msg/4");
        dir.mkdirs();
        // This clip is from 4 and is older, so it is row 0; the next, from 3, is row 1.
        FileUtils.saveFile(new File(dir, "1700000000000.txt"), JSON.toJSONString(message("im:voice", "h/4.amr", "4", "3")));
        FileUtils.saveFile(new File(dir, "1700000001000.txt"), JSON.toJSONString(message("im:voice", "h/3.amr", "3", "4")));
        ChatActivity chat = openChat("4");
        // The parent is only a container for the rows that getView inflates.
        FrameLayout parent = new FrameLayout(chat);
        View incoming = chat.messageAdapter.getView(0, null, parent);
        View own = chat.messageAdapter.getView(1, null, parent);

        incoming.findViewById(R.id.recorder_length).performClick();
        // The condition is already true, so this runs the looper 100 ms once while the incoming
        // clip starts.
        idle("the incoming clip done", () -> true);
        // Starting the own clip stops the incoming one, whose animation must go back to that row's
        // still icon, sound3.
        own.findViewById(R.id.recorder_length).performClick();
        assertEquals(R.drawable.sound3, shadowOf(incoming.findViewById(R.id.id_recorder_anim).getBackground()).getCreatedFromResId());
    }
}
