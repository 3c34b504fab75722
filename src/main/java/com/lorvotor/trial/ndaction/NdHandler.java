/*
 * Handler that turns three message codes into callbacks on an optional listener, running them on
 * the thread of the Looper it is bound to. A message with any other code goes to Handler's default
 * handling.
 */
package com.lorvotor.trial.ndaction;

import android.os.Handler;
import android.os.Message;

/**
 * NdAction Handler
 *
 *
 */
public class NdHandler extends Handler {
    /**
     * recive data
     */
    public static final int MSG_DATA = 3100;
    /**
     * start phase
     */
    public static final int MSG_START = 3101;
    /**
     * finish phase
     */
    public static final int MSG_FINISH = 3102;

    private NdListener listener;


    /**
     * 类似接口，以便实现的listener只实现自己感兴趣的方法
     */
    public static class NdListener {
        public void onStart(){}
        public void onData(Object o) {}
        public void onFinish() {}
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // The payload comes from msg.obj. With no listener set, all three codes are silently
            // dropped.
            case MSG_DATA:
                if (listener != null) {
                    listener.onData(msg.obj);
                }
                break;
            case MSG_START:
                if (listener != null) {
                    listener.onStart();
                }
                break;
            case MSG_FINISH:
                if (listener != null) {
                    listener.onFinish();
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    /**
     * @param listener listener for the NdAction change method
     */
    public void setOnNdActionListener(NdListener listener) {
        // The listener may be replaced at any time. handleMessage reads the field at dispatch, so
        // messages already queued reach the new listener.
        this.listener = listener;
    }

}
