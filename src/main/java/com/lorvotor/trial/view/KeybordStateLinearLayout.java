/*
 * A LinearLayout that infers the soft keyboard's state from changes in its own height and reports
 * it to an OnResizeListener.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solmevo.trial.util.AppUtils;

public class KeybordStateLinearLayout extends LinearLayout
{
	public interface OnResizeListener
	{
		public void onKeyboardShown(int height);

		public void onKeyboardHidden();
	}

	private OnResizeListener resizeListener;
	private static final int KEYBOARD_HEIGHT_THRESHOLD = AppUtils.dpToPx(180);

	public void setOnResizeListener(OnResizeListener listener)
	{
		resizeListener = listener;
	}

	public KeybordStateLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// oldw > 0 skips the first layout; a shrink beyond 180dp, such as 1900 to 1100 px, counts
		// as shown with 800, and any other change, growth included, counts as hidden.
		if (resizeListener != null && oldw > 0)
		{
			int changedHeight = oldh - h;
			if (changedHeight > KEYBOARD_HEIGHT_THRESHOLD)
			{
				resizeListener.onKeyboardShown(changedHeight);
			} else
			{
				resizeListener.onKeyboardHidden();
			}
		}
	}
}
