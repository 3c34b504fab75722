/*
 * All state is static and every method locks the class, so action ids are shared app-wide. Time
 * comes from elapsedRealtime, which wall-clock changes do not move.
 */
package com.solmevo.trial.util;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Drops repeated actions: an action id (usually a view's hash code) is allowed again only after
 * its interval has passed since the last allowed time.
 */
public class ViewActionRepeatController {

    private static final int DEFAULT_INTERVAL = 1000;

    private static final HashMap<Integer, Long> lastTimes = new HashMap<Integer, Long>();
    private static final HashMap<Integer, Integer> intervals = new HashMap<Integer, Integer>();

    /** Sets the interval in milliseconds that isEnable uses for this action. */
    public static synchronized void recordAction(int actionId, int interval) {
        // Only the interval changes; the action's last allowed time is kept, and isEnableDefault
        // and isEnableWithInterval ignore this setting.
        intervals.put(actionId, interval);
    }

    public static synchronized boolean isEnable(int actionId) {
        Integer interval = intervals.get(actionId);
        return isEnableWithInterval(actionId, interval != null ? interval : DEFAULT_INTERVAL);
    }

    public static synchronized boolean isEnableWithInterval(int actionId, int interval) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastTimes.get(actionId);
        // A refused call leaves the stored time alone. Example at 1000 ms: allowed at 5000,
        // refused at 5600 (600 < 1000), then allowed at 6000, since 1000 is not below 1000, and
        // 6000 becomes the new last time.
        if (last != null && now - last < interval) {
            return false;
        }
        lastTimes.put(actionId, now);
        return true;
    }

    public static synchronized boolean isEnableDefault(int actionId) {
        return isEnableWithInterval(actionId, DEFAULT_INTERVAL);
    }
}
