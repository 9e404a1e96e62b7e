// Stand-in for Tune's install referrer receiver (an attribution service): keeps the referrer it
// receives in the preferences file "tune".
package com.tune;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TuneTracker extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null)
            context.getSharedPreferences("tune", Context.MODE_PRIVATE).edit().putString("install_referrer", referrer).commit();
    }
}
