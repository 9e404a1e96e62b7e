/*
 * Forwards download lifecycle events from Java to static native functions. Each public method
 * wraps its native call in a Runnable handed to INativeCallback.queueCallback, so the native
 * function runs when that queue runs it rather than directly in the caller. Values are captured as
 * final locals so each queued call keeps the value it was given.
 */
package com.jaldevan.eos;

import com.selrarix.base.INativeCallback;

class ExtraPackagesNative
{
	public ExtraPackagesNative(INativeCallback nativeCallbacks)
	{
		m_nativeCallbacks = nativeCallbacks;	
	}
	public void create(
		final ExtraPackages extraPackages)
	{
		m_nativeCallbacks.queueCallback(new Runnable() {
			@Override
			public void run() {
				nativeCreate(extraPackages);
			}});
	}
	public void destroy()
	{
		m_nativeCallbacks.queueCallback(new Runnable() {
			@Override
			public void run() {
				nativeDestroy();
			}});
	}
	public void reportDownloadedBytes(
			final long totalBytesDownloaded)
	{
		m_nativeCallbacks.queueCallback(new Runnable() {
			@Override
			public void run() {
				nativeReportDownloadedBytes(totalBytesDownloaded);
			}});
	}
	public void reportResult(
			final int result)
	{
		m_nativeCallbacks.queueCallback(new Runnable() {
			@Override
			public void run() {
				nativeReportResult(result);
			}});
	}	
	
	/**
	 * Static natives take no instance, so nativeCreate receives the ExtraPackages object
	 * explicitly.
	 */
	private static native void nativeCreate(ExtraPackages extraPackages);
	private static native void nativeDestroy();
	private static native void nativeReportDownloadedBytes(long totalBytesDownloaded);
	private static native void nativeReportResult(int result);
	
	private INativeCallback	m_nativeCallbacks;
}
