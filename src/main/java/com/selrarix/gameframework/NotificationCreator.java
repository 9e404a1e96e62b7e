/*
 * Receives a broadcast whose extras describe one notification, then builds and posts it; nothing
 * happens when the extras are missing. Icon names are resolved to drawable ids, the target
 * activity is loaded by class name, and tapping the notification opens that activity. The text is
 * recorded in NotificationStorage before grouping, so the stored entries decide how the post
 * appears. On API 16 and later every post replaces one summary notification listing all stored
 * texts; on older versions a post replaces the oldest one with the same semantic. An exception
 * while building is printed, and nothing is posted.
 */
package com.selrarix.gameframework;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationCreator extends BroadcastReceiver {
    
    public NotificationCreator(){
        super();
    }
    
    @Override
    public void onReceive(Context context, Intent data){
        
        Bundle extras = data.getExtras();

        if (extras != null) {
            String bodyText              = extras.getString("bodyText");
            final int notificationId     = extras.getInt("requestCode");
            final String channelId       = extras.getString("channelId");
            final int notificationSemantic  = extras.getInt("semantic");
            String activityClassName     = extras.getString("ActivityClassName");
            String activityName          = extras.getString("ActivityName");
            String activityIconName      = extras.getString("ActivityIconName");
            
            int activityIcon;
            // getIdentifier returns 0 for an unknown name. A missing name or a lookup exception
            // also gives 0, which leaves that icon unset below.
            if (activityIconName != null) {
                try {
                    activityIcon = context.getResources().
                        getIdentifier(activityIconName,"drawable", context.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                    activityIcon = 0;
                }
            } else {
                activityIcon = 0;
            }
     
            String smallIconName = extras.getString("SmallIconName");
            int smallIcon;
            if (smallIconName != null) {
                try {
                    smallIcon = context.getResources().
                        getIdentifier(smallIconName,"drawable", context.getPackageName());
                } catch (Exception e) {
                    e.printStackTrace();
                    smallIcon = 0;
                }
            } else {
                smallIcon = 0;
            }
            
            try{
                Class<?> activityClass = Class.forName(activityClassName);

                NotificationManager notificationManager = 
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);            

                // Using the notification id as the request code gives each id its own
                // PendingIntent rather than one shared intent.
                PendingIntent notificationIntent = 
                PendingIntent.getActivity(
                    context, notificationId, new Intent(context, activityClass),
                    PendingIntent.FLAG_IMMUTABLE);
                
                NotificationCompat.Builder builder = 
                    new NotificationCompat.Builder(context, channelId);
                
                builder.setDefaults(Notification.DEFAULT_ALL);
                builder.setContentTitle(activityName);
                builder.setContentText(bodyText);
                if (smallIcon != 0)
                {
                    builder.setSmallIcon(smallIcon);
                }
           
                if (activityIcon != 0)
                {
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), activityIcon));
                }
                builder.setAutoCancel(true);
                builder.setContentIntent(notificationIntent);
                builder.setTicker(bodyText);
                
                // Recorded before the grouping below, because that grouping reads the storage and
                // must include this post.
                NotificationStorage.updateNotification(notificationId, notificationSemantic, bodyText);
                
                // On API 26 and later the sound comes from the notification channel, so a sound is
                // set here only on older versions.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Uri soundFile = 
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    builder.setSound(soundFile);
                }
                
                int newNotificationId = notificationId;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    // A fixed id, so each post replaces the previous one and a single notification
                    // sums up everything stored.
                    newNotificationId = 4711;
                    int numberOfNotifications = NotificationStorage.getNumberOfNotifications();
                    
                    // For example, three stored texts with different semantics give the number 3,
                    // the body with " ..." appended, and an expanded view listing the three texts
                    // newest first, one per line.
                    if (numberOfNotifications > 1)
                    {   
                        builder.setNumber(numberOfNotifications);
                        builder.setContentText(bodyText + " ...");
                        
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        bigTextStyle.bigText(NotificationStorage.getConcatenatedNotifications());
                        
                        builder.setStyle(bigTextStyle);
                    }
                }
                else
                {
                  AtomicInteger result = new AtomicInteger(0);
                  // Reuses the id of the oldest stored notification with the same nonzero
                  // semantic, so that notification is replaced. result holds how many share the
                  // semantic, this one included.
                  newNotificationId = 
                      NotificationStorage.getNotificationIdForSemantic(result, notificationId, notificationSemantic);
                  
                  if (result.get() > 1)
                  {
                      builder.setNumber(result.get());
                  }
                }

                notificationManager.notify(newNotificationId, builder.build());                
                
            } 
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            } 
            catch(SecurityException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                    e.printStackTrace();
            }
        }
    }
}
