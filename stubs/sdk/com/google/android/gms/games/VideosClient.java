// Stand-in for Play Games (a game's server): video capture, which this device supports; the
// capture overlay is the screen that records.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class VideosClient
{
    public static final String ACTION_CAPTURE_OVERLAY = "com.google.android.gms.games.SHOW_CAPTURE_OVERLAY";

    public Task<Boolean> isCaptureSupported()
    {
        return Tasks.forResult(true);
    }

    public Task<Boolean> isCaptureAvailable(int captureMode)
    {
        return Tasks.forResult(true);
    }

    public Task<Intent> getCaptureOverlayIntent()
    {
        return Tasks.forResult(new Intent(ACTION_CAPTURE_OVERLAY).setPackage("com.google.android.gms"));
    }
}
