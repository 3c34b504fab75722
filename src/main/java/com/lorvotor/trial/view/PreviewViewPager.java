/*
 * Only IllegalArgumentException from the pager's intercept step is swallowed. Other exceptions,
 * and the touch handling in onTouchEvent, pass through unchanged.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager of the full-screen image preview. Its pages are zoomable PhotoView images; a pinch
 * that ends while the pager is intercepting can leave the pager with a pointer index that no
 * longer exists, and ViewPager then throws IllegalArgumentException. Such an event is dropped here.
 */
public class PreviewViewPager extends ViewPager {

	public PreviewViewPager(Context context) {
		super(context);
	}

	public PreviewViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the child page, so the pinch continues in the
			// image and the pager does not start a page drag for it.
			return false;
		}
	}
}
