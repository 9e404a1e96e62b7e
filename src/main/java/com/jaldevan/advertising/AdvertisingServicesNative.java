/*
 * Passes Java-side ad events to static native methods. Each public method wraps its arguments in a
 * Runnable and hands it to INativeCallback.queueCallback instead of calling the native method
 * directly, so when and on which thread the native call runs is decided by that queue. The
 * arguments are captured as final values at the moment of the call.
 */
package com.jaldevan.advertising;

import com.selrarix.base.INativeCallback;

class AdvertisingServicesNative {

  /**
   * Dereferenced by every method, so it must not be null.
   */
  private INativeCallback m_nativeCallbacks = null;

  AdvertisingServicesNative(INativeCallback nativeCallbacks) {
    m_nativeCallbacks = nativeCallbacks;
  }

  /**
   * Called with false and null from shutdown, and with true and the advertising id after a
   * successful SDK start.
   */
  public void isInitialized(final boolean isInitialized, final String advertisingId) {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                      @Override
                                      public void run() {
                                        nativeIsInitialized(isInitialized, advertisingId);
                                      }
                                    }
    );
  }

  /**
   * Fed by the SDK availability callback, by resume with the SDK's current value, and by suspend
   * with false.
   */
  public void hasAvailableAds(final boolean availability) {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                  @Override
                                  public void run() {
                                    nativeHasAvailableAds(availability);
                                  }
                                }
    );
  }

  /**
   * Queued when a rewarded video opens.
   */
  public void hasAlreadySeenAvailableAds() {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                      @Override
                                      public void run() {
                                        nativeHasAlreadySeenAvailableAds();
                                      }
                                    }
    );
  }

  /**
   * Queued when a rewarded video closes.
   */
  public void hasClosedAvailableAds() {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                      @Override
                                      public void run() {
                                        nativeHasClosedAvailableAds();
                                      }
                                    }
    );
  }

  /**
   * Queued when the SDK grants a reward.
   */
  public void hasCompletedAvailableAds() {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                      @Override
                                      public void run() {
                                        nativeHasCompletedAvailableAds();
                                      }
                                    }
    );
  }

  /**
   * AdvertisingServices calls this only for show failures with code 510.
   */
  public void setLastErrorCode(final int errorCode, final String errorDescription) {
    m_nativeCallbacks.queueCallback(new Runnable() {
                                      @Override
                                      public void run() {
                                        nativeSetLastErrorCode(errorCode, errorDescription);
                                      }
                                    }
    );
  }


  // ------------ C++ Interface

  //@formatter:off
  private static native void nativeIsInitialized(boolean isInitialized, String advertisingId);
  /**
   * This method and the others in this block, nativeIsInitialized included, are resolved through
   * JNI. If the loaded native library does not export matching symbols, the queued Runnable throws
   * UnsatisfiedLinkError when it runs.
   */
  private static native void nativeHasAvailableAds(boolean availability);
  private static native void nativeHasAlreadySeenAvailableAds();
  private static native void nativeHasClosedAvailableAds();
  private static native void nativeHasCompletedAvailableAds();
  private static native void nativeSetLastErrorCode(int errorCode, String errorDescription);
  //@formatter:on
}
