/*
 * Binds member records into list rows. Each row shows the member's name (the real name, or the
 * user name when that is empty), a circular portrait, an owner or administrator badge chosen by
 * level, and a radio button. The button carries two separate flags. It is checked when the row's
 * position is in selectPositions, which addSelect, removeSelect and clearSelect maintain, and it
 * is selected when the member's id is in the list given to setSelectIds. setMode decides whether
 * the button is shown at all. onBind reads these fields each time it runs, so callers change
 * selections or mode first and then have the rows bound again for the change to appear.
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

public class MemberListAdapter<E> extends BaseRecyclerAdapter {


    /**
     * Holds the four row views, looked up once when the row layout is inflated, so binding does
     * not search the view tree again.
     */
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
    /**
     * Defaults to 0, so the radio buttons stay hidden until setMode(-1) is called.
     */
    private int mode;

    /**
     * Raw list of member ids, compared with MemberBean.getId() in onBind; setSelectIds replaces it
     * as a whole.
     */
    private List selectIds;
    /**
     * Row positions whose radio button is checked, kept in insertion order; duplicates are
     * possible because addSelect does not test for them.
     */
    private List<Integer> selectPositions;

    public MemberListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        selectIds = new ArrayList();
        // The argument only sets the initial capacity; the list starts empty.
        selectPositions = new ArrayList(getItemCount());
    }

    public void addSelect(int pos) {
        selectPositions.add(pos);
    }

    /**
     * Returns the value at index 0, which is the earliest added position still present, or -1 when
     * nothing is selected; after addSelect(4) then addSelect(7) it returns 4.
     */
    public Integer getLastSelect() {
        return selectPositions.size() > 0 ? selectPositions.get(0) : -1;
    }


    public void removeSelect(int pos) {
        // The Integer cast picks remove(Object) over remove(int index), so removeSelect(3) drops
        // the value 3, not the element at index 3, and does nothing if 3 is absent; a value added
        // twice loses only its first occurrence.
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
            MemberListAdapter.MyViewHolder holder = ((MemberListAdapter.MyViewHolder) viewHolder);
            // Every branch sets visibility explicitly because row views are reused, so a row that
            // showed a badge for one member must hide it for a plain member; level 1 shows the
            // owner badge (群主), level 2 the administrator badge (管理员), and any other level shows
            // none.
            switch (memberBean.getLevel()) {
                case 1:
                    holder.tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                    holder.tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_owner));
                    holder.tv_in_memberListActivity_of_of_position.setText("群主");
                    break;
                case 2:
                    holder.tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                    holder.tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_admin));
                    holder.tv_in_memberListActivity_of_of_position.setText("管理员");
                    break;
                default:
                    holder.tv_in_memberListActivity_of_of_position.setVisibility(View.GONE);
                    break;
            }

            // Both flags are set to true or false on every bind for the same reuse reason; checked
            // follows the row position, while selected follows the member id.
            if (selectPositions.contains(RealPosition)) {
                holder.rBtn_in_memberListActivity_of_check_state.setChecked(true);
            } else {
                holder.rBtn_in_memberListActivity_of_check_state.setChecked(false);
            }

            if (selectIds.contains(memberBean.getId())) {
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
            // TextUtils.isEmpty treats null and "" alike, so either one falls back to the user
            // name.
            holder.tv_in_memberListActivity_of_of_name.setText(TextUtils.isEmpty(memberBean.getRealname()) ? memberBean.getUsername() : memberBean.getRealname());
            CircleImageLoader.getInstance(context).loadCircle(holder.iv_in_memberListActivity_of_of_photo, R.mipmap.icon_of_default_user_photo, memberBean.getPortrait());
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns the field itself, so ids a caller adds to it change what onBind marks as selected at
     * the next bind.
     */
    public List getSelectIds() {
        return selectIds;
    }

    public void setSelectIds(List selectIds) {
        this.selectIds = selectIds;
    }
}
