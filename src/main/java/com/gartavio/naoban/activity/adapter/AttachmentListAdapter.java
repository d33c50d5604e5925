/*
 * Shows attachment path strings as list rows. Each path is split on "/" to get a display name, and
 * a thumbnail is loaded when the extension is listed in Constant.PICTURES; otherwise a generic
 * file icon is shown. Selection is a list of adapter positions, changed through addSelect and
 * removeSelect and read back in onBind to set each check box. Only setMode triggers a redraw, so
 * callers must refresh the rows themselves after changing the selection.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.naoban.Constant;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.common.StringUtils;
import com.yolanda.nohttp.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *
 * 用来显示 附件列表的
 * Activity Of AttachmentListActivity
 */
public class AttachmentListAdapter<E> extends BaseRecyclerAdapter {

    private LayoutInflater inflater;
    private Context context;
    // 当前显示的状态 普通显示还是 选择样式
    private int mode;


    /**
     * 记录选中 附件的position 位置
     */
    private List<Integer> selectPositions;


    /**
     * The capacity taken from getItemCount() is only a starting size; the list grows as positions
     * are added.
     */
    public AttachmentListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        // 初始化选中集合
        selectPositions = new ArrayList<>(getItemCount());
    }


    // 添加选中集合
    public void addSelect(int pos) {
        // Duplicates are allowed: adding 2 twice and removing it once leaves it selected. The rows
        // are not redrawn.
        selectPositions.add(pos);
    }

    // 移除选中集合
    public void removeSelect(int pos) {
        // The cast makes this call remove(Object), so removeSelect(3) removes the value 3, not the
        // element at index 3.
        selectPositions.remove((Integer) pos);
    }

    // 获取选中的
    public List<Integer> getSelectPositions() {
        // Returns the live list, so changes made by the caller alter the selection directly.
        return selectPositions;
    }

    //设置显示模式
    public void setMode(int mode) {
        this.mode = mode;
        // Redraws every row so that each check box is shown or hidden for the new mode.
        notifyDataSetChanged();
    }



    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_attachment_list_activity_of_attachment, parent, false);
        return new AttachmentViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        Logger.e("viewHolder" + viewHolder);
        if (data != null) {
            // 拿到图片给用小图标显示
            String[] strs = data.toString().split("/");
            if (strs.length == 1) {
                ((AttachmentViewHolder) viewHolder).iv_in_attachmentListItem_of_icon
                        .setBackgroundResource(R.drawable.icon_of_file_in_im);
                ((AttachmentViewHolder) viewHolder).tv_in_attachmentListItem_of_name
                        .setText(strs[0]);
            } else {
                // The dot is escaped because split takes a regex. The last piece is the extension
                // and must exactly match an entry in Constant.PICTURES.
                String[] pic = strs[1].split("\\.");
                // 如果大于两个 再来判断是否是图片
                if (pic.length >= 2 && Arrays.asList(Constant.PICTURES).contains(pic[pic.length - 1])) {
                    // The full original path, passed through StringUtils.rebuildUrl and appended
                    // to URL_FILE_PATH, is the image address; the picture icon is the placeholder.
                    CircleImageLoader.getInstance(context).loadRect(((AttachmentViewHolder) viewHolder).iv_in_attachmentListItem_of_icon,
                            R.drawable.icon_of_picture_in_im, URL.URL_FILE_PATH + StringUtils.rebuildUrl(data.toString()));
                } else {
                    ((AttachmentViewHolder) viewHolder).iv_in_attachmentListItem_of_icon
                            .setBackgroundResource(R.drawable.icon_of_file_in_im);
                }
                ((AttachmentViewHolder) viewHolder).tv_in_attachmentListItem_of_name
                        .setText(strs[1]);
            }
        } else {
            ((AttachmentViewHolder) viewHolder).tv_in_attachmentListItem_of_name.setText("没有找到附件");
        }


        // 判断是否被选中
        if (selectPositions.contains(RealPosition))
            ((AttachmentViewHolder) viewHolder).cb_in_attachmentListItem_of_checked.setChecked(true);
        else
            ((AttachmentViewHolder) viewHolder).cb_in_attachmentListItem_of_checked.setChecked(false);

        // 处理显示状态
        if (mode == 1) {
            // 选择模式
            ((AttachmentViewHolder) viewHolder).cb_in_attachmentListItem_of_checked.setVisibility(View.VISIBLE);
        } else {
            // 普通模式
            ((AttachmentViewHolder) viewHolder).cb_in_attachmentListItem_of_checked.setVisibility(View.GONE);
        }
    }

    public class AttachmentViewHolder extends Holder {
        public CheckBox cb_in_attachmentListItem_of_checked;
        public ImageView iv_in_attachmentListItem_of_icon;
        public TextView tv_in_attachmentListItem_of_name;
        public ImageView iv_in_attachmentListItem_of_rightArrow;

        public AttachmentViewHolder(View itemView) {
            super(itemView);
            cb_in_attachmentListItem_of_checked = (CheckBox)
                    itemView.findViewById(R.id.cb_in_attachmentListItem_of_checked);
            iv_in_attachmentListItem_of_icon = (ImageView)
                    itemView.findViewById(R.id.iv_in_attachmentListItem_of_icon);
            tv_in_attachmentListItem_of_name = (TextView)
                    itemView.findViewById(R.id.tv_in_attachmentListItem_of_name);
        }
    }

}
