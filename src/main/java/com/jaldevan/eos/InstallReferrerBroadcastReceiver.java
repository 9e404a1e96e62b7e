/*
 * Passes each broadcast it receives, with its context and intent, to a new TuneTracker, which does
 * all the handling.
 */
package com.jaldevan.eos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tune.TuneTracker;

public class InstallReferrerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        TuneTracker tuneTracker = new TuneTracker();
        tuneTracker.onReceive(context, intent);
    }
}
