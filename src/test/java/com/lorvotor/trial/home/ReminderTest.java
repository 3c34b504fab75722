/*
 * Checks the repeating reminder that HomeActivity schedules at launch and what happens when its
 * alarm fires. The first test reads the alarm from Robolectric's shadow AlarmManager. It fires the
 * alarm's PendingIntent by hand and idles the main looper so the broadcast reaches the receiver
 * before the notification is looked up. The second test calls RepeatNotificationReceiver directly
 * with an intent that carries only the action, and expects no notification.
 */
package com.lorvotor.trial.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorvotor.trial.AppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The home screen schedules the three-day reminder, which posts a notification opening the app. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTest {

    @Test
    public void theScheduledReminderPostsItsNotification() throws Exception {
        // Taken before the launch, so the trigger time must be at least one repeat interval after
        // this moment.
        long before = System.currentTimeMillis();
        host.launch(HomeActivity.class, 500);
        AlarmManager alarms = (AlarmManager) host.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(NotificationScheduler.REPEAT_INTERVAL_MS, alarm.interval);
        assertTrue(alarm.triggerAtTime >= before + NotificationScheduler.REPEAT_INTERVAL_MS);

        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Nothing is posted before the alarm fires, so the notification found later can only come
        // from the send.
        assertNull(shadowOf(manager).getNotification(NotificationScheduler.NOTIFICATION_ID));
        alarm.operation.send();
        // send only queues the broadcast; idling the main looper delivers it to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        Notification shown = shadowOf(manager).getNotification(NotificationScheduler.NOTIFICATION_ID);
        assertNotNull(shown);
        assertEquals("0元试用有新的免费试用商品上架啦，快来看看吧！", shown.tickerText.toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens SplashActivity, not HomeActivity.
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aBroadcastWithoutTheFlagPostsNothing() {
        // The intent carries the action and no extras, and the receiver must post nothing for it.
        new RepeatNotificationReceiver().onReceive(host.app(), new Intent(NotificationScheduler.ACTION_REPEAT_NOTIFICATION));
        NotificationManager manager = (NotificationManager) host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(NotificationScheduler.NOTIFICATION_ID));
    }
}
