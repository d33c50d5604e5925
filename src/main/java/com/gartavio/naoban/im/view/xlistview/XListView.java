/*
 * A ListView with a pull-down header whose height follows touch: moves at the top of the list grow
 * or shrink the header, and releasing past the hint's full height enters refreshing and calls
 * onRefresh. The header height lives in the container's layout params and changes either directly
 * by drags or through a ValueAnimator; a drag cancels any running animation. The caller ends a
 * refresh with stopRefresh, which collapses the header.
 */
package com.gartavio.naoban.im.view.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.widget.view.pullrecyclerview.internal.LoadingLayout;

/**
 * 可以下拉刷新的 ListView（聊天记录往上翻页）：列表在顶部时往下拉，头部露出来，
 * 拉过头部高度松开回调 onRefresh，调用 stopRefresh 后收起。
 */
public class XListView extends ListView {

    /**
     * 头部露出的高度和手指移动距离之比为 1 / OFFSET_RATIO
     */
    private static final float OFFSET_RATIO = 1.8f;
    /**
     * Length in ms of each height animation, both when collapsing to zero and when settling to the
     * hint height.
     */
    private static final int SCROLL_DURATION = 200;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private IXListViewListener mListViewListener;
    /**
     * 头部里高度随拉动变化的容器，里面是固定高度的提示
     */
    private LinearLayout mHeaderContainer;
    private LoadingLayout mHeaderContent;
    /**
     * Natural height of the hint, measured once in the constructor; pulling beyond it arms a
     * refresh.
     */
    private int mHeaderContentHeight;

    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;
    /**
     * Raw Y of the previous event, or -1 when no gesture is being tracked.
     */
    private float mLastY = -1;
    private ValueAnimator mHeightAnimator;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        mHeaderContent = new LoadingLayout(context,
                context.getString(R.string.pull_to_refresh_pull_label),
                context.getString(R.string.pull_to_refresh_release_label),
                context.getString(R.string.pull_to_refresh_refreshing_label));
        // Measured with no constraints to get the hint's natural height before any layout.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderContent.measure(unspecified, unspecified);
        mHeaderContentHeight = mHeaderContent.getMeasuredHeight();
        mHeaderContainer = new LinearLayout(context);
        mHeaderContainer.setOrientation(LinearLayout.VERTICAL);
        // 露出的总是提示的下半部分
        mHeaderContainer.setGravity(Gravity.BOTTOM);
        mHeaderContainer.addView(mHeaderContent,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderContentHeight));
        // ListView 把高度 0 的列表项当成不限高度来量，所以可变高度放在里面一层
        LinearLayout headerView = new LinearLayout(context);
        headerView.addView(mHeaderContainer,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Not selectable, so taps on the header are not treated as list item clicks.
        addHeaderView(headerView, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE hides the hint; with pull disabled, onTouchEvent never grows the header
        // anyway.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    /**
     * 刷新结束，收起头部
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            // Clearing the flag first makes resetHeaderHeight collapse the header to 0 instead of
            // holding it at the hint height.
            mPullRefreshing = false;
            mHeaderContent.reset();
            resetHeaderHeight();
        }
    }

    /**
     * 加载更多结束。这个列表只有下拉刷新（没有上拉加载的尾部），所以没有要结束的加载
     */
    public void stopLoadMore() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the list content moves as the header
                // resizes, which would shift view-relative Y.
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                // For example, a 90 px move down grows the header by 90 / 1.8 = 50 px.
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getVisibleHeight() > 0 || deltaY > 0)) {
                    // 在顶部往下拉，或头部已露出时往回推
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                }
                break;
            default:
                // 松开或取消
                mLastY = -1;
                // Any action other than down or move ends tracking, including extra fingers going
                // down or up; the header is adjusted only while the list is at its top.
                if (getFirstVisiblePosition() == 0) {
                    // Only a real release arms a refresh; with a 60 px hint, letting go at 70 px
                    // starts refreshing, and resetHeaderHeight settles the header at 60.
                    if (mEnablePullRefresh && !mPullRefreshing
                            && ev.getActionMasked() == MotionEvent.ACTION_UP
                            && getVisibleHeight() > mHeaderContentHeight) {
                        mPullRefreshing = true;
                        mHeaderContent.refreshing();
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private int getVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Negative heights are clamped, so pushing back past zero just hides the header.
        lp.height = Math.max(height, 0);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        stopHeightAnimation();
        // The int cast truncates: a 10 px move adds 10 / 1.8 = 5.55, which is stored as 5.
        setVisibleHeight((int) (delta + getVisibleHeight()));
        // While refreshing, the hint keeps its refreshing label.
        if (!mPullRefreshing) {
            if (getVisibleHeight() > mHeaderContentHeight) {
                mHeaderContent.releaseToRefresh();
            } else {
                mHeaderContent.pullToRefresh();
            }
        }
        // 保持停在顶部
        setSelection(0);
    }

    /**
     * 刷新中收到头部高度，否则收起
     */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        if (height == 0) {
            return;
        }
        // During a refresh, a header at or below the hint height is left as it is; only the excess
        // is animated away.
        if (mPullRefreshing && height <= mHeaderContentHeight) {
            return;
        }
        animateHeight(height, mPullRefreshing ? mHeaderContentHeight : 0);
    }

    private void animateHeight(int from, int to) {
        // Only one animator runs at a time; a new one replaces the old.
        stopHeightAnimation();
        mHeightAnimator = ValueAnimator.ofInt(from, to).setDuration(SCROLL_DURATION);
        mHeightAnimator.setInterpolator(new DecelerateInterpolator());
        mHeightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setVisibleHeight((Integer) animation.getAnimatedValue());
            }
        });
        mHeightAnimator.start();
    }

    private void stopHeightAnimation() {
        if (mHeightAnimator != null) {
            mHeightAnimator.cancel();
            mHeightAnimator = null;
        }
    }
}
