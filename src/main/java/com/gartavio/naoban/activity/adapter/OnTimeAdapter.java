/*
 * Fills the rows of an on-time task count list. onCreate inflates one fixed row layout into an
 * OnTimeViewHolder, and onBind writes each task's leader name, title and a day count into its
 * three text views. The day count comes from DateUtils.getDayFromTwoDate, given the task's finish
 * time first and its end time second, and is shown with a 天 suffix.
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

public class OnTimeAdapter<E> extends BaseRecyclerAdapter {

    private Context context;
    private LayoutInflater inflater;
    public OnTimeAdapter(Context context) {
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView attach the row itself, while
        // parent still supplies the layout params.
        View view = inflater.inflate(R.layout.item_count_ontime, parent, false);
        return new OnTimeViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, Object data) {
        // Any item that is not a TaskInfoBean, null included, writes the literal text "null" into
        // all three fields, so a recycled row never keeps the previous task's text.
        if(data!=null&&data instanceof  TaskInfoBean){
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_name.setText(((TaskInfoBean) data).getLeader_name());
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_task_name.setText(((TaskInfoBean) data).getTitle());
            // The result is shown as it is, so a count of 3 displays as "3天".
            long day=DateUtils.getDayFromTwoDate(((TaskInfoBean) data).getFinishtime(),((TaskInfoBean) data).getEndtime());
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_data.setText(day+"天");
        }else {
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_name.setText("null");
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_task_name.setText("null");
            ((OnTimeViewHolder) viewHolder).tv_count_ontime_data.setText("null");
        }
    }

    /**
     * Looks up the three text views once per inflated row, so onBind only has to set text.
     */
    public class OnTimeViewHolder extends BaseRecyclerAdapter.Holder{
        public TextView tv_count_ontime_name;
        public TextView tv_count_ontime_task_name;
        public TextView tv_count_ontime_data;
        public OnTimeViewHolder(View itemView) {
            super(itemView);
            tv_count_ontime_name = (TextView) itemView.findViewById(R.id.tv_count_ontime_name);
            tv_count_ontime_task_name = (TextView) itemView.findViewById(R.id.tv_count_ontime_task_name);
            tv_count_ontime_data = (TextView) itemView.findViewById(R.id.tv_count_ontime_data);
        }
    }

}
