/*
 * Binds member records into rows in the same way as the member list, but roles come from the
 * constructor rather than from a level field. A member whose user name equals qunzhuId gets the
 * owner badge, one whose user name is in adminList gets the administrator badge, and others get
 * none. Selection by id also compares user names, so the list given to setSelectIds must hold user
 * names. The checked state still follows row positions in selectPositions, managed through
 * addSelect, removeSelect and clearSelect, and setMode(-1) shows the radio buttons; changes take
 * effect when rows are next bound.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.utils.common.CircleImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MemberNewListAdapter<E> extends BaseRecyclerAdapter {


    public class MyViewHolder extends Holder {

        public RadioButton rBtn_in_memberListActivity_of_check_state;
        public TextView tv_in_memberListActivity_of_of_name;
        public TextView tv_in_memberListActivity_of_of_position;
        public ImageView iv_in_memberListActivity_of_of_photo;

        public MyViewHolder(View itemView) {
            super(itemView);
            rBtn_in_memberListActivity_of_check_state = (RadioButton) itemView.findViewById(R.id.rBtn_in_memberListActivity_of_check_state);
            tv_in_memberListActivity_of_of_name = (TextView) itemView.findViewById(R.id.tv_in_memberListActivity_of_of_name);
            tv_in_memberListActivity_of_of_position = (TextView) itemView.findViewById(R.id.tv_in_memberListActivity_of_of_position);
            iv_in_memberListActivity_of_of_photo = (ImageView) itemView.findViewById(R.id.iv_in_memberListActivity_of_of_photo);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private int mode;

    private List selectIds;
    private List<Integer> selectPositions;
    /**
     * User name that marks the owner; a null value matches no row, since the comparison calls
     * equals on the member's user name.
     */
    private String qunzhuId;
    /**
     * User names of administrators; isAdmin scans this list for every non-owner row, so it must
     * not be null once such a row is bound.
     */
    private List<String> adminList;

    public MemberNewListAdapter(Context context, String qunzhuId,List<String> adminList) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectIds = new ArrayList();
        // Capacity hint only; the list starts empty.
        selectPositions = new ArrayList(getItemCount());
        this.qunzhuId = qunzhuId;
        this.adminList = adminList;
    }

    public void addSelect(int pos) {
        selectPositions.add(pos);
    }

    /**
     * Yields the value at index 0, the earliest added position still present, or -1 when the list
     * is empty.
     */
    public Integer getLastSelect() {
        return selectPositions.size() > 0 ? selectPositions.get(0) : -1;
    }


    public void removeSelect(int pos) {
        // The Integer cast removes by value: removeSelect(2) deletes the entry 2 wherever it sits,
        // not whatever is at index 2.
        selectPositions.remove((Integer) pos);
    }

    public void clearSelect() {
        selectPositions.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_member_list_activity_of_member, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        if (data != null) {
            MemberBean memberBean = (MemberBean) data;
            MemberNewListAdapter.MyViewHolder holder = ((MemberNewListAdapter.MyViewHolder) viewHolder);
            // The owner test runs first, so a user name that is both the owner and listed in
            // adminList shows only the owner badge; getUsername must be non-null here because
            // equals is called on it.
            if (memberBean.getUsername().equals(qunzhuId)) {
                holder.tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                holder.tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_owner));
                holder.tv_in_memberListActivity_of_of_position.setText("群主");
            } else if (isAdmin(memberBean.getUsername())) {
                holder.tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                holder.tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_admin));
                holder.tv_in_memberListActivity_of_of_position.setText("管理员");
            } else {
                holder.tv_in_memberListActivity_of_of_position.setVisibility(View.GONE);
            }

            if (selectPositions.contains(RealPosition)) {
                holder.rBtn_in_memberListActivity_of_check_state.setChecked(true);
            } else {
                holder.rBtn_in_memberListActivity_of_check_state.setChecked(false);
            }

            // Matches on user name, so selectIds has to contain user names rather than the ids the
            // other member list uses.
            if (selectIds.contains(memberBean.getUsername())) {
                holder.rBtn_in_memberListActivity_of_check_state.setSelected(true);
            } else {
                holder.rBtn_in_memberListActivity_of_check_state.setSelected(false);
            }

            // mode -1 shows the check buttons
            if (mode == -1) {
                holder.rBtn_in_memberListActivity_of_check_state.setVisibility(View.VISIBLE);
            } else {
                holder.rBtn_in_memberListActivity_of_check_state.setVisibility(View.GONE);
            }

            CircleImageLoader.getInstance(context).loadCircle(holder.iv_in_memberListActivity_of_of_photo, R.mipmap.icon_of_default_user_photo, memberBean.getPortrait());
            // An empty or null real name falls back to the user name.
            holder.tv_in_memberListActivity_of_of_name.setText(TextUtils.isEmpty(memberBean.getRealname()) ? memberBean.getUsername() : memberBean.getRealname());
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public List getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(List selectIds) {
        this.selectIds = selectIds;
    }

    /**
     * Linear scan using equals that returns true at the first match; with adminList ["a","b"],
     * isAdmin("b") is true after two comparisons, and isAdmin("c") is false after checking both.
     */
    private boolean isAdmin(String id) {
        for (String adminId : adminList) {
            if (id.equals(adminId)) {
                return true;
            }
        }
        return false;
    }
}
