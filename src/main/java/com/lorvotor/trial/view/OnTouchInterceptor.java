package com.lorvotor.trial.view;

import android.view.MotionEvent;

/**
 * 触摸事件拦截触发的事件
 */
public interface OnTouchInterceptor {
    /**
     * 触摸事件拦截
     */
    boolean onInterceptTouch(MotionEvent event);
}
