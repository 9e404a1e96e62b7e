/*
 * Shows the Play services error dialog for a status code from any thread by posting it to the
 * activity's UI thread, tagging its result with REQUEST_RESOLVE_AVAILABILITY_ERROR.
 */
package com.selrarix.playservices;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.common.GoogleApiAvailability;

public class Util
{
	public static void showPlayServiceErrorDialog(final Activity activity, final int connectionStatusCode)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
				Dialog dialog = googleAPI.getErrorDialog(activity, connectionStatusCode, RequestCodes.REQUEST_RESOLVE_AVAILABILITY_ERROR, null);
				dialog.show();
			}
		});
	}
}
