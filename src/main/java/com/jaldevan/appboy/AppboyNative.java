/*
 * Forwards in-app message data and push-notification events to native code. Each public method
 * wraps its native call in a Runnable and hands it to the injected callback queue. The native
 * method runs only when that queue runs the Runnable.
 */
package com.jaldevan.appboy;

import com.selrarix.base.INativeCallback;

class AppboyNative
{
  private INativeCallback m_nativeCallbacks;

  AppboyNative(INativeCallback nativeCallbacks)
  {
    m_nativeCallbacks = nativeCallbacks;
  }

  /**
   * The parameters are final so the anonymous Runnable can capture them. They reach the native
   * side exactly as passed, with no null checks here.
   */
  public void queueAppboyInAppMessage(final String message, final String url, final String buttonLabel, final String imageURL, final boolean usesFullImage, final String campaignId)
  {
    m_nativeCallbacks.queueCallback(new Runnable() {
      @Override public void run() {
        nativeQueueAppboyInAppMessage(message, url, buttonLabel, imageURL, usesFullImage, campaignId);
      }
    });
  }
  
  public void sendAppboyPushNotificationMixpanelEvent(final String action, final String campaignId)
  {
    m_nativeCallbacks.queueCallback(new Runnable() {
      @Override public void run() {
        nativeSendAppboyPushNotificationMixpanelEvent(action, campaignId);
      }
    });
  }

  /**
   * These are static natives, so they are bound to the class rather than to this instance or its
   * callback queue.
   */
  private static native void nativeQueueAppboyInAppMessage(String message, String url, String buttonLabel, String imageURL, boolean usesFullImage, String campaignId);
  private static native void nativeSendAppboyPushNotificationMixpanelEvent(String action, String campaignId);
}
