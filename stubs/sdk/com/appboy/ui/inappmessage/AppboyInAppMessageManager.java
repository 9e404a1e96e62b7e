// Stand-in for Appboy (a messaging service): the in-app message manager. A message that arrives
// while an activity is registered goes to the custom listener.
package com.appboy.ui.inappmessage;

import android.app.Activity;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

public class AppboyInAppMessageManager
{
    private static final AppboyInAppMessageManager s_instance = new AppboyInAppMessageManager();

    private Activity m_activity;
    private IInAppMessageManagerListener m_listener;

    public static AppboyInAppMessageManager getInstance()
    {
        return s_instance;
    }

    public void registerInAppMessageManager(Activity activity)
    {
        m_activity = activity;
    }

    public void unregisterInAppMessageManager(Activity activity)
    {
        m_activity = null;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener)
    {
        m_listener = listener;
    }

    /** True when the message was handled. */
    public boolean addInAppMessage(IInAppMessage inAppMessage)
    {
        return m_activity != null && m_listener != null && m_listener.onInAppMessageReceived(inAppMessage);
    }
}
