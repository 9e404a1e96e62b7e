// Stand-in for IronSource's mediation SDK (an ad service): the integration check only logs.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper
{
    public static void validateIntegration(Activity activity)
    {
        Log.i("IntegrationHelper", "Verifying integration of " + activity.getPackageName() + ": stand-in, no adapters");
    }
}
