/*
 * Lists the signed-in user's conversations that have a last message, newest first, with group rows
 * named from the group manager. Unlike the UI kit's fragment, it looks up only a list and an
 * empty-state text, and it shows no title bar, search box or avatars.
 */
package com.hyphenate.easeui.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the IM UI kit (not served), written from this app's calls: the message tab's list
 * of the signed-in user's conversations (one to one and group) with their last message, its time
 * and the unread count, newest first, from EMClient's chat manager. A tap goes to the listener;
 * {@link #refresh()} (and every onResume) reads the conversations again. Layouts
 * ease_fragment_conversation_list and ease_row_conversation.
 */
public class EaseConversationListFragment extends Fragment {

    public interface EaseConversationListItemClickListener {
        void onListItemClicked(EMConversation conversation);
    }

    private EaseConversationListItemClickListener listItemClickListener;
    private final List<EMConversation> conversations = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private ConversationAdapter adapter;
    private ListView lv_in_easeConversationList_of_conversations;
    private TextView tv_in_easeConversationList_of_empty;

    public void setConversationListItemClickListener(EaseConversationListItemClickListener listener) {
        listItemClickListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ease_fragment_conversation_list, container, false);
        lv_in_easeConversationList_of_conversations = view.findViewById(R.id.lv_in_easeConversationList_of_conversations);
        tv_in_easeConversationList_of_empty = view.findViewById(R.id.tv_in_easeConversationList_of_empty);
        adapter = new ConversationAdapter();
        lv_in_easeConversationList_of_conversations.setAdapter(adapter);
        lv_in_easeConversationList_of_conversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (listItemClickListener != null) {
                    listItemClickListener.onListItemClicked(conversations.get(position));
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter = null;
    }

    /** Reads the conversations again (on the main thread); nothing happens while there is no view. */
    public void refresh() {
        // The UI kit's refresh() only posts a message to a handler, so it can be called from any
        // thread. This one clears and refills both lists and sets the views' visibility at once,
        // in the calling thread.
        if (adapter == null) {
            return;
        }
        conversations.clear();
        names.clear();
        for (EMConversation c : EMClient.getInstance().chatManager().getAllConversations().values()) {
            if (c.getLastMessage() != null) {
                conversations.add(c);
            }
        }
        Collections.sort(conversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                return Long.compare(b.getLastMessage().getMsgTime(), a.getLastMessage().getMsgTime());
            }
        });
        List<EMGroup> groups = EMClient.getInstance().groupManager().getAllGroups();
        for (EMConversation c : conversations) {
            String name = c.conversationId();
            if (c.isGroup()) {
                name = "群id:" + c.conversationId();
                for (EMGroup g : groups) {
                    if (g.getGroupId().equals(c.conversationId()) && g.getGroupName() != null && !g.getGroupName().isEmpty()) {
                        name = g.getGroupName();
                    }
                }
            }
            names.add(name);
        }
        adapter.notifyDataSetChanged();
        boolean empty = conversations.isEmpty();
        tv_in_easeConversationList_of_empty.setVisibility(empty ? View.VISIBLE : View.GONE);
        lv_in_easeConversationList_of_conversations.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.ease_row_conversation, parent, false);
            }
            EMConversation c = conversations.get(position);
            EMMessage last = c.getLastMessage();
            ((TextView) row.findViewById(R.id.tv_in_easeConversationRow_of_name)).setText(names.get(position));
            String text = last.getBody().getMessage();
            if (c.isGroup() && last.getFrom() != null) {
                text = last.getFrom() + "：" + text;
            }
            ((TextView) row.findViewById(R.id.tv_in_easeConversationRow_of_message)).setText(text);
            ((TextView) row.findViewById(R.id.tv_in_easeConversationRow_of_time)).setText(time(last.getMsgTime()));
            TextView unread = row.findViewById(R.id.tv_in_easeConversationRow_of_unread);
            int count = c.getUnreadMsgCount();
            unread.setText(count > 99 ? "99+" : String.valueOf(count));
            unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            return row;
        }
    }

    /** "HH:mm" for today, "MM-dd" before. */
    private static String time(long millis) {
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
        if (day.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))) {
            return new SimpleDateFormat("HH:mm").format(new Date(millis));
        }
        return new SimpleDateFormat("MM-dd").format(new Date(millis));
    }
}
