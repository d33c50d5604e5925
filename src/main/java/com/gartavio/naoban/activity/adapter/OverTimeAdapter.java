/*
 * Fills the rows of an overtime task count list with each task's leader name, title and a day
 * count. It has the same shape as OnTimeAdapter but is typed to TaskInfoBean. It passes the end
 * time first and the finish time second to DateUtils.getDayFromTwoDate, the reverse of
 * OnTimeAdapter's order.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.utils.common.DateUtils;

public class OverTimeAdapter<T> extends BaseRecyclerAdapter<TaskInfoBean> {

    private Context context;
    private LayoutInflater inflater;
    public OverTimeAdapter(Context context) {
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // Every position uses the one overtime row layout; viewType is not consulted.
        View view = inflater.inflate(R.layout.item_count_overtime, parent, false);
        return new OverTimeViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, TaskInfoBean data) {
        // Since the item is already typed, the check is on the holder class instead. A null item
        // writes "null" into all three fields, so the recycled row drops the previous task's text.
        if(data!=null&&viewHolder instanceof OverTimeAdapter.OverTimeViewHolder){
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_name.setText(data.getLeader_name());
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_task_name.setText(data.getTitle());
            // The count is shown unchanged with the 天 suffix, so 2 displays as "2天".
            long day=DateUtils.getDayFromTwoDate(data.getEndtime(),data.getFinishtime());
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_data.setText(day+"天");
        }else {
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_name.setText("null");
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_task_name.setText("null");
            ((OverTimeViewHolder) viewHolder).tv_count_overtime_data.setText("null");
        }
    }

    /**
     * Looks up the three text views once per inflated row.
     */
    public class OverTimeViewHolder extends BaseRecyclerAdapter<TaskInfoBean>.Holder{
        public TextView tv_count_overtime_name;
        public TextView tv_count_overtime_task_name;
        public TextView tv_count_overtime_data;
        public OverTimeViewHolder(View itemView) {
            super(itemView);
            tv_count_overtime_name = (TextView) itemView.findViewById(R.id.tv_count_overtime_name);
            tv_count_overtime_task_name = (TextView) itemView.findViewById(R.id.tv_count_overtime_task_name);
            tv_count_overtime_data = (TextView) itemView.findViewById(R.id.tv_count_overtime_data);
        }
    }
}
