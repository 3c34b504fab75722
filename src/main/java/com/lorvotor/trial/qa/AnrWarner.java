/*
 * Warns when a blocking operation type is reported on the main thread: it logs an error at once
 * and posts a long toast through a lazily created handler. Reports from other threads are dropped.
 */
package com.lorvotor.trial.qa;

import android.os.Handler;
import android.os.Message;

import com.solmevo.trial.util.AppUtils;
import com.solmevo.trial.util.Logger;
import com.solmevo.trial.util.ToastUtils;

public class AnrWarner {

    public static final int HTTP_REQUEST = 0;
    public static final int DECOMPRESS = 1;
    public static final int COPY_FILE = 2;
    private Handler handler = null;

    /**
     * The handler is first created here on the main thread, so it binds to the main looper. The
     * toast is posted through it, while the log line is written immediately.
     */
    protected void report(int type) {
        if (AppUtils.isOnMainLooper()) {
            if (handler == null)
                handler = createHandler();
            String description = describe(type);
            if (handler != null)
                handler.obtainMessage(0, description).sendToTarget();
            Logger.error(description);
        }
    }

    /**
     * new Handler() throws when the calling thread has no looper; that case gives null, and report
     * then only logs.
     */
    private Handler createHandler() {
        try {
            return new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ToastUtils.showLongText((String) msg.obj);
                }
            };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An unknown type adds no middle text. For example, DECOMPRESS gives 'ANR WARM decompress in
     * main thread ! may be ANR !'.
     */
    private String describe(int type) {
        StringBuffer sb = new StringBuffer("ANR WARM ");
        switch (type) {
            case HTTP_REQUEST:
                sb.append("http request");
                break;
            case DECOMPRESS:
                sb.append("decompress");
                break;
            case COPY_FILE:
                sb.append("copy big file");
                break;
        }
        sb.append(" in main thread ! may be ANR !");
        return sb.toString();
    }

}
