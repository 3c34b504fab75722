/*
 * onScrollChanged is overridden to run the ScrollView handling first and then pass this view and
 * the new and old scroll offsets to the one OnScrollListener set, if any.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/************************************
 * ScrollView that reports scroll position changes to a listener.
 ************************************/
public class ObservableScrollView extends ScrollView {

	private OnScrollListener scrollListener = null;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; passing null stops the callbacks.
	 */
	public void setScrollViewListener(OnScrollListener sl) {
		scrollListener = sl;
	}

	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// Runs for each change in scroll offset, whether from touch, a fling or scrollTo.
		if (scrollListener != null) {
			scrollListener.onScroll(this, x, y, oldX, oldY);
		}
	}

	/**
	 * Receives scroll position changes of this ScrollView.
	 */
	public interface OnScrollListener {
		public void onScroll(ObservableScrollView view, int x, int y,
				int oldx, int oldy);
	}
}
