/*
 * Wraps an Android CountDownTimer that ticks once a second and splits the remaining time into
 * three strings for a TickListener. Mode 2 gives days, hours and minutes, mode 1 gives hours,
 * minutes and seconds, and any other mode gives three zeros. start cancels any running timer
 * before it builds a new one. Both the tick path and the finish path report through the same
 * callback with a finished flag.
 */
package com.lorvotor.trial.Goods;

import android.os.CountDownTimer;

public class CountDownManager {

    private TickCountDownTimer timer;
    private int mode = 0;
    private long intervalMillis = 1000L;

    public CountDownManager(int mode, TickListener listener) {
        this.mode = mode;
        this.listener = listener;
    }

    private TickListener listener;

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancelling first means repeated calls leave only one timer delivering updates; m is the
     * total duration in milliseconds.
     */
    public void start(long m) {
        cancel();
        timer = new TickCountDownTimer(m, intervalMillis);
        timer.start();
    }

    class TickCountDownTimer extends CountDownTimer {

        public TickCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (millisUntilFinished > 0) {
                String[] values = {"0", "0", "0"};
                // Example: with 90,061,000 ms left this gives 1 day, 1 hour and 1 minute, and the
                // leftover second is dropped.
                if (mode == 2) {
                    // 设置天数
                    long day = millisUntilFinished / (24 * 60 * 60 * 1000);
                    // 设置小时
                    long hour = (millisUntilFinished % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
                    // 设置分钟
                    long minute = (millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000);
                    values[0] = day + "";
                    values[1] = hour + "";
                    values[2] = minute + "";
                } else if (mode == 1) {
                    // 设置小时
                    long hour = (millisUntilFinished / (60 * 60 * 1000));
                    // 设置分钟
                    long minute = (millisUntilFinished % (60 * 60 * 1000)) / (60 * 1000);
                    // 设置秒
                    long second = (millisUntilFinished % (60 * 1000)) / 1000;
                    // Hours are not wrapped at 24, so 3,723,000 ms gives 1, 2 and 3, while
                    // 90,000,000 ms gives 25 hours.
                    values[0] = hour + "";
                    values[1] = minute + "";
                    values[2] = second + "";
                }
                if (listener != null) {
                    listener.onCountdownUpdate(values, false, millisUntilFinished);
                }
            } else {
                if (listener != null) {
                    String[] values = {"0", "0", "0"};
                    listener.onCountdownUpdate(values, true, millisUntilFinished);
                }
            }
        }

        @Override
        public void onFinish() {
            // Cancels through the outer manager, then reports zeros with finished set to true and
            // zero time remaining.
            CountDownManager.this.cancel();
            if (listener != null) {
                String[] values = {"0", "0", "0"};
                listener.onCountdownUpdate(values, true, 0);
            }
        }
    }

    public interface TickListener {
        void onCountdownUpdate(String[] values, boolean finished, long millisUntilFinished);
    }
}
