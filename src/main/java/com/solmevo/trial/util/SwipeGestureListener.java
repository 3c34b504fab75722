/*
 * Detects a rightward fling in a host's touch stream and lets a callback claim it. The host passes
 * each MotionEvent to handleTouch, which feeds the GestureDetector and tracks whether the finger
 * has moved only rightwards since ACTION_DOWN. onFling calls the callback only for such a gesture.
 * suppressSwipe sets a static flag, shared by all instances, that disables detection until
 * ACTION_UP or ACTION_CANCEL reaches handleTouch.
 */
package com.solmevo.trial.util;

import android.app.Activity;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势监听器，用来分析一个连续的动作是否为向右侧的滑动，向右侧的滑动进行过滤，这样不会影响内层的处理
 * 向右侧滑动的距离不能小于屏幕宽度的1/5，如果小于这个数目就不认为是向右侧的滑动
 */
public class SwipeGestureListener implements GestureDetector.OnGestureListener {
	private boolean swipeTriggered;
	private static boolean suppressed;
	private boolean touchStarted;
	private float lastX;
	private GestureDetector gestureDetector;
	private int swipeThreshold;
	private SwipeCallback listener;

	public SwipeGestureListener(Activity context, SwipeCallback callback) {
		gestureDetector = new GestureDetector(context, this);
		listener = callback;
		Display display = context.getWindowManager().getDefaultDisplay();
		// A fling must travel more than a fifth of the display width, for example more than 216 px
		// on a 1080 px display.
		swipeThreshold = display.getWidth()/5;
	}
	
	public static void suppressSwipe(){
		suppressed = true;
	}
	
	
	/**
	 * 分析用户当前的动作是否为右侧的swipe, 如果是，就返回true. 如果不是，就交给下层处理
	 * @param event 当前事件
	 * @return 如果不交给子级处理，则返回true.
	 */
	public boolean handleTouch(MotionEvent event) {
		boolean handled = false;
		
		// The detector runs first, so on ACTION_UP onFling sets swipeTriggered within this call,
		// and that same UP event is reported as handled.
		gestureDetector.onTouchEvent(event);
		
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
		
		if(actionCode == MotionEvent.ACTION_DOWN) {
			swipeTriggered = false;
			touchStarted = true;
		} else if(actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
			suppressed = false;
		} else if (event.getX() < lastX || suppressed) {
			touchStarted = false;
		}
		
		lastX = event.getX();
		
		if(swipeTriggered) {
			handled = true;
			swipeTriggered = false;
		}
		
		return handled;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (touchStarted) {
			final float deltaX = e2.getX() - e1.getX();
			final float velX = Math.abs(velocityX);
			final float deltaY = Math.abs(e1.getY() - e2.getY());
			final float deltaX2 = Math.abs(e1.getX() - e2.getX());
			// Speed must also exceed 150 px/s, and vertical travel must be under half the
			// horizontal. For example, 300 px right with 100 px down passes, since 100 < 150.
			if (deltaX > swipeThreshold && velX > 150 && (deltaY < deltaX2 * 0.5)) {
				if (listener != null) {
					swipeTriggered = listener.onSwipe();
				}
				touchStarted = false;
				return false;
			}
		}
		touchStarted = false;
		return false;
	}
	
	/**
	 * 右滑回调，返回true表示本次动作已被处理
	 */
	public interface SwipeCallback {
		public boolean onSwipe();
	}

}
