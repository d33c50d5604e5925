package com.gartavio.naoban.im;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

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

/**
 * Job 28: the one-to-one chat in ChatActivity, through MsgService and the broker, with its history.
 */
public class ChatActivityTest extends MqttTestBase {

    private static final String PHONE = "13912345678";

    /** The chat with user id as the contacts tab opens it. */
    private static ChatActivity openChat(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
        intent.putExtra("receiver", "1390000" + id);
        intent.putExtra("receiverId", id);
        intent.putExtra("receiverName", "用户" + id);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static List<String> shown(ChatActivity chat) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            contents.add(((MessageBean) chat.messageAdapter.getItem(i)).getContent());
        }
        return contents;
    }

    @Test
    public void textGoesToTheOtherUserAndTheReplyLandsInChatAndHistory() throws Exception {
        startService(msgServiceStarted(signIn(PHONE)));
        Queue<String> inbox = new ConcurrentLinkedQueue<>();
        MqttClient other = client(inbox, "naoban/4/peer");
        ChatActivity chat = openChat("4");

        ((EditText) chat.findViewById(R.id.et_in_chatActivity_of_msgInput)).setText("你好");
        chat.findViewById(R.id.btn_in_chatActivity_of_sendMsg).performClick();
        idle("the text on user 4's topic", () -> !inbox.isEmpty());
        MessageBean sent = JSON.parseObject(inbox.poll(), MessageBean.class);
        assertEquals("im:msg 你好 3 4", sent.getType() + " " + sent.getContent() + " " + sent.getSenderId() + " " + sent.getReceiverId());

        publish(other, "naoban/3/peer", message("im:msg", "收到", "4", "3"));
        idle("the reply in the open chat", () -> chat.messageAdapter.getCount() == 2);
        assertEquals(List.of("你好", "收到"), shown(chat));
        List<String> history = FileUtils.getMsg(chat, "3", "4", 1);
        assertEquals("收到", JSON.parseObject(history.get(history.size() - 1), MessageBean.class).getContent());
        assertEquals(2, history.size());
        try (DatabaseHelper db = new DatabaseHelper(chat);
             Cursor c = db.getReadableDatabase().rawQuery("select content from message where sender_id = ?", new String[]{"4"})) {
            assertEquals(1, c.getCount());
        }
        assertEquals(0, notifications().size());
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
        Collections.shuffle(order, new Random(7));
        for (int i : order) {
            FileUtils.saveFile(new File(dir, (1700000000000L + i * 1000L) + ".txt"),
                    JSON.toJSONString(message("im:msg", "m" + i, "4", "3")));
        }
        ChatActivity chat = openChat("4");
        assertEquals(all.subList(5, 25), shown(chat));
        chat.onRefresh(); // pulled down: the older page goes on top
        assertEquals(all, shown(chat));
    }

    @Test
    public void aMessageForAnotherChatIsNotShownInTheOpenOneButNotified() throws Exception {
        startService(msgServiceStarted(signIn(PHONE)));
        MqttClient others = client(new ConcurrentLinkedQueue<>());
        ChatActivity chat = openChat("4");

        publish(others, "naoban/3/peer", message("im:msg", "来自5", "5", "3"));
        publish(others, "naoban/3/peer", message("im:msg", "来自4", "4", "3"));
        idle("the message from 4", () -> chat.messageAdapter.getCount() == 1);
        assertEquals(List.of("来自4"), shown(chat));
        assertEquals(1, FileUtils.getMsg(chat, "3", "5", 1).size());
        assertEquals(1, notifications().size());
        Intent tap = tap(notifications().get(0));
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("receiverId"));
    }
}
