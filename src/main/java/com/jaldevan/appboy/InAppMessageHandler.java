/*
 * Connects the Appboy SDK's in-app message flow to native code. Session open and close, and
 * registration with the in-app message manager, follow the host activity's lifecycle calls. Each
 * received message has its extras flattened into strings and is queued to native through
 * AppboyNative. A static instance pointer, set by the most recent constructor, supplies the
 * activity to the lifecycle methods and the static helpers alike. When openSession in onStart
 * succeeds, it sets a flag so the next onResume requests one message refresh.
 */
package com.jaldevan.appboy;

import android.app.Activity;

import com.appboy.Appboy;
import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.selrarix.base.INativeCallback;

import java.util.Map;

public class InAppMessageHandler implements IInAppMessageManagerListener {
  private boolean m_refreshAppboyMessages = false;
  private String m_deepLink = null;
  private static InAppMessageHandler s_instance = null;
  private AppboyNative m_native;

  private Activity m_activity = null;

  public InAppMessageHandler(Activity activity, INativeCallback nativeCallbacks)
  {
    m_activity = activity;
    // A later construction replaces this pointer, so every static helper then acts on the newest
    // handler's activity.
    s_instance = this;
    m_native = new AppboyNative(nativeCallbacks);
  }

  /**
   * Returns null until some handler has been constructed.
   */
  private static Activity getActivityInstance()
  {
    return s_instance != null ? s_instance.m_activity : null;
  }

  public void onStart()
  {
    // The refresh flag is set only when Appboy reports that a session was actually opened.
    if (Appboy.getInstance(InAppMessageHandler.getActivityInstance()).openSession(InAppMessageHandler.getActivityInstance()))
    {
      m_refreshAppboyMessages = true;
    }
  }

  public void onStop()
  {
    Appboy.getInstance(InAppMessageHandler.getActivityInstance()).closeSession(InAppMessageHandler.getActivityInstance());
  }
    
  public void onResume()
  {
    AppboyInAppMessageManager.getInstance().registerInAppMessageManager(InAppMessageHandler.getActivityInstance());
    AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(this);

    // The refresh waits until this handler is registered as the listener above. Clearing the flag
    // limits it to one refresh per opened session.
    if (m_refreshAppboyMessages)
    {
      Appboy.getInstance(InAppMessageHandler.getActivityInstance()).requestInAppMessageRefresh();
      m_refreshAppboyMessages = false;
    }
  }
  
  public void onPause()
  {
    AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(InAppMessageHandler.getActivityInstance());
  }

  /**
   * Does nothing before a handler exists, because there is no activity yet.
   */
  public static void initializeAppboyWithUserID(String userID)
  {
    if (s_instance != null)
    {
      Appboy.getInstance(InAppMessageHandler.getActivityInstance()).changeUser(userID);
    }
  }

  public static void refreshAppboyInAppMessages()
  {
    Appboy.getInstance(InAppMessageHandler.getActivityInstance()).requestInAppMessageRefresh();
  }
  
  public boolean onInAppMessageReceived(IInAppMessage inAppMessage)
  {
    Map<String, String> extras = inAppMessage.getExtras();
        
    // Message details come only from these extras keys. Any key the campaign did not set reads as
    // null.
    String urlToOpen = extras.get("MsgActBtnOpenURL");
    String activityButtonLabel = extras.get("MsgActBtnLabel");
    String imageURL = extras.get("MsgImage");
    String appearance = extras.get("MsgAppearance");
    String campaignId = extras.get("CampaignId");
    
    // Missing extras become empty strings, so none of these five values reaches native as null.
    if (urlToOpen == null) urlToOpen = "";
    if (activityButtonLabel == null) activityButtonLabel = "";
    if (imageURL == null) imageURL = "";
    if (appearance == null) appearance = "";
    if (campaignId == null) campaignId = "";
    
    // Only the exact appearance string FullImage sets usesFullImage. For example, a missing
    // appearance or "fullimage" yields false.
    m_native.queueAppboyInAppMessage(inAppMessage.getMessage(), urlToOpen, activityButtonLabel, imageURL, appearance.equals("FullImage"), campaignId);

    // Returning true reports the message as handled by this listener.
    return true;
  }

  public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage)
  {
    return InAppMessageOperation.DISPLAY_NOW;
  }

  public void onInAppMessageDismissed(IInAppMessage inAppMessage) {}

  public boolean onInAppMessageClicked(IInAppMessage inAppMessage, InAppMessageCloser inAppMessageCloser)
  {
    return true;
  }

  /**
   * Button clicks are reported as handled, and no action is taken here.
   */
  public boolean onInAppMessageButtonClicked(MessageButton button, InAppMessageCloser inAppMessageCloser)
  {
    return true;
  }
}
