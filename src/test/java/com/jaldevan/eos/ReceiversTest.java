/*
 * Sends push messages and other broadcasts into the app under Robolectric and checks the
 * notifications and stored values they leave. A message is a c2dm RECEIVE intent with a sender, an
 * optional text and a collapse key. The tests check that the key picks the notification id, that
 * the text or a default text appears, and that the notification opens EOSActivity.
 */
package com.jaldevan.eos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    private final Application m_context = RuntimeEnvironment.getApplication();
    private final NotificationManager m_notifications = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

    private static Intent message(String msg, String collapseKey)
    {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "12345");
        // The text is left out when null, to exercise the receiver's default text.
        if (msg != null)
            intent.putExtra("msg", msg);
        return intent.putExtra("collapse_key", collapseKey);
    }

    /**
     * Delivers the message as the system does. The receiver handles it off the main thread and
     * ends the broadcast once it has posted.
     */
    private Intent receive(Intent intent) throws InterruptedException
    {
        // Stays -1 until the ordered broadcast's final receiver runs, which then records how many
        // notifications were posted by that time.
        AtomicInteger postedAtEnd = new AtomicInteger(-1);
        // The package restricts delivery to this app's receivers. The anonymous receiver is the
        // result receiver that runs when the broadcast ends.
        m_context.sendOrderedBroadcast(intent.setPackage(m_context.getPackageName()), null, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent result)
            {
                postedAtEnd.set(shadowOf(m_notifications).size());
            }
        }, null, 0, null, null);
        // Up to 100 rounds of a 10 ms sleep plus 10 ms of main-looper time, about a second in all.
        // The work runs off the main thread, while the result receiver runs on it.
        for (int i = 0; i < 100 && postedAtEnd.get() < 0; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // Exactly one notification must exist when the broadcast ends, so posting has to happen
        // before the receiver finishes the broadcast.
        assertEquals(1, postedAtEnd.get());
        return intent;
    }

    @Test
    public void pushMessagePostsANotificationThatOpensTheGame() throws Exception
    {
        receive(message("The tournament starts", "42"));
        // The numeric collapse key 42 becomes the notification id.
        Notification notification = shadowOf(m_notifications).getNotification(42);
        assertEquals("The tournament starts", shadowOf(notification).getContentText());
        assertEquals(EOSActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushMessageDefaultsAndRawData() throws Exception
    {
        Intent intent = receive(message(null, "news").putExtra("gcm.rawData64", Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT)));
        // No text gives "No message", and the non-numeric key "news" gives id 1234.
        assertEquals("No message", shadowOf(shadowOf(m_notifications).getNotification(1234)).getContentText());
        // The Base64 rawData64 extra comes back decoded, as the byte array extra rawData on the
        // intent that was sent.
        assertArrayEquals(new byte[] {1, 2, 3}, intent.getByteArrayExtra("rawData"));
    }

    @Test
    public void notificationOpenSendsItsPendingIntent()
    {
        PendingIntent open = PendingIntent.getActivity(m_context, 7, new Intent(m_context, EOSActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Called directly rather than broadcast; the activity that starts is the pending intent's
        // target.
        new GcmBroadcastReceiver().onReceive(m_context, new Intent("com.google.android.gms.gcm.NOTIFICATION_OPEN").putExtra("com.google.android.gms.gcm.PENDING_INTENT", open));
        assertEquals(EOSActivity.class.getName(), shadowOf(m_context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listenerServicePostsTheMessage()
    {
        // The service posts during startCommand, so the notification is there without any looper
        // idling.
        Robolectric.buildService(GcmListener.class, message("Daily reward", "42")).create().startCommand(0, 1);
        Notification notification = shadowOf(m_notifications).getNotification(42);
        assertEquals("Daily reward", shadowOf(notification).getContentText());
        assertEquals(EOSActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installReferrerReachesTune()
    {
        m_context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(m_context.getPackageName())
            .putExtra("referrer", "utm_source=store"));
        // Runs the queued broadcast, so the referrer is stored under install_referrer in the tune
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=store", m_context.getSharedPreferences("tune", Context.MODE_PRIVATE).getString("install_referrer", null));
    }
}
