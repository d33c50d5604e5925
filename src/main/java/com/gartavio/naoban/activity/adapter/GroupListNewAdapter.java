/*
 * Shows the groups held by the chat client (EMGroup), using the same row layout and fallback rule
 * as GroupListAdapter. Although the class is generic, onBind casts each item to EMGroup, so any
 * other element type throws ClassCastException.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.hyphenate.chat.EMGroup;
import com.yolanda.nohttp.Logger;

/**
 *
 * Activity Of GroupListNewActivity
 */
public class GroupListNewAdapter<E> extends BaseRecyclerAdapter<E> {

    private Context context;
    private LayoutInflater inflater;

    public GroupListNewAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // Same layout and holder shape as GroupListAdapter, so both lists look the same.
        View view = inflater.inflate(R.layout.item_in_group_list_activity_of_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, E data) {
        Logger.e("viewHolder" + viewHolder);
        if (data != null) {
            // An empty or null group name falls back to the group id: an empty name with id "g1"
            // shows "群id:g1".
            String s = TextUtils.isEmpty(((EMGroup) data).getGroupName()) ? ("群id:" + ((EMGroup) data).getGroupId()) : ((EMGroup) data).getGroupName();
            ((GroupViewHolder) viewHolder).tv_in_groupListActivity_of_of_name.setText(s);
        }
    }

    public class GroupViewHolder extends Holder {
        public TextView tv_in_groupListActivity_of_of_name;

        public GroupViewHolder(View itemView) {
            super(itemView);
            tv_in_groupListActivity_of_of_name = (TextView) itemView.findViewById(R.id.tv_in_groupListActivity_of_of_name);
        }
    }

}
