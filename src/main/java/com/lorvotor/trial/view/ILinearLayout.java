/*
 * A LinearLayout that lets an external OnTouchInterceptor decide touch interception first and
 * reports changes in press state to an OnViewSelectedListener.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ILinearLayout extends LinearLayout {
	private OnTouchInterceptor interceptListener;
	private OnViewSelectedListener pressListener;
	
	public ILinearLayout(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}
	
	public ILinearLayout(Context context)
	{
		super(context);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// The interceptor gets the first say; LinearLayout's own interception runs only when the
		// interceptor declines or is unset.
		boolean ret = false;
		if (interceptListener != null){
			ret = interceptListener.onInterceptTouch(ev);
		}
		if (!ret){
			ret = super.onInterceptTouchEvent(ev);
		}
		return ret;
	}
	
	public void setOnInterceptTouchListener(OnTouchInterceptor listener){
		interceptListener = listener;
	}
	
	public void setOnDispatchSetPressedListener(OnViewSelectedListener listener){
		pressListener = listener;
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// The listener is told after the children have received the pressed state, and it gets
		// this layout and the new state.
		super.dispatchSetPressed(pressed);
		if (pressListener != null){
			pressListener.onSelectionChanged(this, pressed);
		}
	}
}
