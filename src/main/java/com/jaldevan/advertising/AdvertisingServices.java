/*
 * Wraps the IronSource rewarded-video SDK for one Activity and reports its state and ad events to
 * native code through AdvertisingServicesNative. A call to initialize stores the app key, user id
 * and verify flag and creates the listener. The SDK is started only once a non-empty advertising
 * id is known, either at once or later when setAdvertisingId arrives while the waiting flag is
 * set. The lifecycle methods forward to the SDK, and shutdown clears all stored state so a later
 * initialize runs the full setup again. Events from the SDK listener are turned into native
 * notifications.
 */
package com.jaldevan.advertising;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.selrarix.base.INativeCallback;

public class AdvertisingServices {
  /**
   * Tag shared by every log line in this class.
   */
  private final String TAG = "keen";

  private Activity m_activity = null;
  private RewardedVideoListener m_rewardedVideoListener = null;

  private AdvertisingServicesNative m_native = null;
  private String m_appKey = null;
  private String m_userId = null;
  private String m_advertisingId = null;
  private boolean m_verifyIntegration = false;

  /**
   * Set when initialize ran before an advertising id was known, so setAdvertisingId can run the
   * deferred SDK start.
   */
  private boolean m_isWaitingForAdvertisingId = false;

  public AdvertisingServices(Activity activity, INativeCallback nativeCallbacks) {
    m_activity = activity;
    m_native = new AdvertisingServicesNative(nativeCallbacks);
  }

  public void onCreate() {
  }

  public void onDestroy() {
    // Reuses shutdown, so native code is told the service is no longer initialized.
    shutdown();
  }

  public void onResume() {
    IronSource.onResume(m_activity);
  }

  public void onPause() {
    IronSource.onPause(m_activity);
  }

  /**
   * Example: initialize with no id sets the waiting flag, and a later setAdvertisingId("x") clears
   * it and starts the SDK.
   */
  public void setAdvertisingId(String advertisingId) {
    m_advertisingId = advertisingId;

    if (m_isWaitingForAdvertisingId) {
      // The flag is cleared before init, so a second setAdvertisingId does not start the SDK
      // again.
      m_isWaitingForAdvertisingId = false;
      initRewardedVideo();
    }
  }

  /**
   * A non-null listener marks an earlier call. Later calls only re-report availability, and new
   * keys or ids are ignored until shutdown resets the listener.
   */
  public void initialize(String appKey, String userId, boolean verifyIntegration) {
    if (m_rewardedVideoListener == null) {
      m_rewardedVideoListener = createRewardedVideoListener();
      m_appKey = appKey;
      m_userId = userId;
      m_verifyIntegration = verifyIntegration;

      // An empty id counts as missing and defers the start.
      if (m_advertisingId != null && !m_advertisingId.isEmpty()) {
        initRewardedVideo();
      } else {
        m_isWaitingForAdvertisingId = true;
      }
    } else {
      resume();
    }
  }

  /**
   * Sends the SDK's current availability to native code. Nothing is sent before initialize has
   * run.
   */
  public void resume() {
    if (m_rewardedVideoListener != null) {
      m_native.hasAvailableAds(IronSource.isRewardedVideoAvailable());
    }
  }

  /**
   * Always reports no ads, whatever the SDK state.
   */
  public void suspend() {
    m_native.hasAvailableAds(false);
  }

  public void shutdown() {
    m_native.isInitialized(false, null);
    // Resetting the listener lets the next initialize run the full setup again.
    m_rewardedVideoListener = null;
    m_appKey = null;
    m_userId = null;
    m_advertisingId = null;
    m_verifyIntegration = false;
    m_isWaitingForAdvertisingId = false;
  }

  /**
   * Each failed check logs and returns without notifying native code, so native code never
   * receives isInitialized(true) in that case.
   */
  private void initRewardedVideo() {
    if (m_appKey.isEmpty()) {
      Log.e(TAG, "[AdvertisingServices] initRewardedVideoFailed - no app key given");
      return;
    }

    if (m_userId.isEmpty()) {
      Log.e(TAG, "[AdvertisingServices] initRewardedVideoFailed - no user id given");
      return;
    }

    if (m_advertisingId == null || m_advertisingId.isEmpty()) {
      Log.e(TAG, "[AdvertisingServices] initRewardedVideoFailed - no advertising id given");
      return;
    }

    if (m_rewardedVideoListener == null) {
      Log.e(TAG, "[AdvertisingServices] initRewardedVideoFailed - no rewarded video listener");
      return;
    }

    Log.i(TAG, "[AdvertisingServices] initRewardedVideo: ");

    // The listener and user settings are applied before IronSource.init.
    IronSource.setRewardedVideoListener(m_rewardedVideoListener);

    SupersonicConfig.getConfigObj().setClientSideCallbacks( false );

    IronSource.setUserId(m_userId);
    IronSource.setDynamicUserId(m_userId);

    // Consent and do_not_sell are fixed values on every init and are not taken from the caller.
    IronSource.setConsent(true);
    IronSource.setMetaData("do_not_sell","false");

    IronSource.init(m_activity, m_appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
    IronSource.shouldTrackNetworkState( m_activity, true );
    
    // Validation runs only when the caller asked for it in initialize.
    if (m_verifyIntegration) {
      IntegrationHelper.validateIntegration(m_activity);
    }

    // tell native we are initialized
    m_native.isInitialized(true, m_advertisingId);
  }

  /**
   * Does nothing when not initialized or when no ad is available, and native code is not told.
   * Exceptions from the SDK are logged and swallowed.
   */
  public void showRewardedVideo(String placement) {
    if (m_rewardedVideoListener != null) {
      if (IronSource.isRewardedVideoAvailable()) {
        try {
          IronSource.showRewardedVideo(placement);
        } catch(Exception e) {
          Log.e(TAG, "[AdvertisingServices] Failed to show rewarded video" + e);
        }
      }
    }
  }

  public String getPlacementInfoName(String placementName) {
    return "";
  }

  public int getPlacementInfoRewardedAmount(String placementName) {
    return 0;
  }

  /**
   * Maps SDK events onto native notifications. The started, ended and clicked events are ignored.
   */
  private RewardedVideoListener createRewardedVideoListener() {
    return new RewardedVideoListener() {
      @Override
      public void onRewardedVideoAdOpened() {
        m_native.hasAlreadySeenAvailableAds();
      }

      @Override
      public void onRewardedVideoAdClosed() {
        m_native.hasClosedAvailableAds();
      }

      @Override
      public void onRewardedVideoAvailabilityChanged(boolean available) {
        Log.i(TAG, "[AdvertisingServices] video availability has changed");
        m_native.hasAvailableAds(available);
      }

      @Override
      public void onRewardedVideoAdStarted() {
      }

      @Override
      public void onRewardedVideoAdEnded() {
      }

      @Override
      public void onRewardedVideoAdRewarded(Placement placement) {
        // A reward is reported as completion, and placement details are not forwarded.
        m_native.hasCompletedAvailableAds();
      }

      @Override
      public void onRewardedVideoAdShowFailed(IronSourceError error) {
        int errorCode = error.getErrorCode();
        String errorMessage = error.getErrorMessage();

        // Only error code 510 reaches native code. Other show failures are dropped without
        // logging.
        if (errorCode == 510) {
          Log.e(TAG, "[AdvertisingServices] error");
          m_native.setLastErrorCode(errorCode, errorMessage);
        }
      }

      @Override
      public void onRewardedVideoAdClicked(Placement placement) {
      }
    };
  }
}
