// Stand-in for Umeng push (PushAgent): plain stand-in, there is no push service. register() reports
// onFailure on the main thread and no registration id is ever handed out.
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class PushAgent {

    private static PushAgent instance;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    /**
     * The mode is ignored here; Umeng's PushAgent uses it to choose how notification sounds play.
     */
    public void setNotificationPlaySound(int mode) {
    }

    private UmengNotificationClickHandler clickHandler;

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    /** The handler a tapped notification is given to (the push service's side calls it). */
    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    public void register(final IUmengRegisterCallback callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure("-1", "push service not available in this build");
            }
        });
    }

    public void onAppStart() {
    }

    public String getRegistrationId() {
        return "";
    }
}
