/*
 * Hosts a scrollable child created by a subclass, with a loading header laid out just above its
 * top edge and a footer just below its bottom, and reveals them by scrolling this container
 * itself. Touch handling looks for a mostly vertical drag past touch slop at an edge the subclass
 * reports as reached, maps finger travel to scrollY at half speed and switches the label once the
 * full height is shown. On release, a full pull starts refreshing, which blocks touch handling
 * until onRefreshComplete animates back to 0.
 */
package com.gartavio.naoban.widget.view.pullrecyclerview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.gartavio.naoban.R;
import com.gartavio.naoban.widget.view.pullrecyclerview.internal.LoadingLayout;

/**
 * 下拉刷新 / 上拉加载的容器：中间是可刷新的 view（子类创建），上面藏着头部，下面藏着尾部。
 * 在顶部往下拉（或在底部往上拉）超过头部（尾部）的高度后松开，显示“正在刷新/加载”，
 * 并回调 onPullDownToRefresh（onPullUpToRefresh）；加载完调用 onRefreshComplete 收起。
 */
public abstract class PullToRefreshBase<T extends View> extends ViewGroup {

    /**
     * 拉动距离和手指移动距离之比为 1 / FRICTION
     */
    private static final float FRICTION = 2.0f;
    /**
     * Milliseconds for both the spring-back and the snap to the loading position.
     */
    private static final int SMOOTH_SCROLL_DURATION = 200;

    public enum Mode {
        /**
         * 不能拉
         */
        DISABLED,
        /**
         * 只能下拉刷新
         */
        PULL_FROM_START,
        /**
         * 下拉刷新和上拉加载
         */
        BOTH;

