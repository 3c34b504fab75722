/*
 * Forwards clicks to subclasses, dropping any within a second of the last forwarded one.
 */
package com.lorvotor.trial.home.dialog;

import android.view.View;

import java.util.Calendar;

public abstract class ThrottledClickListener implements View.OnClickListener {

	public static final int DEBOUNCE_MILLIS = 1000;

	private long mLastClickTime = 0;

	@Override
	public void onClick(View v) {
		long now = Calendar.getInstance().getTimeInMillis();
		// Strictly greater: a click exactly 1000 ms later is still dropped.
		if (now - mLastClickTime > DEBOUNCE_MILLIS) {
			mLastClickTime = now;
			onThrottledClick(v);
		}
	}

	protected abstract void onThrottledClick(View v);

}
