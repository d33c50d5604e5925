/*
 * Shows a list of strings with a checkbox on each row, ticking only the row whose position equals
 * the stored selected position. onBind writes each item's toString() text and sets the tick.
 * Callers change the selection through the setter, and clearDatas empties the backing list and
 * redraws.
 */
package com.gartavio.naoban.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gartavio.naoban.R;

/**
 * 字符串选择列表适配器
 */
public class StringSelectListAdapter<T> extends BaseRecyclerAdapter {
    private Context context;
    //布局填充器
    private LayoutInflater inflater;

    /**
     * As an int field this starts at 0, so the first row shows as selected until a caller sets
     * another position.
     */
    private int seletctPosition;

    public int getSeletctPosition() {
        return seletctPosition;
    }

    /**
     * Only stores the value; rows already on screen keep their old tick until they are bound
     * again, for example after notifyDataSetChanged.
     */
    public void setSeletctPosition(int seletctPosition) {
        this.seletctPosition = seletctPosition;
    }

    public StringSelectListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreate(final ViewGroup parent, int viewType) {
        //将布局文件转化成view对象
        View view = inflater.inflate(R.layout.layout_of_string_item, parent, false);
        return new StringViewHolder(view);
    }

    @Override
    public void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, Object data) {
        if (data != null)
            ((StringViewHolder) viewHolder).tv_of_item.setText(data.toString());
        // Both branches are needed because holders are reused: with the selection at 2, row 2 is
        // ticked, and a recycled holder that was ticked before is unticked for any other row.
        if (RealPosition == seletctPosition) {
            ((StringViewHolder) viewHolder).cb_in_stringSelectList_of_selected.setChecked(true);
        } else {
            ((StringViewHolder) viewHolder).cb_in_stringSelectList_of_selected.setChecked(false);
        }
    }

    public class StringViewHolder extends Holder {


        public TextView tv_of_item;
        public CheckBox cb_in_stringSelectList_of_selected;

        public StringViewHolder(View itemView) {
            super(itemView);
            tv_of_item = (TextView) itemView.findViewById(R.id.tv_of_item);
            cb_in_stringSelectList_of_selected = (CheckBox) itemView.findViewById(R.id.cb_in_stringSelectList_of_selected);
        }

    }

    /**
     * 移除内容
     */
    public void clearDatas() {
        getmDatas().clear();
        notifyDataSetChanged();
    }
}