        boolean canPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean canPullFromEnd() {
            return this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends View> {
        /**
         * 下拉刷新
         */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /**
         * 上拉加载
         */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T mRefreshableView;
    private LoadingLayout mHeaderLayout;
    private LoadingLayout mFooterLayout;

    /**
     * Defaults to pull-down only; the footer is still added and laid out but can be revealed only
     * in BOTH.
     */
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;

    private int mTouchSlop;
    private float mInitialMotionX;
    private float mInitialMotionY;
    /**
     * The Y where the drag was recognized, not where the finger went down, so the slop distance is
     * not added to the pull.
     */
    private float mDragStartY;
    private boolean mIsBeingDragged;
    /**
     * 这次拉动的方向：true 从顶部下拉，false 从底部上拉
     */
    private boolean mPullFromStart;
    /**
     * True from a successful release until onRefreshComplete; while set, both touch methods return
     * false, so the child gets the events and no new pull can begin.
     */
    private boolean mRefreshing;

    private ValueAnimator mSmoothScrollAnimator;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Called from this constructor, before any subclass field initializers run, so
        // implementations must not rely on their own fields.
        mRefreshableView = createRefreshableView(context, attrs);
        mHeaderLayout = new LoadingLayout(context,
                context.getString(R.string.pull_to_refresh_pull_label),
                context.getString(R.string.pull_to_refresh_release_label),
                context.getString(R.string.pull_to_refresh_refreshing_label));
        mFooterLayout = new LoadingLayout(context,
                context.getString(R.string.pull_up_to_refresh_pull_label),
                context.getString(R.string.pull_up_to_refresh_release_label),
                context.getString(R.string.pull_up_to_refresh_refreshing_label));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * 创建被包住的可刷新 view
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * 已经在顶部，可以下拉
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * 已经在底部，可以上拉
     */
    protected abstract boolean isReadyForPullEnd();

    protected final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * 刷新 / 加载结束，收起头部或尾部；没有在刷新时什么也不做
     */
    public final void onRefreshComplete() {
        if (!mRefreshing) {
            return;
        }
        mRefreshing = false;
        // Resetting both layouts covers either direction without checking which one was
        // refreshing.
        mHeaderLayout.reset();
        mFooterLayout.reset();
        smoothScrollTo(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        // When the height is not EXACTLY, the child is measured first with the parent's spec and
        // its height is adopted; it is then measured again at that exact height.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // wrap_content：高度跟着列表的内容
            mRefreshableView.measure(childWidthSpec, heightMeasureSpec);
            height = mRefreshableView.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
        mRefreshableView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // Header and footer take their natural height; onLayout and the release threshold both
        // depend on these sizes.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(childWidthSpec, unspecified);
        mFooterLayout.measure(childWidthSpec, unspecified);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mRefreshableView.layout(0, 0, width, height);
        // 头部在上边界外，尾部在下边界外，靠 scrollTo 露出来
        mHeaderLayout.layout(0, -mHeaderLayout.getMeasuredHeight(), width, 0);
        mFooterLayout.layout(0, height, width, height + mFooterLayout.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            mIsBeingDragged = false;
            return false;
        }
        // Once a drag is recognized, the remaining MOVE events of the gesture are taken from the
        // child.
        if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
            return true;
        }
        // DOWN itself is never intercepted; it only records the start point so later MOVEs can be
        // measured against it.
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionX = event.getX();
            mInitialMotionY = event.getY();
            mIsBeingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            checkStartDrag(event);
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED || mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 里面的 view 不要这个事件（例如列表是空的）时由这里接着判断
                if (isReadyForPullStart() || isReadyForPullEnd()) {
                    mInitialMotionX = event.getX();
                    mInitialMotionY = event.getY();
                    mIsBeingDragged = false;
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    checkStartDrag(event);
                }
                if (mIsBeingDragged) {
                    pullEvent(event.getY());
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Only an UP can start a refresh; a CANCEL always springs back.
                    release(event.getActionMasked() == MotionEvent.ACTION_UP);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * 竖直移动超过 touchSlop：在顶部往下、按模式可以下拉时开始下拉；在底部往上、可以上拉时开始上拉
     */
    private void checkStartDrag(MotionEvent event) {
        float dy = event.getY() - mInitialMotionY;
        float dx = event.getX() - mInitialMotionX;
        // Movement must exceed the slop and be more vertical than horizontal; e.g. with a slop of
        // 8, dy 10 and dx 12 does not start a drag.
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        // The direction picks the edge to check: dy > 0 (finger moving down) needs the top, dy < 0
        // the bottom.
        if (dy > 0 && mMode.canPullFromStart() && isReadyForPullStart()) {
            mPullFromStart = true;
            mIsBeingDragged = true;
        } else if (dy < 0 && mMode.canPullFromEnd() && isReadyForPullEnd()) {
            mPullFromStart = false;
            mIsBeingDragged = true;
        }
        if (mIsBeingDragged) {
            mDragStartY = event.getY();
            // Stops a running spring-back so the animator and the drag do not both move scrollY.
            stopSmoothScroll();
        }
    }

    private void pullEvent(float y) {
        int scroll;
        LoadingLayout layout;
        if (mPullFromStart) {
            // 往下拉露出头部：scrollY 为负
            scroll = -Math.round(Math.max(y - mDragStartY, 0f) / FRICTION);
            scroll = Math.max(scroll, -getHeight());
            layout = mHeaderLayout;
        } else {
            // 往上拉露出尾部：scrollY 为正
            scroll = Math.round(Math.max(mDragStartY - y, 0f) / FRICTION);
            scroll = Math.min(scroll, getHeight());
            layout = mFooterLayout;
        }
        scrollTo(0, scroll);
        // The label switches to its release state once the revealed distance reaches the layout's
        // full height; e.g. a 60 px header needs about 120 px of finger travel.
        if (Math.abs(scroll) >= layout.getHeight()) {
            layout.releaseToRefresh();
        } else {
            layout.pullToRefresh();
        }
    }

    /**
     * 松开：拉够了就进入刷新并回调，否则弹回
     */
    private void release(boolean up) {
        LoadingLayout layout = mPullFromStart ? mHeaderLayout : mFooterLayout;
        int size = layout.getHeight();
        // size > 0 stops a refresh from starting when the layout has zero height, since any pull
        // at all would then pass the distance check.
        if (up && size > 0 && Math.abs(getScrollY()) >= size) {
            mRefreshing = true;
            layout.refreshing();
            // Parks at exactly the header or footer height so the refreshing label stays fully
            // visible; the listener is called right after the animation starts, not after it ends.
            smoothScrollTo(mPullFromStart ? -size : size);
            if (mOnRefreshListener != null) {
                if (mPullFromStart) {
                    mOnRefreshListener.onPullDownToRefresh(this);
                } else {
                    mOnRefreshListener.onPullUpToRefresh(this);
                }
            }
        } else {
            layout.reset();
            smoothScrollTo(0);
        }
    }

    private void smoothScrollTo(int scrollY) {
        stopSmoothScroll();
        if (getScrollY() != scrollY) {
            mSmoothScrollAnimator = ValueAnimator.ofInt(getScrollY(), scrollY).setDuration(SMOOTH_SCROLL_DURATION);
            mSmoothScrollAnimator.setInterpolator(new DecelerateInterpolator());
            mSmoothScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollTo(0, (Integer) animation.getAnimatedValue());
                }
            });
            mSmoothScrollAnimator.start();
        }
    }

    private void stopSmoothScroll() {
        if (mSmoothScrollAnimator != null) {
            mSmoothScrollAnimator.cancel();
            mSmoothScrollAnimator = null;
        }
    }
}
