// Stand-in for Play services' advertising id: a random id, made once and kept on the device in the
// preferences file "advertising_id"; without Play services there is none.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Only the not-available exception is ever thrown here, and Info carries no limit-ad-tracking
 * flag, unlike the library's Info, which also reports isLimitAdTrackingEnabled.
 */
public class AdvertisingIdClient
{
    public static Info getAdvertisingIdInfo(Context context)
        throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS)
            throw new GooglePlayServicesNotAvailableException(status);

        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null)
        {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id);
    }

    public static final class Info
    {
        private final String m_id;

        Info(String id)
        {
            m_id = id;
        }

        public String getId()
        {
            return m_id;
        }
    }
}
