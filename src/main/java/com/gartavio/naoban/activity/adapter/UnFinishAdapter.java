/*
 * Shows unfinished tasks as rows of leader name, task title and progress, and colors a whole row
 * red once the task's end time has passed. onCreate inflates the row, and the holder looks up its
 * three text views once. onBind fills each text with a placeholder when the item's field is empty,
 * then runs the overdue check on every bind, so each binding resets all three colors.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.utils.common.DateUtils;

import java.util.Date;

public class UnFinishAdapter<T> extends BaseRecyclerAdapter<TaskInfoBean> {

    private Context context;
    //布局填充器
    private LayoutInflater inflater;

    public UnFinishAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        //将布局文件转化成view对象
        View view = inflater.inflate(R.layout.item_of_unfinish_task, parent, false);
        return new UnFinishViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, TaskInfoBean data) {
        // The fills run only for a non-null item in this adapter's holder. Empty fields show
        // placeholders, and progress gets a percent sign, so "45" shows as 45% and an empty value
        // as 0%.
        if (data != null && viewHolder instanceof UnFinishAdapter.UnFinishViewHolder) {
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_name.setText(TextUtils.isEmpty(data.getLeader_name())?"未知":data.getLeader_name());
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_task_name.setText(TextUtils.isEmpty(data.getTitle()) ? "未知任务名" : data.getTitle());
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_finish_rate.setText(TextUtils.isEmpty(data.getProgress()) ? "0%" : data.getProgress() + "%");
        } else {
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_name.setText("null");
        }
        // Compares now with the end time parsed in the yyyy-MM-dd HH:mm:ss form. An end time one
        // minute in the past gives about 60000 ms, which is positive and turns all three texts
        // red; zero or a negative value keeps the dark text color.
        long currentTime = System.currentTimeMillis();
        Date endTime = DateUtils.strToDateWithFormatString(
                data == null ? null : data.getEndtime(), "yyyy-MM-dd HH:mm:ss");
        long time = currentTime - endTime.getTime();
        if (time > 0) {
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_name.setTextColor(Color.RED);
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_task_name.setTextColor(Color.RED);
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_finish_rate.setTextColor(Color.RED);
        } else {
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_name.setTextColor(context.getResources().getColor(R.color.dark_text));
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_task_name.setTextColor(context.getResources().getColor(R.color.dark_text));
            ((UnFinishViewHolder) viewHolder).tv_count_unfinish_finish_rate.setTextColor(context.getResources().getColor(R.color.dark_text));
        }

    }

    public class UnFinishViewHolder extends Holder {


        public TextView tv_count_unfinish_name;
        public TextView tv_count_unfinish_task_name;
        public TextView tv_count_unfinish_finish_rate;

        public UnFinishViewHolder(View itemView) {
            super(itemView);
            tv_count_unfinish_name = (TextView) itemView.findViewById(R.id.tv_count_unfinish_name);
            tv_count_unfinish_task_name = (TextView) itemView.findViewById(R.id.tv_count_unfinish_task_name);
            tv_count_unfinish_finish_rate = (TextView) itemView.findViewById(R.id.tv_count_unfinish_finish_rate);
        }

    }
}
