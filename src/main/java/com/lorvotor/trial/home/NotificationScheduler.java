/*
 * Schedules and cancels a repeating wake-up broadcast of ACTION_REPEAT_NOTIFICATION through
 * AlarmManager. On cancel it also removes the shown notification with NOTIFICATION_ID. Both
 * methods use ApplicationInit.context, so that must be set before either one is called.
 */
package com.lorvotor.trial.home;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorvotor.trial.ApplicationInit;

/**
 * 定时每隔3天发送一次通知广播
 */
public class NotificationScheduler {
    /**
     * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
     */
    public static final long REPEAT_INTERVAL_MS = 259200000;//3天
    public static final String ACTION_REPEAT_NOTIFICATION = "com.lorvotor.trial.RepeatNotificationReceiver.RepeatNotification";
    public static final int NOTIFICATION_ID = 1236;
    public static final String EXTRA_FLAG = "notification_flag";
    public static final int FLAG_ON = 1;//表示打开通知
    public static final int FLAG_OFF = 0;//表示关闭通知

    public static void schedule() {
        Intent intent = new Intent(NotificationScheduler.ACTION_REPEAT_NOTIFICATION);
        intent.putExtra(EXTRA_FLAG, FLAG_ON);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent with these extras. setRepeating with
        // the same PendingIntent replaces any earlier alarm, so calling schedule again restarts
        // the period instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationInit.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ApplicationInit.context.getSystemService(android.content.Context.ALARM_SERVICE);
        // The first broadcast fires one full interval from now and then repeats every interval,
        // waking the device each time.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + REPEAT_INTERVAL_MS, REPEAT_INTERVAL_MS, pendingIntent);
    }

    public static void cancel() {
        // Extras are not part of PendingIntent matching. This intent, with the same action and
        // request code 0, therefore identifies the alarm set by schedule even though it carries
        // FLAG_OFF.
        Intent intent = new Intent(NotificationScheduler.ACTION_REPEAT_NOTIFICATION);
        intent.putExtra(EXTRA_FLAG, FLAG_OFF);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationInit.context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) ApplicationInit.context.getSystemService(android.content.Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) ApplicationInit.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
