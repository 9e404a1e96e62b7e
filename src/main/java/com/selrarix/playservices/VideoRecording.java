/*
 * Tracks whether gameplay capture can start, using three flags that the Play Games videos client
 * sets asynchronously. signIn checks device support, and startRecording opens the capture overlay
 * and marks the state stale. While the state is stale, each update() call sends one availability
 * query, until one reports true or fails. signOut clears all flags, so isRecordingAvailable
 * reports false until the next sign-in confirms support.
 */
package com.selrarix.playservices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.VideosClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class VideoRecording
{
	private static final String TAG = "VideoRecording";

	private IPlayServices m_playServices;
	private boolean m_isRecordingSupported;
	/**
	 * Starts true so that recording can begin as soon as support is confirmed.
	 */
	private boolean m_canStartRecording;
	/**
	 * True while capture availability must be re-queried through update(), such as after
	 * startRecording.
	 */
	private boolean m_needsRecordingStateUpdate;

	public VideoRecording(IPlayServices playServices)
	{
		m_playServices         = playServices;
		m_isRecordingSupported = false;
		m_canStartRecording    = true;
		m_needsRecordingStateUpdate = false;
	}

	public void signIn()
	{
		if (m_playServices.isConnected())
		{
			VideosClient videosClient = m_playServices.getVideosClient();
			if (videosClient != null)
			{
				videosClient.isCaptureSupported()
					.addOnSuccessListener(new OnSuccessListener<Boolean>() {
						@Override
						public void onSuccess(Boolean isSupported) {
							Log.i(TAG, "Video Recording is supported: " + isSupported);
							m_isRecordingSupported = isSupported;
							m_canStartRecording = true;
							m_needsRecordingStateUpdate = false;
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// Failure leaves the flags unchanged, so support stays false after
							// construction or signOut.
							Log.i(TAG, "Video Recording is not supported: " + e);
						}
					});
			}
		}
	}

	public void signOut()
	{
		m_canStartRecording = false;
		m_needsRecordingStateUpdate = false;
		m_isRecordingSupported = false;
	}

	public boolean isRecordingSupported()
	{
		return m_isRecordingSupported;
	}

	public boolean isRecordingAvailable()
	{
		// Example: right after startRecording, canStart is false and the update flag is true, so
		// this returns false until update() gets a true availability reply.
		return m_isRecordingSupported
			&& !m_needsRecordingStateUpdate
			&& m_canStartRecording;
	}

	public void update()
	{
		if (m_needsRecordingStateUpdate)
		{
			// The flag is cleared before the query so that further update() calls send no second
			// query while one is pending; the success listener raises it again when needed.
			m_needsRecordingStateUpdate = false;

			VideosClient videosClient = m_playServices.getVideosClient();
			if (videosClient != null)
			{
				videosClient.isCaptureAvailable(0)
					.addOnSuccessListener(new OnSuccessListener<Boolean>() {
						@Override
						public void onSuccess(Boolean isAvailable) {
							m_canStartRecording = isAvailable;
							// A false reply raises the flag again, so update() polls on its next
							// call. A true reply stops polling with recording allowed.
							m_needsRecordingStateUpdate |= !m_canStartRecording;
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							// A failed query allows recording and leaves the flag cleared, which
							// ends polling.
							m_canStartRecording = true;
						}
					});
			}
		}
	}

	public void startRecording()
	{
		if (m_playServices.isConnected())
		{
			final Activity activity = m_playServices.getActivity();
			VideosClient videosClient = m_playServices.getVideosClient();
			if ((activity != null) && (videosClient != null))
			{
				// Set before the overlay is requested, so isRecordingAvailable reports false from
				// this point.
				m_canStartRecording = false;
				m_needsRecordingStateUpdate = true;

				videosClient.getCaptureOverlayIntent()
					.addOnSuccessListener(new OnSuccessListener<Intent>() {
						@Override
						public void onSuccess(Intent intent) {
							try
							{
								activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_RECORD_VIDEO);
							}
							catch (ActivityNotFoundException e)
							{
								Log.e(TAG, "[VideoRecording] failed to start video recording! " + e);
								// The launch failed, so the earlier state is restored and no
								// polling follows.
								m_canStartRecording = true;
								m_needsRecordingStateUpdate = false;
							}
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(Exception e) {
							m_canStartRecording = true;
							m_needsRecordingStateUpdate = false;
						}
					});
			}
		}
	}
}
