package com.lorvotor.trial.dialog;

import android.view.View;

import java.util.Calendar;

/**
 * Click listener that ignores clicks arriving within {@link #CLICK_INTERVAL} ms of the last accepted one.
 */
public abstract class DebounceClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    public static final int CLICK_INTERVAL = 1000;

    @Override
    public void onClick(View view) {
        // Wall-clock time, so a clock change can block or let through clicks.
        long now = Calendar.getInstance().getTimeInMillis();
        long interval = now - lastClickTime;
        // Strictly greater: a click exactly 1000 ms later is dropped. The first click always
        // passes because lastClickTime starts at 0.
        if (interval > CLICK_INTERVAL) {
            lastClickTime = now;
            onSingleClick(view);
        }
    }
    protected abstract void onSingleClick(View v);
}
