/*
 * Passes connection changes to native code by queuing a runnable on the supplied callback queue
 * instead of calling the native method directly.
 */
package com.selrarix.playservices;

import com.selrarix.base.INativeCallback;

class PlayServicesNative
{
	private INativeCallback m_nativeCallbacks;

	PlayServicesNative(INativeCallback nativeCallbacks)
	{
		m_nativeCallbacks = nativeCallbacks;
	}

	public void onConnectionChanged(final boolean isConnected)
	{
		m_nativeCallbacks.queueCallback(new Runnable() { public void run() { nativeOnConnectionChanged(isConnected); } });
	}

	private static native void nativeOnConnectionChanged(boolean isConnected);
}
