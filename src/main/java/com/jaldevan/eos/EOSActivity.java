/*
 * Builds the game's services once in onCreate and passes the Android lifecycle on to them, so each
 * service sees the screen come and go with the activity. Services act after the framework on the
 * way up (start, resume) and before it on the way down (pause, stop, destroy). Not every service
 * gets every call: advertising gets no start or stop, the package downloader only gets destroy,
 * and the alarm creator gets none. The getters hand these instances to the rest of the program,
 * and onNotifyID routes an advertising id that arrives from outside to the advertising service.
 */
package com.jaldevan.eos;

import android.content.Intent;
import android.os.Bundle;

import com.jaldevan.advertising.AdvertisingServices;
import com.jaldevan.appboy.InAppMessageHandler;
import com.qualetra.olympusrising.R;
import com.selrarix.gameframework.AlarmCreator;
import com.selrarix.gameframework.GameActivity;
import com.selrarix.playservices.INotifyID;
import com.selrarix.playservices.PlayServices;

/**
 * The game's activity. It creates the services that the engine reaches through it and hands them
 * the activity's lifecycle.
 */
public class EOSActivity extends GameActivity implements INotifyID
{
    private PlayServices        m_playServices;
    private AdvertisingServices m_advertisingServices;
    private InAppMessageHandler m_inAppMessageHandler;
    private ExtraPackages       m_extraPackages;
    private AlarmCreator        m_alarmCreator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        m_playServices = new PlayServices(this, getHandler(), this, this, getNativeCallbacks());
        m_advertisingServices = new AdvertisingServices(this, getNativeCallbacks());
        m_advertisingServices.onCreate();
        m_inAppMessageHandler = new InAppMessageHandler(this, getNativeCallbacks());
        m_extraPackages = new ExtraPackages(this, getNativeCallbacks());
        m_alarmCreator = new AlarmCreator(this, getClass().getName(), getString(R.string.app_name), "icon", "icon_notification");

        // Connecting comes last, after every field is set: onNotifyID dereferences
        // m_advertisingServices, so an id reported during connection finds it in place.
        m_playServices.tryConnect();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_playServices.onStart();
        m_inAppMessageHandler.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        m_playServices.onResume();
        m_advertisingServices.onResume();
        m_inAppMessageHandler.onResume();
    }

    @Override
    protected void onPause()
    {
        m_playServices.onPause();
        m_advertisingServices.onPause();
        m_inAppMessageHandler.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        m_playServices.onStop();
        m_inAppMessageHandler.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        m_playServices.onDestroy();
        m_advertisingServices.onDestroy();
        m_extraPackages.destroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        m_playServices.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNotifyID(String service, String id)
    {
        // Only the advertising id is acted on, and ids for any other service are dropped. The
        // constant comes first, so a null service name yields false instead of throwing.
        if ("ANDROID_ADVERTISING_ID".equals(service))
            m_advertisingServices.setAdvertisingId(id);
    }

    /**
     * Each getter returns the instance made in onCreate, or null if onCreate has not run yet.
     */
    public PlayServices getPlayServices()
    {
        return m_playServices;
    }

    public AdvertisingServices getAdvertisingServices()
    {
        return m_advertisingServices;
    }

    public InAppMessageHandler getInAppMessageHandler()
    {
        return m_inAppMessageHandler;
    }

    public ExtraPackages getExtraPackages()
    {
        return m_extraPackages;
    }

    public AlarmCreator getAlarmCreator()
    {
        return m_alarmCreator;
    }
}
