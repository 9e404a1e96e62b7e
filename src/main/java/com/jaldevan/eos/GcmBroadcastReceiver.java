/*
 * Receives push-message broadcasts, rewrites each intent into a normalized form, and then
 * dispatches it by action. A notification-open action fires the PendingIntent it carries. A
 * receive action is handled on an AsyncTask while goAsync keeps the broadcast open. Normal
 * downstream messages end as a system notification that opens EOSActivity, and other message types
 * are only logged.
 */
package com.jaldevan.eos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.android.support.R;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		sanitizeIntent(context, intent);
		handleIntent(context, intent);
	}

	/** Normalize the incoming intent in place. */
	private void sanitizeIntent(Context context, Intent intent) {
		intent.setComponent(null);
		// The explicit component is cleared and the intent is tied to this app's package instead.
		intent.setPackage(context.getPackageName());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			// Before KitKat the package name can also appear as a category, which is dropped here.
			intent.removeCategory(context.getPackageName());
		}

		String from = intent.getStringExtra("from");

		// Registration and token refresh messages are mapped to the InstanceID action.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())
				|| "google.com/iid".equals(from)
				|| "gcm.googleapis.com/refresh".equals(from))
		{
			intent.setAction("com.google.android.gms.iid.InstanceID");
		}

		// Decode the raw payload into a byte array.
		String base64encoded = intent.getStringExtra("gcm.rawData64");
		if (base64encoded != null)
		{
			// The decoded bytes are stored under rawData and the Base64 key removed, so later code
			// sees only the byte array.
			intent.putExtra("rawData", Base64.decode(base64encoded, Base64.DEFAULT));
			intent.removeExtra("gcm.rawData64");
		}
	}

	/** Process the initial intent. */
	private void handleIntent(Context context, Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		if ("com.google.android.gms.gcm.NOTIFICATION_OPEN".equals(intent.getAction()))
		{
			// The open action carries the PendingIntent to fire; sending it starts whatever it was
			// built for.
			PendingIntent notification = intent.getParcelableExtra("com.google.android.gms.gcm.PENDING_INTENT");
			if (notification != null)
			{
				try
				{
					notification.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					Log.w("keen", "[GcmBroadcastReceiver] Notification cancelled", e);
				}
			}
			else
			{
				Log.w("keen", "[GcmBroadcastReceiver] Notification was null");
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
		{
			// Handle the message off the main thread; the broadcast stays open until it is handled:
			final PendingResult pendingResult = goAsync();
			// handleC2dmMessage catches every Exception, so pendingResult.finish is reached after
			// the message is handled and the broadcast can complete.
			new AsyncTask<Void,Void,Void>()
			{
				@Override
				public Void doInBackground(Void... unused)
				{
					handleC2dmMessage(context, intent);
					pendingResult.finish();
					return null;
				}
			}.execute(null, null, null);
		}
		else
		{
			Log.w("keen", "[GcmBroadcastReceiver] Unknown intent action: " + intent.getAction());
		}
	}

	private void handleC2dmMessage(Context context, Intent intent)
	{
		try
		{
			String messageType = intent.getStringExtra("message_type");
			// A missing message_type is treated the same as "gcm", as a normal data message.
			if(messageType == null || "gcm".equals(messageType))
			{
				// Normal downstream message.
				String from = intent.getStringExtra("from");

				// Copy the Intent's extras to be passed along
				Bundle data = intent.getExtras();

				// These bookkeeping keys are removed so data holds only the message payload passed
				// on.
				data.remove("message_type");
				data.remove("android.support.content.wakelockid");
				data.remove("from");

				onMessageReceived(context, from, data);
			}
			else if ("deleted_message".equals(messageType))
			{
				Log.i("keen", "[GcmBroadcastReceiver]: onDeletedMessages not implemented!");
			}
			else if ("send_event".equals(messageType))
			{
				Log.i("keen", "[GcmBroadcastReceiver]: onMessageSent not implemented!");
			}
			else if ("send_error".equals(messageType))
			{
				Log.i("keen", "[GcmBroadcastReceiver]: onSendError not implemented!");
			}
			else
			{
				Log.w("keen", "[GcmBroadcastReceiver]: Unknown message type: " + messageType);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	//----------------------------------------------------------------------------------------------------
	private void onMessageReceived(Context context, String from, Bundle data)
	{
		Log.d("keen", "[GcmListener] onMessageReceived from " + from);
		for(String key: data.keySet())
		{
			Log.d("keen", "[GcmListener] " + key + " = \"" + data.get(key) + "\"");
		}
		
		// The body falls back to "No message" when the payload has no msg key.
		String msg = data.getString("msg", "No message");

		// Default id used when collapse_key is absent or non-numeric; parseInt(null) also throws
		// NumberFormatException, so a missing key lands in the catch too.
		int collapseKey = 1234;
		try
		{
			collapseKey = Integer.parseInt( data.getString("collapse_key") );
		}
		catch (java.lang.NumberFormatException nfe)
		{
			Log.w("keen", "[GcmListener] collapse_key is not an integer");
		}

		try
		{
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent launchIntent = new Intent(context, EOSActivity.class);
			// Using collapseKey as request code gives each key its own PendingIntent, e.g. keys 7
			// and 8 do not share one.
			PendingIntent contentIntent = PendingIntent.getActivity(context, collapseKey, launchIntent, 0);

			Bitmap iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
			// The builder is given this channel id for the notification.
			String NOTIFICATION_CHANNEL_ID = "eos_generic";

			//Create a notification
			NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
				.setDefaults(Notification.DEFAULT_ALL)
				.setSmallIcon(R.drawable.icon_notification)
				.setLargeIcon(iconBitmap)
				.setContentTitle("Olympus Rising")
				.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(msg))
				.setTicker(msg)
				.setContentText(msg)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);

			//the id replaces an earlier notification with the same collapse key
            mNotificationManager.notify(collapseKey, mBuilder.build());
        }
        catch (SecurityException x)
        {
            // Failures to post the notification are printed and the message is dropped.
            x.printStackTrace();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
	}
}
