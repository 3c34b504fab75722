/*
 * Repeating timer on a Handler: start posts a tick after intervalMillis, and each tick calls
 * onTick and then start, so ticks repeat until stop.
 */
package com.lorvotor.trial.view;

import android.os.Handler;
import android.os.Message;

public class TimerHandler extends Handler {

	private final static int MSG_TICK = 12545;
	private TimerListener timerListener;
	private long intervalMillis;
	/**
	 * Starts true; cancel drops the pending tick but leaves this false.
	 */
	private boolean paused = true;

	public void setOnTimerListener(TimerListener listener) {
		this.timerListener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == MSG_TICK) {
			if (!paused && timerListener != null) {
				timerListener.onTick();
				start();
			}
		} else {
			super.handleMessage(msg);
		}
	}

	/**
	 * Read at each reschedule; left unset it is zero and ticks run back to back.
	 */
	public void setInterval(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public boolean isPaused() {
		return paused;
	}

	public void start() {
		paused = false;
		sendEmptyMessageDelayed(MSG_TICK, intervalMillis);
	}

	public void stop() {
		paused = true;
		removeMessages(MSG_TICK);
	}

	public void cancel() {
		removeMessages(MSG_TICK);
	}

	public interface TimerListener {
		void onTick();
	}
}
