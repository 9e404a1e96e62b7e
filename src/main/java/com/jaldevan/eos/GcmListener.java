/*
 * Handles incoming GCM messages by logging every payload entry and posting a notification. The
 * notification shows the msg field and opens EOSActivity when tapped. If collapse_key parses as an
 * integer, it serves as both the PendingIntent request code and the notification ID, so messages
 * with the same key replace one another. Otherwise both fall back to 1234.
 */
package com.jaldevan.eos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.appboy.ui.R;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmListener extends GcmListenerService
{
  @Override
  public void onMessageReceived(String from, Bundle data)
  {
    Log.d("keen", "[GcmListener] onMessageReceived from " + from);
    for (String key : data.keySet()) {
      Log.d("keen", "[GcmListener] " + key + " = \"" + data.get(key) + "\"");
    }

    // Falls back to a fixed text when the payload has no msg entry.
    String msg = data.getString("msg", "No message");
    int requestCode = 1234;
    try
    {
      String value = data.getString("collapse_key");
      // A missing or non-numeric collapse_key makes parseInt throw NumberFormatException, which
      // leaves 1234. For example, "42" gives ID 42, while "abc" gives 1234.
      requestCode = Integer.parseInt(value);
    }
    catch(NumberFormatException nfe)
    {
      Log.w("keen", "[GcmListener] collapse_key is not an integer");
    }

    // Any exception while building or posting is printed and swallowed, so a failure drops only
    // this notification.
    try
    {
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      Intent intent = new Intent(this, EOSActivity.class);
      PendingIntent pi = PendingIntent.getActivity(this, requestCode, intent, 0);

      Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.common_google_signin_btn_icon_light_focused);

      // Auto-cancel removes the notification once the user taps it and the content intent fires.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
          .setDefaults(Notification.DEFAULT_ALL)
          .setSmallIcon(R.drawable.common_google_signin_btn_icon_light_normal)
          .setLargeIcon(bm)
          .setContentTitle("Olympus Rising")
          .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
          .setTicker(msg)
          .setContentText(msg)
          .setContentIntent(pi)
          .setAutoCancel(true);

      // Posting with an ID already shown updates that notification instead of adding a second one.
      notificationManager.notify(requestCode, builder.build());
    }
    catch (SecurityException se)
    {
      se.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
