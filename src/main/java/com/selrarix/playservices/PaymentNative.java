/*
 * Hands billing results to native code. Each public method wraps one call to a native method,
 * implemented in native code through JNI, in a Runnable and passes it to
 * INativeCallback.queueCallback rather than calling it directly, so when and on which thread the
 * native side gets the call is decided by that queue. The methods cover product info, a completed
 * purchase, a cancel, a failed purchase and a failed product query; arguments are captured as they
 * are at queue time.
 */
package com.selrarix.playservices;

import com.selrarix.base.INativeCallback;

class PaymentNative {
    private INativeCallback m_nativeCallbacks;

    PaymentNative(INativeCallback nativeCallbacks) {
        m_nativeCallbacks = nativeCallbacks;
    }

    public void addProductInfo(String productId, float price, String localizedPrice, String localizedCurrency) {
        m_nativeCallbacks.queueCallback(new Runnable() {
             public void run() {
                 nativeAddProductInfo(productId, price, localizedPrice, localizedCurrency);
             }
        });
    }

    public void addPurchase(String productId, String transactionId, String receipt) {
        m_nativeCallbacks.queueCallback(new Runnable() {
            public void run() {
                nativeAddPurchase(productId, transactionId, receipt);
            }
        });
    }

    public void cancelPurchase() {
        m_nativeCallbacks.queueCallback(new Runnable() {
            public void run() {
                nativeCancelPurchase();
            }
        });
    }

    public void failPurchase() {
        m_nativeCallbacks.queueCallback(new Runnable() {
             public void run() {
                 nativeFailPurchase();
             }
        });
    }

    public void notifyProductQueryFailed(String productId) {
        m_nativeCallbacks.queueCallback(new Runnable() {
            public void run() {
                nativeNotifyProductQueryFailed(productId);
            }
        });
    }

    // Native methods
    private static native void nativeAddProductInfo(String productId, float price, String localizedPrice, String localizedCurrency);
    private static native void nativeAddPurchase(String productId, String transactionId, String receipt);
    private static native void nativeCancelPurchase();
    private static native void nativeFailPurchase();
    private static native void nativeNotifyProductQueryFailed(String productId);
}
