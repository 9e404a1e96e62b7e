/*
 * Exercises AlarmCreator's static entry points on a launched EOSActivity. An alarm is scheduled,
 * then fired by replaying the broadcast saved in its PendingIntent, and the resulting notification
 * is inspected. Several alarms stack into one notification that carries a count, the newest text
 * with " ...", and a newest-first list. Clearing empties the alarms, the notifications and
 * NotificationStorage. With the static instance removed, the calls only log under the "keen" tag.
 */
package com.selrarix.gameframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jaldevan.eos.EOSActivity;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AlarmCreatorTest
{
    private EOSActivity m_activity;
    private AlarmManager m_alarms;
    private NotificationManager m_notifications;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a freshly launched activity, and tearDown shuts it down again.
        m_activity = Device.<EOSActivity>launch().get();
        m_alarms = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
        m_notifications = (NotificationManager) m_activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() throws Exception
    {
        Device.shutdown(m_activity);
    }

    /** The alarm goes off: its broadcast reaches the receiver that the manifest names. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm)
    {
        // The shadow keeps the intent that the PendingIntent wraps, so the test can deliver it at
        // once instead of waiting for the trigger time.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        m_activity.sendBroadcast(broadcast);
        // Running frames lets the receiver's work finish, so the notification is posted before the
        // assertions read it.
        Device.runFrames(50);
    }

    @Test
    public void alarmPostsANotificationThatOpensTheGameAndStacks()
    {
        // One hour ahead, so the alarm is still pending when it is inspected.
        long when = System.currentTimeMillis() + 3600_000L;
        AlarmCreator.staticCreateNotificationAlarm("Your army is ready", 3, 1, when);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(m_alarms).peekNextScheduledAlarm();
        // RTC_WAKEUP with a zero window length means an exact wall-clock alarm that wakes the
        // device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(when, alarm.getTriggerAtMs());
        assertEquals(0, alarm.getWindowLengthMs());
        fire(alarm);

        // Every alarm in this test posts under id 4711, so later alarms update this one
        // notification instead of adding new ones.
        Notification notification = shadowOf(m_notifications).getNotification(4711);
        assertEquals(AlarmCreator.NOTIFICATIONCHANNEL_GENERIC_ID, notification.getChannelId());
        assertEquals("Game", shadowOf(notification).getContentTitle());
        assertEquals("Your army is ready", shadowOf(notification).getContentText());
        assertEquals(EOSActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Each new trigger time is 1 ms earlier than the one before, so peekNextScheduledAlarm
        // returns the alarm that was just set.
        AlarmCreator.staticCreateNotificationAlarm("Gold is full", 4, 0, when - 1);
        fire(shadowOf(m_alarms).peekNextScheduledAlarm()); // the earliest, the one just set
        AlarmCreator.staticCreateNotificationAlarm("Your army is back", 5, 1, when - 2);
        fire(shadowOf(m_alarms).peekNextScheduledAlarm());
        AlarmCreator.staticCreateNotificationAlarm("Silver is full", 6, 0, when - 3);
        fire(shadowOf(m_alarms).peekNextScheduledAlarm());

        // Four fired alarms leave one notification with a count of 3. Its short text is the newest
        // message plus " ...", and the big text lists three messages, newest first.
        assertEquals(1, shadowOf(m_notifications).size());
        notification = shadowOf(m_notifications).getNotification(4711);
        assertEquals(3, notification.number);
        assertEquals("Silver is full ...", shadowOf(notification).getContentText());
        assertEquals("Silver is full\nYour army is back\nGold is full", shadowOf(notification).getBigText());

        // A repeated id is newer than all posts before it, and the next new one newer still.
        AlarmCreator.staticCreateNotificationAlarm("Your army is back again", 5, 1, when - 4);
        fire(shadowOf(m_alarms).peekNextScheduledAlarm());
        AlarmCreator.staticCreateNotificationAlarm("Your army is home", 7, 1, when - 5);
        fire(shadowOf(m_alarms).peekNextScheduledAlarm());
        notification = shadowOf(m_notifications).getNotification(4711);
        assertEquals("Your army is home\nSilver is full\nGold is full", shadowOf(notification).getBigText());

        // Clearing removes pending alarms, posted notifications and the stored messages together.
        AlarmCreator.staticClearAllNotificationsAndAlarms();
        assertEquals(0, shadowOf(m_alarms).getScheduledAlarms().size());
        assertEquals(0, shadowOf(m_notifications).size());
        assertEquals(0, NotificationStorage.getNumberOfNotifications());
    }

    @Test
    public void staticCallsWithoutAnAlarmCreatorOnlyLog() throws Exception
    {
        // The private static instance is set to null through reflection, so the static methods
        // find no AlarmCreator.
        Field instance = AlarmCreator.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);

        AlarmCreator.staticCreateNotificationAlarm("text", 1, 0, System.currentTimeMillis());
        AlarmCreator.staticClearAllNotificationsAndAlarms();
        // Without an instance nothing is scheduled, and each call logs its own method name in the
        // message.
        assertEquals(0, shadowOf(m_alarms).getScheduledAlarms().size());
        assertTrue(ShadowLog.getLogsForTag("keen").stream().anyMatch(l -> l.msg.equals("(staticCreateNotificationAlarm) AlarmCreator has no instance!")));
        assertTrue(ShadowLog.getLogsForTag("keen").stream().anyMatch(l -> l.msg.equals("(staticClearAllNotificationsAndAlarms) AlarmCreator has no instance!")));
    }
}
