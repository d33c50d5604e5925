package com.gartavio.naoban.activity.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 适配器的基类：保存数据、条目点击。
 * Subclasses create their holders in onCreate and fill them in onBind.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter's own list: addDatas and replaceDatas copy into it, so callers may pass fixed-size
     * or later-changed lists. Empty from the start, as subclass constructors call getItemCount.
     */
    private List<T> mDatas = new ArrayList<>();

    private OnItemClickListener mListener;

    public void setOnItemClickListener(OnItemClickListener li) {
        mListener = li;
    }

    /**
     * 替换全部数据并刷新。
     */
    public void replaceDatas(List<T> datas) {
        mDatas.clear();
        if (datas != null)
            mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * 在末尾追加数据并刷新。
     */
    public void addDatas(List<T> datas) {
        if (datas != null)
            mDatas.addAll(datas);
        notifyDataSetChanged();
    }

    /**
     * 移除内容
     */
    public void clearDatas() {
        mDatas.clear();
        notifyDataSetChanged();
    }

    /**
     * @return the adapter's own list, not a copy.
     */
    public List<T> getmDatas() {
        return mDatas;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreate(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        final int realPosition = position;
        final T data = mDatas.get(realPosition);
        onBind(viewHolder, realPosition, data);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time: some screens set the listener after the adapter.
                if (mListener != null)
                    mListener.onItemClick(realPosition, data);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public abstract RecyclerView.ViewHolder onCreate(ViewGroup parent, int viewType);

    /**
     * @param RealPosition the index of data in getmDatas(), the same position onItemClick gets.
     */
    public abstract void onBind(RecyclerView.ViewHolder viewHolder, int RealPosition, T data);

    public class Holder extends RecyclerView.ViewHolder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        /**
         * @param data the element of getmDatas() at position.
         */
        void onItemClick(int position, Object data);
    }
}
