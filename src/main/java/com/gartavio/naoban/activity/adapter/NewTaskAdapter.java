/*
 * Binds task records into rows that show the title and a Chinese status label, and colours both
 * texts red once the task's end time has passed. Rows whose data is null or is not a TaskInfoBean
 * show the text "null" as the title and keep the dark text colour.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.TaskInfoBean;
import com.gartavio.naoban.utils.common.DateUtils;

public class NewTaskAdapter<E> extends BaseRecyclerAdapter {

    public class NewTaskViewHolder extends Holder {

        public TextView tv_count_new_task_name;
        public TextView tv_count_new_task_status;

        public NewTaskViewHolder(View itemView) {
            super(itemView);
            tv_count_new_task_name = (TextView) itemView.findViewById(R.id.tv_count_new_task_name);
            tv_count_new_task_status = (TextView) itemView.findViewById(R.id.tv_count_new_task_status);
        }
    }

    private Context context;
    private LayoutInflater inflater;

    public NewTaskAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_count_new_task, parent, false);
        return new NewTaskViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        if(data != null && data instanceof TaskInfoBean) {
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_name.setText(((TaskInfoBean) data).getTitle());
            // Known status codes map to Chinese labels: delay to 延期 (delayed), normal to 正常
            // (normal), finished to 完成 (finished), stopped to 已终止 (terminated) and
            // waite_acceptance to 待验收 (awaiting acceptance). Any other value is shown unchanged.
            // The equals calls are made on the constants, so a null status does not throw.
            String status = ((TaskInfoBean) data).getStatus();
            if("delay".equals(status)){
                status = "延期";
            }else if("normal".equals(status)){
                status = "正常";
            }else if("finished".equals(status)){
                status = "完成";
            }else if("stopped".equals(status)){
                status = "已终止";
            }else if("waite_acceptance".equals(status)){
                status = "待验收";
            }
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_status.setText(status);
        }else{
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_name.setText("null");
        }

        // overdue tasks are shown in red
        long time = data instanceof TaskInfoBean
                ? System.currentTimeMillis() - DateUtils.strToDateWithFormatString(((TaskInfoBean) data).getEndtime(),"yyyy-MM-dd HH:mm:ss").getTime()
                : 0L;
        // time is the current time minus the end time in milliseconds, with the end time parsed
        // using yyyy-MM-dd HH:mm:ss. An end time one hour ago gives about 3,600,000 and turns the
        // text red, while a future end time gives a negative value and an exact match gives 0,
        // both keeping dark text. Both branches set both views so a reused row loses an earlier
        // red.
        if(time > 0){
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_status.setTextColor(Color.RED);
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_name.setTextColor(Color.RED);
        }else{
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_status.setTextColor(context.getResources().getColor(R.color.dark_text));
            ((NewTaskViewHolder) viewHolder).tv_count_new_task_name.setTextColor(context.getResources().getColor(R.color.dark_text));
        }
    }
}
