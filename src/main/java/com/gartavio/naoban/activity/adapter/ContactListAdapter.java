/*
 * Shows contacts for the choose-contact screen, each row with a round portrait, a name and a radio
 * button. The radio button is checked when the row's position is in selectPositions, which callers
 * change through addSelect, removeSelect and clearSelect. getLastSelect reads the first stored
 * position, so for single choice the caller keeps at most one entry by clearing before adding.
 * None of the selection methods redraw rows.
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
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.utils.common.CircleImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity Of ChooseContactActivity
 */
public class ContactListAdapter<E> extends BaseRecyclerAdapter<ContactBean> {

    private LayoutInflater inflater;
    private Context context;

    // 记录选中条目的position位置
    private List<Integer> selectPositions;

    public ContactListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        // 初始化选中集合
        selectPositions = new ArrayList<>(getItemCount());
    }

    // 添加选中集合
    public void addSelect(int pos) {
        // Duplicates are allowed, and the rows are not refreshed.
        selectPositions.add(pos);
    }


    /**
     *  获取上次选中的
     * @return 上一次选中，没有时为 -1
     */
    public Integer getLastSelect() {
        // 只改变 单选
        // 在你第一次点击的时候 这个集合里面将什么也没有 所以需要判断一下集合长度
        if (selectPositions.size()>0){//根据集合长度
            // Returns the earliest added position, not the most recent one, if several are stored.
            return selectPositions.get(0);
        }
        // -1 is the empty marker; it is autoboxed to an Integer.
        return -1;
    }

    // 移除选中集合
    public void removeSelect(int pos) {
        // The cast calls remove(Object) and removes the value pos, not the element at index pos.
        selectPositions.remove((Integer) pos);
    }

    // 清空选中集合
    public void clearSelect() {
        selectPositions.clear();
    }


    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_choose_contact_activity_of_contact,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition,
            ContactBean data) {
        // Rows with null data are left as they are. Otherwise the radio state, the portrait and
        // the name are set, and the name falls back to the username when the realname is null or
        // empty.
        if (data != null) {
            // 修改位置视图所选的状态
            if (selectPositions.contains(RealPosition))
                ((ViewHolder) viewHolder).rBtn_in_chooseContactActivity_of_check_state.setChecked(true);
            else
                ((ViewHolder) viewHolder).rBtn_in_chooseContactActivity_of_check_state.setChecked(false);
            ((ViewHolder) viewHolder).iv_in_chooseContactActivity_of_of_photo.setTag(data.getPortrait());
            // The portrait string is stored as the image view's tag and read back from it here;
            // the URL passed is the same as data.getPortrait().
            CircleImageLoader.getInstance(context).loadCircle(((ViewHolder) viewHolder).iv_in_chooseContactActivity_of_of_photo, R.mipmap.icon_of_default_user_photo_in_message,
                    (String) ((ViewHolder) viewHolder).iv_in_chooseContactActivity_of_of_photo.getTag());
            // 取真实姓名 如果真实姓名为空 取其用户名
            ((ViewHolder) viewHolder).tv_in_chooseContactActivity_of_of_name.setText(
                    TextUtils.isEmpty(data.getRealname()) ? data.getUsername() : data.getRealname());
        }
    }

    public class ViewHolder extends Holder {
        public ImageView iv_in_chooseContactActivity_of_of_photo;
        public TextView tv_in_chooseContactActivity_of_of_name;
        public RadioButton rBtn_in_chooseContactActivity_of_check_state;

        public ViewHolder(View itemView) {
            super(itemView);

            tv_in_chooseContactActivity_of_of_name =
                    (TextView) itemView.findViewById(R.id.tv_in_chooseContactActivity_of_of_name);
            iv_in_chooseContactActivity_of_of_photo =
                    (ImageView) itemView.findViewById(R.id.iv_in_chooseContactActivity_of_of_photo);
            rBtn_in_chooseContactActivity_of_check_state =
                    (RadioButton) itemView.findViewById(R.id.rBtn_in_chooseContactActivity_of_check_state);
        }
    }


}
