/*
 * Setters a pull-to-refresh header or footer provides for its labels, loading drawable and text
 * typeface.
 */
package com.gartavio.naoban.widget.view.pullrecyclerview;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * 下拉刷新结构
 */

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setLoadingDrawable(Drawable drawable);

	void setPullLabel(CharSequence pullLabel);

	void setReleaseLabel(CharSequence releaseLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setTextTypeface(Typeface tf);


}
