/*
 * Binds message records into conversation rows that show a name, a time text and a circular
 * avatar. Both the name and the avatar depend on which side of the message the logged-in user is
 * on; that user's id is read from SharedPreferencesManager on each bind. Messages whose type
 * contains "group" take a fixed group icon instead of a portrait.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

public class MessageListAdapter<E> extends BaseRecyclerAdapter<E> {

    private Context context;
    private LayoutInflater inflater;

    public MessageListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_message_fragment_of_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, E data) {
        if (data != null) {
            // When the stored id equals the receiver id the message came to this user, so the
            // sender's real name is shown, falling back to the sender's user name when empty;
            // otherwise the receiver name is shown. The stored id must be non-null because equals
            // is called on it.
            if (SharedPreferencesManager.getInstance().getId().equals(((MessageBean) data).getReceiverId())) {
                ((ViewHolder) viewHolder).tv_in_messageFragment_of_name.setText(TextUtils.isEmpty(((MessageBean) data).getSenderRealName()) ? ((MessageBean) data).getSenderUserName() : ((MessageBean) data).getSenderRealName());
            } else {
                ((ViewHolder) viewHolder).tv_in_messageFragment_of_name.setText(((MessageBean) data).getReceiverName());
            }
            ((ViewHolder) viewHolder).tv_in_messageFragment_of_date.setText(((MessageBean) data).getTime());
            /**
             * 显示头像
             */
            if (!((MessageBean) data).getType().contains("group")) {
                // Only reached for types not containing "group", where the avatar shows the other
                // party: the receiver's portrait when this user is the sender, the sender's
                // portrait otherwise.
                if (((MessageBean) data).getSenderId().equals(SharedPreferencesManager.getInstance().getId())) {
                    CircleImageLoader.getInstance(context).loadCircle(((ViewHolder) viewHolder).iv_in_messageFragment_of_photo, R.mipmap.icon_of_default_user_photo, ((MessageBean) data).getReceiverPortrait());
                } else {
                    CircleImageLoader.getInstance(context).loadCircle(((ViewHolder) viewHolder).iv_in_messageFragment_of_photo, R.mipmap.icon_of_default_user_photo, ((MessageBean) data).getSenderPortrait());
                }
            } else {
                // Passes null as the image source, so only the group icon resource is supplied.
                CircleImageLoader.getInstance(context).loadCircle(((ViewHolder) viewHolder).iv_in_messageFragment_of_photo, R.drawable.icon_of_group, null);
            }


        }
    }

    /**
     * Holds the name, date and avatar views, found once per inflated row.
     */
    public class ViewHolder extends Holder {

        public TextView tv_in_messageFragment_of_name;
        public TextView tv_in_messageFragment_of_date;
        public ImageView iv_in_messageFragment_of_photo;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_in_messageFragment_of_name = (TextView) itemView.findViewById(R.id.tv_in_messageFragment_of_name);
            tv_in_messageFragment_of_date = (TextView) itemView.findViewById(R.id.tv_in_messageFragment_of_date);
            iv_in_messageFragment_of_photo = (ImageView) itemView.findViewById(R.id.iv_in_messageFragment_of_photo);
        }
    }
}
