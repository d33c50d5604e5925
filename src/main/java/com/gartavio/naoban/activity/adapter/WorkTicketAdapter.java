/*
 * Lists employees with a work-ticket count, where a list-wide mode chooses whether the total,
 * yearly or monthly count is shown. onBind casts each item to EmployeeBean, shows the real name or
 * falls back to the username, takes the count field that sortMode selects, and appends the unit 个.
 * setSortMode only stores the mode, so callers refresh the list themselves to show the new counts.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.EmployeeBean;

@SuppressWarnings("all")
public class WorkTicketAdapter<T> extends BaseRecyclerAdapter {
    private Context context;
    //布局填充器
    private LayoutInflater inflater;
    //排序模式
    private int sortMode = SortMode.TOTAL;

    public WorkTicketAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }


    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        //将布局文件转化成view对象
        View view = inflater.inflate(R.layout.item_count_work, parent, false);
        return new WorkTicketViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        if (data != null && viewHolder instanceof WorkTicketAdapter.WorkTicketViewHolder) {
            String name;
            String ticketNum = "";
            // An empty real name falls back to the username, which is shown as it is even if it is
            // empty too.
            if (TextUtils.isEmpty(((EmployeeBean) data).getRealname())) {
                name = (((EmployeeBean) data).getUsername());
            } else {
                name = (((EmployeeBean) data).getRealname());
            }
            // Each mode turns an empty count into "0". With the yearly mode and a yearly count of
            // "12", the row shows 12个. A mode outside 0 to 2 matches no case, so ticketNum stays
            // empty and the row shows only 个.
            switch (sortMode) {
                case SortMode.TOTAL:
                    if (TextUtils.isEmpty(((EmployeeBean) data).getTotalticket()))
                        ticketNum = "0";
                    else
                        ticketNum = (((EmployeeBean) data).getTotalticket());
                    break;
                case SortMode.YEAR:
                    if (TextUtils.isEmpty(((EmployeeBean) data).getYearticket()))
                        ticketNum = "0";
                    else
                        ticketNum = (((EmployeeBean) data).getYearticket());
                    break;
                case SortMode.MONTH:
                    if (TextUtils.isEmpty(((EmployeeBean) data).getMonthticket()))
                        ticketNum = "0";
                    else
                        ticketNum = (((EmployeeBean) data).getMonthticket());
                    break;
            }
            ((WorkTicketViewHolder) viewHolder).tv_count_work_name.setText(name);
            ((WorkTicketViewHolder) viewHolder).tv_count_work_number.setText(ticketNum + "个");
        } else {
            ((WorkTicketViewHolder) viewHolder).tv_count_work_name.setText("null");
        }
    }

    public class WorkTicketViewHolder extends Holder {


        public TextView tv_count_work_name;
        public TextView tv_count_work_number;

        public WorkTicketViewHolder(View itemView) {
            super(itemView);
            tv_count_work_name = (TextView) itemView.findViewById(R.id.tv_count_work_name);
            tv_count_work_number = (TextView) itemView.findViewById(R.id.tv_count_work_number);
        }

    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * 设置排序模式
     *
     * @param sortMode 0: 总工作票数（默认选项）；1：年份工作票数；2：月份工作票数
     */
    public void setSortMode(int sortMode) {
        // Rows keep their old count until they are bound again, for example after
        // notifyDataSetChanged.
        this.sortMode = sortMode;
    }

    /**
     * 统计排序模式
     */
    public class SortMode {
        /**
         * These values match the codes described for setSortMode: 0 total, 1 yearly, 2 monthly,
         * with total used by default.
         */
        public static final int TOTAL = 0;
        public static final int YEAR = 1;
        public static final int MONTH = 2;
    }
}
