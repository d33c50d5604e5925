package com.gartavio.naoban.widget.view.pullrecyclerview.internal;

import android.view.View;

/**
 * Define an api for be able to call the protected method in AdapterView.
 *
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Sets the view shown when there is no content.
	 *
	 * @param emptyView - View to set.
	 */
	void setEmptyView(View emptyView);

	/**
	 * Calls the protected AdapterView.setEmptyView method
	 *
	 * @param emptyView - View to set.
	 */
	void setEmptyViewInternal(View emptyView);

}
