/*
 * Binds schedule rows. onCreate inflates one row layout, and onBind writes the start time and
 * title, then styles the title paint for the current scheduleType. setScheduleType stores the new
 * type and calls notifyDataSetChanged, so every visible row is bound again under it.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.ScheduleInfoBean;

/**
 * Schedule rows. One scheduleType applies to the whole list and decides whether every title is
 * struck through or plain.
 */
public class ScheduleListAdapter<E> extends BaseRecyclerAdapter {

    /**
     * Values for scheduleType; the default is UNFINISHED, so titles stay plain until
     * setScheduleType(FINISHED) is called.
     */
    public static class ScheduleType {
        public static final int FINISHED = 0;
        public static final int UNFINISHED = 1;
    }
    private int scheduleType = ScheduleType.UNFINISHED;
    private Context context;
    private LayoutInflater inflater;
    public ScheduleListAdapter(Context context) {
        this.context=context;
        this.inflater=LayoutInflater.from(context);
    }
    @Override
    public RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_in_schedule_list_activity_of_schedule, parent, false);
        return new ScheduleViewHolder(view);
    }
    /**
     * The whole list is refreshed because scheduleType is read only inside onBind.
     */
    public void setScheduleType(int scheduleType){
        this.scheduleType = scheduleType;
        notifyDataSetChanged();
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, final int RealPosition, Object data) {
        // An item that is not a ScheduleInfoBean sets only the title to "null"; the date view
        // keeps whatever the recycled row showed last.
        if (data!=null&&data instanceof ScheduleInfoBean){
            ((ScheduleViewHolder) viewHolder).tv_in_schedule_list_item_of_date.setText(((ScheduleInfoBean) data).getStarttime());
            ((ScheduleViewHolder) viewHolder).tv_in_schedule_list_item_of_title.setText(((ScheduleInfoBean) data).getTitle());
        }else{
            ((ScheduleViewHolder) viewHolder).tv_in_schedule_list_item_of_title.setText("null");
        }
        // setFlags replaces the paint's flags instead of adding to them. So the unfinished case
        // also clears a strike-through left on a recycled view. Any scheduleType other than the two
        // constants leaves the paint as it was.
        switch (scheduleType) {
            case ScheduleType.FINISHED:
                ((ScheduleViewHolder) viewHolder).tv_in_schedule_list_item_of_title.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case ScheduleType.UNFINISHED:
                ((ScheduleViewHolder) viewHolder).tv_in_schedule_list_item_of_title.getPaint().setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                break;
        }
    }

    /**
     * Finds the title and date views once per inflated row.
     */
    public class ScheduleViewHolder extends BaseRecyclerAdapter.Holder{
        public TextView tv_in_schedule_list_item_of_title;
        public TextView tv_in_schedule_list_item_of_date;
        public ScheduleViewHolder(View itemView) {
            super(itemView);
            tv_in_schedule_list_item_of_title = (TextView) itemView.findViewById(R.id.tv_in_schedule_list_item_of_title);
            tv_in_schedule_list_item_of_date = (TextView) itemView.findViewById(R.id.tv_in_schedule_list_item_of_date);
        }
    }

}
