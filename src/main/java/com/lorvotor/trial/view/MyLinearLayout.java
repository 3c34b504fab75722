/*
 * A LinearLayout that passes every size change, the first layout with old sizes of 0 included, to
 * a single OnResizeListener after the superclass has handled it.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MyLinearLayout extends LinearLayout {

	public interface OnResizeListener {
		public void onResize(int w, int h, int oldw, int oldh);
	}

	private OnResizeListener resizeListener;

	public void setOnResizeListener(OnResizeListener listener) {
		resizeListener = listener;
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (resizeListener != null) {
			resizeListener.onResize(w, h, oldw, oldh);
		}
	}
}
