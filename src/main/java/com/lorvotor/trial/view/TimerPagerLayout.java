/*
 * Pages through PagerLayout content on a timer: each TimerHandler tick calls nextPage unless a
 * touch is in progress. setPeriod must set a positive interval before startTimer has any effect.
 * After releaseTimer, startTimer and stopTimer do nothing.
 */
package com.lorvotor.trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 计时切换
 *
 */
public class TimerPagerLayout extends PagerLayout{
	private TimerHandler timer;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL in dispatchTouchEvent.
	 */
	private boolean touching = false;
	private TimerHandler.TimerListener timerListener = new TimerHandler.TimerListener() {

		@Override
		public void onTick() {
			if (!touching) {
				nextPage();
			}
		}
	};
	private long period;
	public TimerPagerLayout(Context context, AttributeSet attrs, int defStyle, boolean flag) {
		super(context, attrs, defStyle,flag);
		initTimer();
		onInitComplete();
	}
	public TimerPagerLayout(Context context) {
		this(context, null);
	}

	public TimerPagerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0 ,false);
	}

	private void initTimer() {
		period = 0;
		timer = new TimerHandler();
		timer.setOnTimerListener(timerListener);
	}
	private void onInitComplete() {

	}

	public void setPeriod(long period){
		this.period = period;
	}
	public void stopTimer() {
		if (timer != null) {
			timer.stop();
		}
	}
	public void startTimer() {
		// Starts only when the timer reports paused and a period above zero is set, applying that
		// period first.
		if (timer != null && timer.isPaused() && period > 0 ) {
			timer.setInterval(period);
			timer.start();
		}
	}
	public void releaseTimer() {
		if (timer != null) {
			timer.setOnTimerListener(null);
			timer.cancel();
			timer = null;
		}
		this.period = 0;
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touching = true;
		}else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL){
			touching = false;
		}
		return super.dispatchTouchEvent(ev);
	}
}
