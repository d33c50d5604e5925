/*
 * Turns notice records into one line of Chinese text per row. The actor's name is the real name
 * or, when that is empty, the user name. The notice type selects a sentence template; some
 * templates embed that name and others do not.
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
import com.gartavio.naoban.bean.NoticeMessageBean;
import com.yolanda.nohttp.Logger;

public class NoticeListAdapter<E> extends BaseRecyclerAdapter<E> {

    private Context context;
    private LayoutInflater inflater;

    public NoticeListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_notice_center_activity_of_notice, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, E data) {
        // Writes the holder to the log at error level on every bind.
        Logger.e("viewHolder" + viewHolder);
        if (data != null) {
            // These "" starting values are overwritten by the branches below, except that content
            // stays "" for a type the switch does not list.
            String name = "";
            if (TextUtils.isEmpty(((NoticeMessageBean) data).getRealName())) {
                name =  ((NoticeMessageBean) data).getUserName();
            } else {
                name = ((NoticeMessageBean) data).getRealName();
            }
            String content = "";
            // A switch on a String calls hashCode on it, so a null type throws
            // NullPointerException, while an unlisted type leaves the row text blank. For type
            // invite with an empty real name and user name u1, the row reads u1请求添加你为好友 (u1 asks
            // to add you as a friend). The taskalarm, schedulealarm and schedulefinish texts do
            // not use the name.
            switch (((NoticeMessageBean) data).getType()) {
                case "organize":
                    content = "你有个组织申请被" + name + "通过";
                    break;
                case "invite":
                    content = name + "请求添加你为好友";
                    break;
                case "accept":
                    content = name + "同意添加你为好友";
                    break;
                case "assignedtask":
                    content = name + "给你分配了一个任务";
                    break;
                case "taskalarm":
                    content = "你有一个新的任务提醒";
                    break;
                case "taskquota":
                    content = name + "给了你一个新的任务评价";
                    break;
                case "schedulealarm":
                    content = "你有一个新的日程提醒";
                    break;
                case "enjoygroup":
                    content = name + "邀请您加入了一个新群";
                    break;
                case "schedulefinish":
                    content = "你有个日程结束提醒";
                    break;
                case "requestfinish":
                    content = name + "请求验收任务";
                    break;
                case "requestticket":
                    content = name + "请求修改工作券";
                    break;
                case "agreeticket":
                    content = name + "同意修改工作券";
                    break;
                case "agreestatus":
                    content = name + "更改了任务任务状态";
                    break;
                case "agreefinish":
                    content = name + "同意验收任务";
                    break;
                case "requeststatus":
                    content = name + "申请修改任务任务状态";
                    break;
            }
            ((ViewHolder) viewHolder).tv_in_notice_list_of_noticeContent.setText(content);
        }
    }

    /**
     * Holds the logo image and content text views, looked up once per inflated row.
     */
    public class ViewHolder extends Holder {
        public ImageView iv_in_notice_list_of_noticeLogo;
        public TextView tv_in_notice_list_of_noticeContent;

        public ViewHolder(View itemView) {
            super(itemView);
            iv_in_notice_list_of_noticeLogo = (ImageView) itemView.findViewById(R.id.iv_in_notice_list_of_noticeLogo);
            tv_in_notice_list_of_noticeContent = (TextView) itemView.findViewById(R.id.tv_in_notice_list_of_noticeContent);
        }
    }
}
