/*
 * Shared key bounds, 0 to Integer.MAX_VALUE, and priority numbers; PriorityItem ranks a larger
 * number first.
 */
package com.lorvotor.trial.threadpool;

public interface PoolConstants {
    static final int MIN_KEY = 0;
    static final int MAX_KEY = Integer.MAX_VALUE;

    //- priority

    static final int HIGH_PRIORITY = 2;
    static final int MID_PRIORITY = 1;
    static final int LOW_PRIORITY = HIGH_PRIORITY;
    static final int MIN_PRIORITY = MID_PRIORITY;
}
