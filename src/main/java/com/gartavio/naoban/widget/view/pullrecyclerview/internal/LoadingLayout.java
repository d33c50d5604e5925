/*
 * A pull-to-refresh header or footer view: it inflates a layout holding a spinner, a main label
 * and a sub label, and shows one of three caller-supplied texts in the main label for the pull,
 * release and refreshing states. The owner drives it by calling pullToRefresh, releaseToRefresh,
 * refreshing and reset as the gesture goes on. Only refreshing shows the spinner and only reset
 * hides it again. The label setters just store text, which appears at the next state call.
 */
package com.gartavio.naoban.widget.view.pullrecyclerview.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.widget.view.pullrecyclerview.ILoadingLayout;

/**
 * 下拉刷新的头部 / 上拉加载的尾部：一行提示文字，刷新时加一个转圈
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private ProgressBar mProgressBar;
    private TextView mLabel;
    private TextView mSubLabel;

    private CharSequence mPullLabel;
    private CharSequence mReleaseLabel;
    private CharSequence mRefreshingLabel;

    public LoadingLayout(Context context, CharSequence pullLabel, CharSequence releaseLabel,
                         CharSequence refreshingLabel) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_of_pull_to_refresh, this);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_in_pullToRefresh_of_progress);
        mLabel = (TextView) findViewById(R.id.tv_in_pullToRefresh_of_label);
        mSubLabel = (TextView) findViewById(R.id.tv_in_pullToRefresh_of_subLabel);
        mPullLabel = pullLabel;
        mReleaseLabel = releaseLabel;
        mRefreshingLabel = refreshingLabel;
        // This must run after the three labels are assigned, or the main label would start empty.
        // It leaves the view showing the pull text with the spinner gone.
        reset();
    }

    /**
     * 正在拉，还没到松开就刷新的距离
     */
    public void pullToRefresh() {
        // The spinner is not touched here, so calling this straight after refreshing leaves it
        // spinning until reset.
        mLabel.setText(mPullLabel);
    }

    /**
     * 拉过了距离，松开就刷新
     */
    public void releaseToRefresh() {
        mLabel.setText(mReleaseLabel);
    }

    public void refreshing() {
        mLabel.setText(mRefreshingLabel);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void reset() {
        mLabel.setText(mPullLabel);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubLabel.setText(label);
        // A null or empty time hides the sub label entirely (GONE rather than INVISIBLE), so it
        // takes no space in the layout.
        mSubLabel.setVisibility(TextUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setLoadingDrawable(Drawable drawable) {
        // This swaps the animation of the spinner that refreshing shows.
        mProgressBar.setIndeterminateDrawable(drawable);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // The text on screen is not updated here; the new text shows only at the next
        // pullToRefresh or reset call.
        mPullLabel = pullLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mLabel.setTypeface(tf);
        mSubLabel.setTypeface(tf);
    }
}
