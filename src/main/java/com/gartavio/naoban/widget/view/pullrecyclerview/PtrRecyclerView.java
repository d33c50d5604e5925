/*
 * Plugs a RecyclerView into the pull container, using whether it can still scroll in each
 * direction to decide when a pull may start, and forwards the layout manager and adapter to it.
 */
package com.gartavio.naoban.widget.view.pullrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 可以下拉刷新、上拉加载的 RecyclerView
 */
public class PtrRecyclerView extends PullToRefreshBase<RecyclerView> {

    public PtrRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected RecyclerView createRefreshableView(Context context, AttributeSet attrs) {
        // 不传 attrs：id 等属性属于外面这一层
        RecyclerView recyclerView = new RecyclerView(context);
        // With over-scroll off, reaching an edge shows no glow next to the header or footer being
        // pulled.
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        return recyclerView;
    }

    /**
     * 第一项完整显示（不能再往上滚）
     */
    @Override
    protected boolean isReadyForPullStart() {
        // Also false when the list cannot scroll at all, e.g. empty or shorter than the view, so
        // then both pulls are allowed.
        return !getRefreshableView().canScrollVertically(-1);
    }

    /**
     * 最后一项完整显示（不能再往下滚）
     */
    @Override
    protected boolean isReadyForPullEnd() {
        return !getRefreshableView().canScrollVertically(1);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        getRefreshableView().setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }
}
