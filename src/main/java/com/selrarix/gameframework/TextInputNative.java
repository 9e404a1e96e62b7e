package com.selrarix.gameframework;

import com.selrarix.base.INativeCallback;

/**
 * Forwards text input events to native code through the native callback queue.
 */
class TextInputNative
{
    private INativeCallback m_nativeCallbacks;

    TextInputNative(INativeCallback nativeCallbacks)
    {
        m_nativeCallbacks = nativeCallbacks;
    }

    public void onKeyboardClosed()
    {
        m_nativeCallbacks.queueCallback(new Runnable() { public void run() { nativeOnKeyboardClosed(); } });
    }

    private static native void nativeOnKeyboardClosed();
}
