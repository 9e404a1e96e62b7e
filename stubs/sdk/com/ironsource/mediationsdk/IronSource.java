// Stand-in for IronSource's mediation SDK (an ad service). Once initialized it has one rewarded
// video ready; showing it at a placement reports opened, started, ended, rewarded (at that
// placement) and closed at once. The user id, consent, meta data and settings are kept.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource
{
    public enum AD_UNIT { REWARDED_VIDEO, INTERSTITIAL, OFFERWALL, BANNER }

    static RewardedVideoListener s_listener;
    static String s_appKey;
    static String s_userId;
    static String s_dynamicUserId;
    static boolean s_consent;
    static boolean s_trackNetworkState;
    static final Map<String, String> s_metaData = new HashMap<>();
    static boolean s_resumed;

    /**
     * The activity and ad units are ignored, and availability is reported at once only to a
     * listener set before init; one set later never hears of it.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
    {
        s_appKey = appKey;
        if (s_listener != null)
            s_listener.onRewardedVideoAvailabilityChanged(true);
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener)
    {
        s_listener = listener;
    }

    public static boolean isRewardedVideoAvailable()
    {
        return s_appKey != null;
    }

    public static void showRewardedVideo(String placementName)
    {
        if (!isRewardedVideoAvailable() || s_listener == null)
            return;
        s_listener.onRewardedVideoAdOpened();
        s_listener.onRewardedVideoAdStarted();
        s_listener.onRewardedVideoAdEnded();
        s_listener.onRewardedVideoAdRewarded(new Placement(placementName));
        s_listener.onRewardedVideoAdClosed();
    }

    public static void setUserId(String userId)
    {
        s_userId = userId;
    }

    /**
     * This always accepts the id, while the library returns false for an id it rejects.
     */
    public static boolean setDynamicUserId(String dynamicUserId)
    {
        s_dynamicUserId = dynamicUserId;
        return true;
    }

    public static void setConsent(boolean consent)
    {
        s_consent = consent;
    }

    public static void setMetaData(String key, String value)
    {
        s_metaData.put(key, value);
    }

    public static void shouldTrackNetworkState(Context context, boolean track)
    {
        s_trackNetworkState = track;
    }

    public static void onResume(Activity activity)
    {
        s_resumed = true;
    }

    public static void onPause(Activity activity)
    {
        s_resumed = false;
    }
}
