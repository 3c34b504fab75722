/*
 * Posts a custom-layout local notification when a broadcast carries a nonzero notification_flag
 * extra. It first removes any earlier notification under id 1236, the same id HomeActivity cancels
 * in onDestroy. A tap on the notification starts SplashActivity through a launcher-style intent in
 * a new task.
 */
package com.lorvotor.trial.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lorvotor.trial.R;

public class RepeatNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // FLAG 为0时表示去消息无效
        int flag = intent.getIntExtra("notification_flag", 0);
        // A missing extra also reads as 0, so it is ignored the same way.
        if (flag == 0) {
            return;
        }
        // 先清除之前的通知
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1236);
        String text = context.getString(R.string.local_notification_text, context.getString(R.string.app_name));
        Notification notification = new Notification();
        notification.icon = R.drawable.icon;
        notification.tickerText = text;
        // FLAG_AUTO_CANCEL removes the notification when tapped; FLAG_INSISTENT repeats its sound
        // until it is cancelled or the notification window is opened.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        RemoteViews notificationView = new RemoteViews(context.getPackageName(),
                R.layout.local_notification_layout);
        notificationView.setImageViewResource(R.id.image, R.drawable.icon);
        notificationView.setTextViewText(R.id.text, text);
        notification.contentView = notificationView;
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName comp = new ComponentName(context.getPackageName(), SplashActivity.class.getName());
        notificationIntent.setComponent(comp);
        // An activity started from a PendingIntent runs outside any existing activity, which needs
        // FLAG_ACTIVITY_NEW_TASK; the MAIN and LAUNCHER pair matches how the launcher opens the
        // app.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        manager.notify(1236, notification);
    }
}
