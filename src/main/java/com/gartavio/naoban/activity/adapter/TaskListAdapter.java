/*
 * Shows tasks with a title and start time, styled by one list-wide status that setTaskType changes
 * before redrawing. onBind casts each item to TaskInfoBean, fills the texts, then picks the look
 * by status. Pending tasks are drawn plainly and turn red once their end time has passed, while
 * finished and paused tasks are struck through in the normal dark color. clearDatas empties the
 * backing list and redraws.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.utils.common.DateUtils;

import java.util.Date;

@SuppressWarnings("all")
public class TaskListAdapter<T> extends BaseRecyclerAdapter {
    private Context context;
    //布局填充器
    private LayoutInflater inflater;
    //任务状态
    private int taskType = TaskType.DOING;

    public TaskListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        //将布局文件转化成view对象
        View view = inflater.inflate(R.layout.item_in_task_list_activity_of_task, parent, false);
        return new TaskViewHolder(view);
    }


    /**
     * 设置任务状态
     *
     * @param taskType 0:待处理；1：已结束；2：已暂停
     */
    public void setTaskType(int taskType) {
        // The whole list is redrawn because the status applies to every row, not to one item.
        this.taskType = taskType;
        notifyDataSetChanged();
    }

    /**
     * 返回任务状态的类型
     *
     * @return taskType
     */
    public int getTaskType() {
        // Starts as pending (0) until setTaskType is called.
        return taskType;
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        TaskInfoBean taskInfoBean = (TaskInfoBean) data;
        TaskViewHolder holder = (TaskViewHolder) viewHolder;
        if (data != null) {
            holder.tv_in_task_list_of_title.setText(taskInfoBean.getTitle());
            holder.tv_in_task_list_item_of_date.setText(taskInfoBean.getStarttime());
        } else {
            // Only the title is replaced here; the date keeps whatever text the reused holder
            // held.
            holder.tv_in_task_list_of_title.setText("null");
        }

        // A status outside 0 to 2 matches no case and leaves the styling from the holder's last
        // binding.
        switch (taskType) {
            case TaskType.DOING:
                // setFlags replaces all paint flags, which clears a strike-through left on a
                // recycled holder by a finished or paused binding.
                holder.tv_in_task_list_of_title.getPaint().setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                long currentTime = System.currentTimeMillis();
                Date endTime = DateUtils.strToDateWithFormatString(
                        taskInfoBean == null ? null : taskInfoBean.getEndtime(), "yyyy-MM-dd HH:mm:ss");
                // A positive value means the end time is already past: with an end time of
                // 10:00:00 and the current time 10:05:00, time is 300000 ms and both texts turn
                // red. An end time equal to now gives 0 and keeps the dark color.
                long time = currentTime - endTime.getTime();
                if (time > 0) {
                    holder.tv_in_task_list_of_title.setTextColor(Color.RED);
                    holder.tv_in_task_list_item_of_date.setTextColor(Color.RED);
                } else {
                    holder.tv_in_task_list_of_title.setTextColor(context.getResources().getColor(R.color.dark_text));
                    holder.tv_in_task_list_item_of_date.setTextColor(context.getResources().getColor(R.color.dark_text));
                }
                break;
            case TaskType.FINISHED:
                // Replacing the flags with only strike-through also drops the anti-alias and
                // subpixel flags that the pending case sets.
                holder.tv_in_task_list_of_title.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tv_in_task_list_of_title.setTextColor(context.getResources().getColor(R.color.dark_text));
                holder.tv_in_task_list_item_of_date.setTextColor(context.getResources().getColor(R.color.dark_text));
                break;

            case TaskType.STOPED:
                holder.tv_in_task_list_of_title.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.tv_in_task_list_of_title.setTextColor(context.getResources().getColor(R.color.dark_text));
                holder.tv_in_task_list_item_of_date.setTextColor(context.getResources().getColor(R.color.dark_text));
                break;
        }

    }

    public class TaskViewHolder extends Holder {
        /**
         * Looked up at creation but not written during binding.
         */
        public ImageView iv_in_task_list_item_of_state;
        public TextView tv_in_task_list_of_title;
        public TextView tv_in_task_list_item_of_date;
        public TaskViewHolder(View itemView) {

            super(itemView);
            tv_in_task_list_of_title = (TextView) itemView.findViewById(R.id.tv_in_task_list_item_of_title);
            tv_in_task_list_item_of_date = (TextView) itemView.findViewById(R.id.tv_in_task_list_item_of_date);
            iv_in_task_list_item_of_state = (ImageView) itemView.findViewById(R.id.iv_in_task_list_item_of_state);

        }

    }

    /**
     * 移除内容
     */
    public void clearDatas() {
        getmDatas().clear();
        notifyDataSetChanged();
    }

    /**
     * 每种任务状态的类型
     */
    public static class TaskType {
        /**
         * 待完成
         */
        public static final int DOING = 0;
        /**
         * 已完成
         */
        public static final int FINISHED = 1;
        /**
         * 已暂停
         */
        public static final int STOPED = 2;
    }
}
