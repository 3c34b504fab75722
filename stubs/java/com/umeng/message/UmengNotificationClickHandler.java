// Stand-in for Umeng push: the notification click handler the app subclasses. No push arrives in this
// build, so nothing calls it; the defaults do nothing.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    /**
     * Umeng's default opens the message's activity; here nothing happens.
     */
    public void openActivity(Context context, UMessage msg) {
    }

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
