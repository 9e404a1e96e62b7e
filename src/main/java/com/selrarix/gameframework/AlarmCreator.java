/*
 * Schedules local notifications as exact wake-up alarms and cancels them again. The constructor
 * stores the activity and icon names and registers a notification channel on Android O and later.
 * It also becomes the static instance that the static wrappers forward to. Each alarm fires a
 * broadcast to NotificationCreator carrying the body text and those names, keyed by its request
 * code. Clearing rebuilds the same broadcasts for codes 0 to 255 to cancel them, then removes
 * posted and stored notifications.
 */
package com.selrarix.gameframework;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

public class AlarmCreator
{
    /**
     * Set by each constructor call, so the newest instance wins; while it is null, the static
     * wrappers only log an error.
     */
    private static AlarmCreator s_instance = null;
    public static final String NOTIFICATIONCHANNEL_GENERIC_ID = "eos_generic";
    private Context m_context;
    private String m_smallIcon;
    private String m_activityClassName;
    private String m_activityIcon;
    private String m_activityName;

    public AlarmCreator(Context context, String activityClassName, String activityName, String activityIcon, String smallIcon)
    {
        m_context = context;
        m_activityClassName = activityClassName;
        m_activityName = activityName;
        m_activityIcon = activityIcon;
        m_smallIcon = smallIcon;

        s_instance = this;
        initChannels();
    }

    private void initChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATIONCHANNEL_GENERIC_ID, "Olympus Rising", NotificationManager.IMPORTANCE_DEFAULT);
            // Notifications on this channel play the default notification sound with notification
            // usage attributes.
            channel.setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
            );

            notificationManager.createNotificationChannel(channel);
        }
    }

    private Intent getNotificationIntent()
    {
        // Scheduling and cancelling both use this explicit intent, so their pending intents match.
        return new Intent(m_context, NotificationCreator.class);
    }

    /**
     * a_triggerAtMillis is the RTC_WAKEUP trigger time, which is wall-clock milliseconds since the
     * epoch.
     */
    public void createNotificationAlarm(String a_body, int a_requestCode, int semantic, long a_triggerAtMillis)
    {
        Intent alarmIntent = getNotificationIntent();
        alarmIntent.putExtra("channelId", NOTIFICATIONCHANNEL_GENERIC_ID);
        alarmIntent.putExtra("bodyText", a_body);
        alarmIntent.putExtra("requestCode", a_requestCode);
        alarmIntent.putExtra("ActivityClassName", m_activityClassName);
        alarmIntent.putExtra("ActivityIconName", m_activityIcon);
        alarmIntent.putExtra("ActivityName", m_activityName);
        alarmIntent.putExtra("SmallIconName", m_smallIcon);
        alarmIntent.putExtra("semantic", semantic);
        // The request code identifies the pending intent. FLAG_CANCEL_CURRENT replaces an earlier
        // one with the same code, so rescheduling a code swaps its alarm and extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, a_requestCode, alarmIntent, getPendingIntentFlags() | PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, plain set() may be delivered late or batched, so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, a_triggerAtMillis, pendingIntent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, a_triggerAtMillis, pendingIntent);
    }

    public void clearAllNotificationsAndAlarms()
    {
        // Only request codes 0 to 255 are covered by this loop.
        for (int i = 0; i < 256; i++)
        {
            //For pending intents, intent extras are ignored
            Intent intent = getNotificationIntent();
            // The rebuilt pending intent matches the scheduled one by component and request code,
            // which is what cancel compares.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, i, intent, getPendingIntentFlags() | PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }

        NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only those from these alarms.
        notificationManager.cancelAll();

        // Also clear all of the saved notifications
        NotificationStorage.clearAllNotifications();
    }

    /**
     * Entry point that needs no reference to the instance; it relies on the constructor having run
     * first.
     */
    public static void staticCreateNotificationAlarm(String message, int notificationId, int semantics, long triggerAtMillis) {
        if (s_instance != null) {
            s_instance.createNotificationAlarm(message, notificationId, semantics, triggerAtMillis);
        } else {
            Log.e("keen", "(staticCreateNotificationAlarm) AlarmCreator has no instance!");
        }
    }

    public static void staticClearAllNotificationsAndAlarms() {
        if (s_instance != null) {
            s_instance.clearAllNotificationsAndAlarms();
        } else {
            Log.e("keen", "(staticClearAllNotificationsAndAlarms) AlarmCreator has no instance!");
        }
    }

    private static int getPendingIntentFlags()
    {
        // FLAG_IMMUTABLE exists from Android M on; earlier versions add no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}
