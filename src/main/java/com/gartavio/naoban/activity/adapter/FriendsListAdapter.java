/*
 * Shows a read-only list of contacts with a round portrait and a name. It reuses the
 * choose-contact row layout but hides that layout's radio button, so rows have no selection state.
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

/**
 * Activity Of FriendsListActivity
 */
public class FriendsListAdapter<E> extends BaseRecyclerAdapter<ContactBean> {

    private LayoutInflater inflater;
    private Context context;

    public FriendsListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // This is the same layout ContactListAdapter uses; the radio button it contains is hidden
        // in MyViewHolder.
        View view = inflater.inflate(R.layout.item_in_choose_contact_activity_of_contact, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition,
            ContactBean data) {
        // Falls back to the username when realname is null or empty, as ContactListAdapter does.
        if (data != null) {
            ((MyViewHolder) viewHolder).tv_in_chooseContactActivity_of_of_name.setText(TextUtils.isEmpty(data.getRealname()) ? data.getUsername() : data.getRealname());
            // Portraits load as circles, with the default user icon as the placeholder.
            CircleImageLoader.getInstance(context).loadCircle(((MyViewHolder) viewHolder).iv_in_chooseContactActivity_of_of_photo,
                    R.mipmap.icon_of_default_user_photo_in_message, data.getPortrait());
        }
    }

    public class MyViewHolder extends Holder {
        public ImageView iv_in_chooseContactActivity_of_of_photo;
        public TextView tv_in_chooseContactActivity_of_of_name;
        public RadioButton rBtn_in_chooseContactActivity_of_check_state;

        public MyViewHolder(View itemView) {
            super(itemView);

            tv_in_chooseContactActivity_of_of_name = (TextView) itemView.findViewById(R.id.tv_in_chooseContactActivity_of_of_name);
            iv_in_chooseContactActivity_of_of_photo = (ImageView) itemView.findViewById(R.id.iv_in_chooseContactActivity_of_of_photo);
            rBtn_in_chooseContactActivity_of_check_state = (RadioButton) itemView.findViewById(R.id.rBtn_in_chooseContactActivity_of_check_state);
            // Hidden once per holder, because onBind never touches the radio button and recycled
            // rows keep it hidden.
            rBtn_in_chooseContactActivity_of_check_state.setVisibility(View.GONE);
        }
    }


}
