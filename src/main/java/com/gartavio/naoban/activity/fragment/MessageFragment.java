/*
 * Shows the Message tab as a list of local conversations, built without any network call. When the
 * view is created, getData reads message files cached on disk and gives the adapter the newest
 * message of each conversation folder. Tapping an item opens ChatActivity. A group message looks
 * up its member list among the groups held by the host MainActivity. A one-to-one message picks
 * the other party depending on whether the current user is its receiver.
 */
package com.gartavio.naoban.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.adapter.BaseRecyclerAdapter;
import com.gartavio.naoban.activity.adapter.MessageListAdapter;
import com.gartavio.naoban.bean.GroupInfoBean;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.im.ChatActivity;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.core.FileUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as the item-tap listener for its own message adapter.
 */
public class MessageFragment extends Fragment implements BaseRecyclerAdapter.OnItemClickListener, View.OnClickListener {
    private Button btn_in_messageFragment_of_back;
    private TextView tv_in_messageFragment_of_title;
    private RecyclerView rv_in_messageFragment_of_messages;
    private MessageListAdapter messageListAdapter;
    /**
     * Refreshed from the host activity on every group-message tap; the cast there requires the
     * host to be MainActivity.
     */
    private List<GroupInfoBean> groups;
    private static final int QUERY_GROUP_LIST_WHAT=9;
    /**
     * Gets each conversation folder name in the same order as the messages that getData returns,
     * so index i names the folder of message i. getData only appends to it.
     */
    private List<String> receiverIds = new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=  inflater.inflate(R.layout.fragment_message, null, false);
        btn_in_messageFragment_of_back=(Button)view.findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_messageFragment_of_title=(TextView)view.findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_messageFragment_of_messages=(RecyclerView)view.findViewById(R.id.rv_in_messageFragment_of_messages);
        messageListAdapter=new MessageListAdapter(getActivity());
        messageListAdapter.setOnItemClickListener(this);
        // Loaded once each time the view is created, so the list shows the disk as it was at that
        // moment.
        messageListAdapter.addDatas(getData());
        LinearLayoutManager layoutManager=new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_messageFragment_of_messages.setLayoutManager(layoutManager);
        rv_in_messageFragment_of_messages.setAdapter(messageListAdapter);
        tv_in_messageFragment_of_title.setText("消息");
        btn_in_messageFragment_of_back.setVisibility(View.GONE);
        return view;
    }
        //加载本地消息记录
        public List<MessageBean> getData() {
            // Reads <cache>/<userId>/msg/<conversation>/, and each conversation folder contributes
            // its newest message (by the time in the file name). If the msg folder is missing, the
            // result is an empty list, and empty folders are skipped.
            List<MessageBean> list = new ArrayList<>();

            String filePath = CommonUtils.getDiskCachePath(getActivity());
            File file = new File(filePath + File.separator + SharedPreferencesManager.getInstance().getId() + File.separator + "msg");
            File[] folders = file.listFiles();
            if (folders != null) {
                for (File folder : folders) {
                    if (folder.isDirectory()) {
                        File[] files = folder.listFiles();
                        if (files.length > 0){
                            FileUtils.sortByTime(files);
                            // Taking the last element as the newest requires sortByTime to order
                            // the files from oldest to newest.
                            File newest = files[files.length - 1];
                            String text = FileUtils.readFile(newest);
                            // Each file is parsed as one whole MessageBean, so a file holds one
                            // message as a JSON object.
                            MessageBean msg = JSON.parseObject(text, MessageBean.class);
                            list.add(msg);
                            receiverIds.add(folder.getName());
                            // Logs the raw JSON of each loaded message at error level.
                            Logger.e(text+"=====");
                        }
                    }
                }
            }

            return list;
        }
    @Override
    public void onItemClick(int position, Object data) {
    Intent intent=new Intent(getActivity(), ChatActivity.class);
        // The type test uses a substring match, so any type containing "group" takes this branch.
        if (((MessageBean)data).getType().contains("group")){
            intent.putExtra("receiverId",((MessageBean)data).getReceiverId());
            groups=((MainActivity)getActivity()).getGroups();
            // Group ids are compared as strings against the message's receiverId; for example, id
            // 12 becomes "12" and matches receiverId "12". If no group matches, the intent carries
            // no "members" extra.
            for (int i=0;i<groups.size();i++){
                String gid=String.valueOf(groups.get(i).getId());
                if (gid.equals(((MessageBean)data).getReceiverId())){
                    intent.putParcelableArrayListExtra("members", new ArrayList<>(Arrays.asList(JSON.parseObject(groups.get(i).getMember(), MemberBean[].class))));
                    break;
                }
            }
        }else{
            // If the current user is the receiver, the message was received and the other party is
            // the sender; otherwise the user sent it and the other party is the receiver.
            if (SharedPreferencesManager.getInstance().getId().equals((((MessageBean)data).getReceiverId()))){
                intent.putExtra("receiver",((MessageBean)data).getSenderUserName());
                intent.putExtra("receiverPortrait",((MessageBean)data).getSenderPortrait());
                intent.putExtra("receiverId",((MessageBean)data).getSenderId());
            }else{
                intent.putExtra("receiver",((MessageBean)data).getReceiverName());
                intent.putExtra("receiverPortrait",((MessageBean)data).getReceiverPortrait());
                intent.putExtra("receiverId",((MessageBean)data).getReceiverId());
            }
        }
        // The display name is chosen apart from the branch above, so it applies to group messages
        // too; for those, this test compares the user id with the group's id.
        if (SharedPreferencesManager.getInstance().getId().equals(((MessageBean)data).getReceiverId())){
            intent.putExtra("receiverName",TextUtils.isEmpty(((MessageBean)data).getSenderRealName())?((MessageBean)data).getSenderUserName():((MessageBean)data).getSenderRealName());
        }else{
            intent.putExtra("receiverName",((MessageBean)data).getReceiverName());
        }
        startActivity(intent);
    }


    /**
     * The switch has no cases, and no view in onCreateView is given this listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
        }
    }
}
