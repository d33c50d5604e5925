/*
 * Shows organizations and members mixed in one RecyclerView. getItemViewType picks the row type
 * from the class of each item in getmDatas(), onCreate inflates the matching layout, and onBind
 * fills it in. The mode field decides which member rows show a selection radio button, and
 * selectId marks as checked the organization or member whose id matches it. Both are plain fields
 * read only during binding, so after setMode or setSelectId the caller must refresh the list for
 * rows already on screen to change.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.bean.RootOrganizationBean;
import com.gartavio.naoban.utils.common.CircleImageLoader;

public class OrganizationListAdapter<T> extends BaseRecyclerAdapter {
    /**
     * View type codes returned by getItemViewType and switched on in both onCreate and onBind.
     */
    static class Type{
        public static final int ORGANIZATION=10;
        public static final int MEMBER=11;

    }
    /**
     * Values for the mode field; the comment on that field gives which rows each value puts a
     * selection box on.
     */
    public class Mode{
        public static final int NORMAL=0;
        public static final int MEMBER=1;
        public static final int ADMIN=2;
        public static final int ALL=3;

    }
    private Context context;
    private LayoutInflater inflater;
    public OrganizationListAdapter(Context context){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }
    private int mode;//0--普通模式，不显示选择框
                     //1--成员模式，普通成员显示选择框
                     //2--管理者模式，创建者和负责人显示选择框
                     //3--包含1和2模式，都显示选择框

    private int selectId;//当前被选择中的对象id
    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // Any viewType other than ORGANIZATION falls through to the member layout, which matches
        // getItemViewType, since it only ever returns these two codes.
        BaseRecyclerAdapter.Holder viewHolder=null;
        switch (viewType){
            case Type.ORGANIZATION:
                View orgview = inflater.inflate(R.layout.item_in_organization_list_activity_of_organization, parent, false);
                 viewHolder = new OrganizationViewHolder(orgview);
                break;
            case Type.MEMBER:
            default:
                View memberview = inflater.inflate(R.layout.item_in_member_list_activity_of_member, parent, false);
                 viewHolder = new MemberViewHolder(memberview);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, Object data) {
        // A null item returns early, so the recycled row keeps whatever it showed last.
        if(data==null) return;
        // The type is recomputed from the item rather than read from the holder, and onCreate
        // built the holder from the same code, so the casts below line up with the holder class.
        switch (getItemViewType(RealPosition)){
            case Type.ORGANIZATION:
                ((OrganizationViewHolder)viewHolder).tv_in_organizationListItem_of_name.setText(((RootOrganizationBean)data).getName());
                ((OrganizationViewHolder) viewHolder).cb_in_organizationListItem_of_checked.setChecked(selectId==((RootOrganizationBean)data).getId());
                break;
            case Type.MEMBER:
                String name = "";
                // Level 1 gets the 创建者 label on bg_of_owner and level 2 gets 负责人 on bg_of_admin;
                // both show the radio button only in ADMIN or ALL mode. Any other level hides the
                // label and shows the button only in MEMBER or ALL mode. For example, in MEMBER
                // mode a level 2 row has no button while a level 3 row has one. Every branch sets
                // label visibility, button visibility and checked state, so no recycled row keeps
                // the previous member's state.
                switch (((MemberBean)data).getLevel()){
                    case 1:
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_owner));
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setText("创建者");
                        if(mode==Mode.ADMIN||mode==Mode.ALL){
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.VISIBLE);
                        }else{
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.GONE);
                        }
                        ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setChecked(selectId==((MemberBean)data).getId());
                        break;
                    case 2:
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setVisibility(View.VISIBLE);
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setBackgroundColor(context.getResources().getColor(R.color.bg_of_admin));
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setText("负责人");
                        if(mode==Mode.ADMIN||mode==Mode.ALL){
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.VISIBLE);
                        }else{
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.GONE);
                        }
                        ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setChecked(selectId==((MemberBean)data).getId());
                        break;
                    default:
                        if(mode==Mode.MEMBER||mode==Mode.ALL){
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.VISIBLE);
                        }else{
                            ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setVisibility(View.GONE);
                        }
                        ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_position.setVisibility(View.GONE);
                        ((MemberViewHolder) viewHolder).rBtn_in_memberListActivity_of_check_state.setChecked(selectId==((MemberBean)data).getId());
                        break;
                }

                // The real name takes priority; when it is empty or null, the username is shown
                // instead.
                if(TextUtils.isEmpty(((MemberBean)data).getRealname())){
                    name = ((MemberBean)data).getUsername();
                }else {
                    name = ((MemberBean)data).getRealname();
                }

                String appointment="";
                // A non-empty appointment is wrapped in parentheses and placed before the name, so
                // appointment "A" and name "B" display as "(A)B"; an empty one adds nothing.
                if(TextUtils.isEmpty(((MemberBean)data).getAppointment()))
                    appointment="";
                else
                    appointment="("+((MemberBean)data).getAppointment()+")";

                ((MemberViewHolder) viewHolder).tv_in_memberListActivity_of_of_name.setText(appointment+name);
                // Loads the portrait into the photo view through the shared CircleImageLoader,
                // passing it the default user photo resource along with the portrait value.
                CircleImageLoader.getInstance(context).loadCircle(((MemberViewHolder) viewHolder).iv_in_memberListActivity_of_of_photo, R.mipmap.icon_of_default_user_photo,((MemberBean)data).getPortrait());
                break;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a RootOrganizationBean, null included, counts as a member row;
        // onBind then returns early for the null.
        int type=Type.MEMBER;
        if(getmDatas().get(position) instanceof RootOrganizationBean)
            type=Type.ORGANIZATION;
        else
            type=Type.MEMBER;
        return type;
    }
    /**
     * Only stores the value; rows already bound keep their old button visibility until they are
     * bound again.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public int getSelectId() {
        return selectId;
    }

    /**
     * Only stores the id; the checked marks move once the affected rows are rebound.
     */
    public void setSelectId(int selectId) {
        this.selectId = selectId;
    }

    /**
     * Holder for member rows: the radio button, name, position label and photo, each looked up
     * once per inflated row.
     */
    public class MemberViewHolder extends BaseRecyclerAdapter.Holder{
        public RadioButton rBtn_in_memberListActivity_of_check_state;
        public TextView tv_in_memberListActivity_of_of_name;
        public TextView tv_in_memberListActivity_of_of_position;
        public ImageView iv_in_memberListActivity_of_of_photo;
        public MemberViewHolder(View itemView) {
            super(itemView);
            rBtn_in_memberListActivity_of_check_state = (RadioButton) itemView.findViewById(R.id.rBtn_in_memberListActivity_of_check_state);
            tv_in_memberListActivity_of_of_name = (TextView) itemView.findViewById(R.id.tv_in_memberListActivity_of_of_name);
            tv_in_memberListActivity_of_of_position = (TextView) itemView.findViewById(R.id.tv_in_memberListActivity_of_of_position);
            iv_in_memberListActivity_of_of_photo= (ImageView)itemView. findViewById(R.id.iv_in_memberListActivity_of_of_photo);
        }
    }
    /**
     * Holder for organization rows; onBind sets only the name and the checkbox, so the arrow image
     * stays as the layout defines it.
     */
    public class OrganizationViewHolder extends BaseRecyclerAdapter.Holder{
        public CheckBox cb_in_organizationListItem_of_checked;
        public ImageView iv_in_organizationListItem_of_rightArrow;
        public TextView tv_in_organizationListItem_of_name;
        public OrganizationViewHolder(View itemView) {
            super(itemView);
            cb_in_organizationListItem_of_checked = (CheckBox) itemView.findViewById(R.id.cb_in_organizationListItem_of_checked);
            iv_in_organizationListItem_of_rightArrow = (ImageView) itemView.findViewById(R.id.iv_in_organizationListItem_of_rightArrow);
            tv_in_organizationListItem_of_name = (TextView) itemView.findViewById(R.id.tv_in_organizationListItem_of_name);
        }
    }
}
