// Stand-in for Play services' availability check (the served one asks the Play services app and
// checks its signature): available when the device has the package com.google.android.gms.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleApiAvailability
{
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability s_instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return s_instance;
    }

    /**
     * Only SUCCESS or SERVICE_MISSING come back here; the library can also report an outdated or
     * disabled Play services app.
     */
    public int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode)
    {
        return errorCode == ConnectionResult.SERVICE_MISSING
            || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
            || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Asks the store to install Play services when they are missing. */
    public Task<Void> makeGooglePlayServicesAvailable(Activity activity)
    {
        int status = isGooglePlayServicesAvailable(activity);
        if (status == ConnectionResult.SUCCESS)
            return Tasks.forResult(null);

        // The task fails at once after opening the store, whereas the library's task completes
        // once Play services become available.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE)));
        return Tasks.forException(new GooglePlayServicesNotAvailableException(status));
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener)
    {
        return new AlertDialog.Builder(activity)
            .setTitle("Google Play services")
            .setMessage("Google Play services are not available (" + new ConnectionResult(errorCode) + ").")
            .setPositiveButton(android.R.string.ok, null)
            .setOnCancelListener(cancelListener)
            .create();
    }
}
