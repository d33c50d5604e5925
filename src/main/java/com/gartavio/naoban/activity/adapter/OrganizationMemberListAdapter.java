/*
 * Lists groups by name, using one row layout for every position. onBind casts each item to
 * GroupInfoBean and shows its name. When the name is empty or null, it shows 群id: followed by the
 * group id instead.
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
import com.gartavio.naoban.bean.GroupInfoBean;
import com.yolanda.nohttp.Logger;

public class OrganizationMemberListAdapter<E> extends BaseRecyclerAdapter<E> {

    private Context context;
    private LayoutInflater inflater;
    public OrganizationMemberListAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // viewType is ignored because every row uses the same group layout.
        View view = inflater.inflate(R.layout.item_in_group_list_activity_of_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, E data) {
        Logger.e("viewHolder"+viewHolder);
        // A null item returns early, so the recycled row keeps its previous text.
        if(data==null) return;
        String name;
        // For example, an unnamed group with id 42 displays "群id:42".
        if(TextUtils.isEmpty(((GroupInfoBean)data).getName())){
            name="群id:"+((GroupInfoBean)data).getId();
        }else {
            name = ((GroupInfoBean)data).getName();
        }
        ((GroupViewHolder) viewHolder).tv_in_groupListActivity_of_of_name.setText(name);
    }


    /**
     * Finds the single name view once per inflated row.
     */
    public class GroupViewHolder extends BaseRecyclerAdapter<E>.Holder{
        public TextView tv_in_groupListActivity_of_of_name;
        public GroupViewHolder(View itemView) {
            super(itemView);
            tv_in_groupListActivity_of_of_name = (TextView) itemView.findViewById(R.id.tv_in_groupListActivity_of_of_name);
        }
    }
}
