/*
 * Shows one Hyphenate conversation, either one-to-one or group, and sends text messages into it.
 * onCreate reads the peer or group id from the Intent, sets up the title and buttons, opens the
 * conversation and fills the list through refresh. refresh copies the conversation's messages into
 * the messages field, which MessageAdapter reads. A message listener is registered only between
 * onResume and onPause, and every received or sent message triggers another refresh.
 */
package com.gartavio.naoban.im;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.contacts.MemberNewActivity;
import com.gartavio.naoban.activity.workspace.user.FriendInfoActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 即时通讯聊天界面：userId 为对方用户名（客服为 kefu）或群组 id，chatType 为 2 时是群聊
 */
public class ChatNewActivity extends BaseActivity implements EMMessageListener {

    /**
     * Request code for the member screen; onActivityResult reacts only to results that carry this
     * code.
     */
    private static final int MEMBER_NEW_ACTIVITY = 1;

    private String userId;
    private boolean isGroup;
    private EMConversation conversation;
    /**
     * refresh replaces this list rather than changing it; the adapter reads the field on every
     * call, so the new list takes effect at the next notifyDataSetChanged.
     */
    private List<EMMessage> messages = new ArrayList<>();
    private MessageAdapter adapter;

    private ListView lv_in_chatNewActivity_of_messages;
    private EditText et_in_chatNewActivity_of_msgInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_new);
        userId = getIntent().getStringExtra("userId");
        // Any chatType other than 2, including a missing extra that defaults to 1, opens a
        // one-to-one chat.
        isGroup = getIntent().getIntExtra("chatType", 1) == 2;

        TextView tv_in_normalTitle_of_title = findViewById(R.id.tv_in_normalTitle_of_title);
        Button btn_in_normalTitle_of_leftBtn = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        Button btn_in_normalTitle_of_rightBtn = findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        Button btn_in_chatNewActivity_of_sendMsg = findViewById(R.id.btn_in_chatNewActivity_of_sendMsg);
        lv_in_chatNewActivity_of_messages = findViewById(R.id.lv_in_chatNewActivity_of_messages);
        et_in_chatNewActivity_of_msgInput = findViewById(R.id.et_in_chatNewActivity_of_msgInput);

        tv_in_normalTitle_of_title.setText(getChatName());
        btn_in_normalTitle_of_leftBtn.setOnClickListener(this);
        btn_in_chatNewActivity_of_sendMsg.setOnClickListener(this);
        // 客服没有资料可看
        if (!"kefu".equals(userId)) {
            btn_in_normalTitle_of_rightBtn.setVisibility(View.VISIBLE);
            btn_in_normalTitle_of_rightBtn.setText(isGroup ? "群成员" : "详情");
            btn_in_normalTitle_of_rightBtn.setOnClickListener(this);
        }

        // The true argument asks Hyphenate to create the conversation if none exists yet; refresh
        // still guards against null.
        conversation = EMClient.getInstance().chatManager().getConversation(userId,
                isGroup ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, true);
        adapter = new MessageAdapter();
        lv_in_chatNewActivity_of_messages.setAdapter(adapter);
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts here and stops in onPause; the refresh that follows reloads the
        // conversation to catch up on anything that arrived in between.
        EMClient.getInstance().chatManager().addMessageListener(this);
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
    }

    /**
     * 群聊显示群名，客服显示“客服”，其他显示好友昵称或用户名
     */
    private String getChatName() {
        if (isGroup) {
            // Searches the groups the group manager currently holds; if none has this id, the raw
            // id becomes the title.
            for (EMGroup group : EMClient.getInstance().groupManager().getAllGroups()) {
                if (group.getGroupId().equals(userId)) {
                    return group.getGroupName();
                }
            }
            return userId;
        }
        if ("kefu".equals(userId)) {
            return "客服";
        }
        // An empty or missing friend name falls back to the id itself.
        String name = SharedPreferencesManager.getInstance().getFriendName(userId);
        return TextUtils.isEmpty(name) ? userId : name;
    }

    /**
     * 显示会话的全部消息并标记为已读
     */
    private void refresh() {
        if (conversation == null) {
            return;
        }
        // Copies into a fresh ArrayList, so the adapter draws from its own list and not from the
        // conversation's.
        messages = new ArrayList<>(conversation.getAllMessages());
        conversation.markAllMessagesAsRead();
        adapter.notifyDataSetChanged();
        lv_in_chatNewActivity_of_messages.setSelection(messages.size() - 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                if (isGroup) {
                    Intent intent = new Intent(this, MemberNewActivity.class);
                    intent.putExtra("groupId", userId);
                    startActivityForResult(intent, MEMBER_NEW_ACTIVITY);
                } else {
                    startActivity(new Intent(this, FriendInfoActivity.class).putExtra("friendId", userId));
                }
                break;
            case R.id.btn_in_chatNewActivity_of_sendMsg:
                // Trimmed so that input made only of whitespace counts as empty and sends nothing;
                // the field is cleared only after a send.
                String text = et_in_chatNewActivity_of_msgInput.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    EMMessage message = EMMessage.createTxtSendMessage(text, userId);
                    // createTxtSendMessage builds a one-to-one message, so a group send must
                    // switch the chat type before sendMessage.
                    if (isGroup) {
                        message.setChatType(EMMessage.ChatType.GroupChat);
                    }
                    EMClient.getInstance().chatManager().sendMessage(message);
                    et_in_chatNewActivity_of_msgInput.setText("");
                    refresh();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 群组已在成员界面被解散
        if (requestCode == MEMBER_NEW_ACTIVITY && resultCode == RESULT_OK) {
            // Passes the member screen's data Intent through unchanged, so this screen's own
            // caller receives the same result.
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onMessageReceived(List<EMMessage> list) {
        // refresh touches the adapter and the ListView, which belong to the UI thread, so it is
        // posted with runOnUiThread. The received list is ignored because refresh reloads
        // everything.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * There are two view types, one for each bubble layout. ListView then hands getView only a
         * recycled view of the same type, so a left-side layout is never reused for a sent
         * message.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isMine(messages.get(position)) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = messages.get(position);
            if (convertView == null) {
                // A layout is inflated only for a new row; a recycled convertView already has the
                // right layout because getItemViewType separates sent rows from received ones.
                convertView = getLayoutInflater().inflate(isMine(message) ? R.layout.right_msg_item_in_im : R.layout.left_msg_item_in_im, parent, false);
            }
            // Messages from kefu get the service icon and every other sender gets the default
            // photo, on either side.
            convertView.findViewById(R.id.im_userhead).setBackgroundResource(
                    "kefu".equals(message.getFrom()) ? R.mipmap.ic_of_service : R.mipmap.icon_of_default_user_photo_in_message);
            TextView item_im_content = convertView.findViewById(R.id.item_im_content);
            item_im_content.setText(message.getBody().getMessage());
            if (!isMine(message)) {
                // 群聊里标出每条收到的消息是谁发的
                TextView tv_of_sender = convertView.findViewById(R.id.tv_of_sender);
                tv_of_sender.setVisibility(isGroup ? View.VISIBLE : View.GONE);
                tv_of_sender.setText(message.getFrom());
            }
            return convertView;
        }

        private boolean isMine(EMMessage message) {
            // Compares the sender with the logged-in Hyphenate user; a null sender counts as
            // received.
            return message.getFrom() != null && message.getFrom().equals(EMClient.getInstance().getCurrentUser());
        }
    }
}
