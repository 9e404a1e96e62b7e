/*
 * Downloads one optional package file at a time into the app's private "extra-packages" directory
 * and reports progress and outcome to native code through ExtraPackagesNative. startDownload
 * rejects a second request while the static s_runningDownloadTask is set, optionally requires a
 * connected Wi-Fi network, then runs DownloadFilesTask in the background. The task resumes a
 * partly written file with an HTTP Range request when the server answers 206, and otherwise
 * rewrites it from the start. The task reports byte counts through publishProgress and ends with
 * exactly one reportResult call, and onPostExecute clears the running task so a new download can
 * start.
 */
package com.jaldevan.eos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import com.selrarix.base.INativeCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ExtraPackages
{
	static {
		System.loadLibrary("keengame");
	}
	
	/**
	 * Outcome codes passed to reportResult: temporary failures may be retried later, final ones
	 * mean the same request cannot succeed now.
	 */
	public final static int processResult_InProgress      = 0;
	public final static int processResult_Success         = 1;
	public final static int processResult_Failure_Temporary = 2;
	public final static int processResult_Failure_Final   = 3;
	
	
	/* Constructor */
	public ExtraPackages(
		Context			context,
		INativeCallback	nativeCallbacks)
	{
		m_context	= context;
		m_native	= new ExtraPackagesNative(nativeCallbacks);
		
		// Queues the native create with this instance before any download can report through
		// m_native.
		m_native.create(this);
		
		
		File packagesDirectory = new File(getBasePath());
		packagesDirectory.mkdir();
	}
	
	public void destroy()
	{
		m_native.destroy();
	}
	
	public long getFreeMemory()
	{
		// Available bytes are free blocks times block size, e.g. 500 blocks of 4096 bytes give
		// 2,048,000.
		StatFs stat = new StatFs(getBasePath());
		long bytesAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		return bytesAvailable;
	}
	
	public String getBasePath()
	{
		// getDir returns the app-private directory for this name, so every package path can be
		// built under it.
		return m_context.getDir("extra-packages", Context.MODE_PRIVATE).getAbsolutePath();
	}
	
	public void startDownload(
		String	filePath,
		String	downloadURL,
		boolean	wifiOnly)
	{
		// We can't have two downloads at the same time
		if (s_runningDownloadTask != null)
		{
			m_native.reportResult(processResult_Failure_Temporary);
			return;
		}
		
		// If requested, abort unless a Wi-Fi network is connected
		if (wifiOnly)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			Network[] allNetworks = connectivityManager.getAllNetworks();
			boolean haveWifiNetwork = false;
			for (Network network : allNetworks)
			{
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
				{
					haveWifiNetwork = true;
					break;
				}
			}
			// A missing Wi-Fi link is reported as final, unlike the busy case above, which is
			// temporary.
			if (!haveWifiNetwork)
			{
				m_native.reportResult(processResult_Failure_Final);
				return;
			}
		}
		
		DownloadParams downloadParams = new DownloadParams(downloadURL, filePath);
		// The field is set before execute and only cleared in onPostExecute, so calls in between
		// hit the busy check.
		s_runningDownloadTask = new DownloadFilesTask();
		s_runningDownloadTask.execute(downloadParams);
	}
	
	public void abortDownload()
	{
		if (s_runningDownloadTask != null)
			s_runningDownloadTask.abortDownload();
	}
	
	
	private ExtraPackagesNative	m_native;
	private Context 			m_context;
	
	/**
	 * Static, so the one-download limit spans every ExtraPackages instance.
	 */
	static DownloadFilesTask s_runningDownloadTask = null;
	
	
	private class DownloadParams
	{
		public DownloadParams(String url, String storageFilePath)
		{
			m_url = url;
			m_storageFilePath = storageFilePath;
		}
		String getUrl()
		{
			return m_url;
		}
		String getStorageFilePath()
		{
			return m_storageFilePath;
		}
		private String m_url;
		private String m_storageFilePath;
	}
	
	private class DownloadFilesTask extends AsyncTask<DownloadParams, Long, DownloadParams>
	{
		/**
		 * Written by abortDownload from another thread and read in the background read loop, hence
		 * volatile.
		 */
		private volatile boolean m_abortDownload = false;
		
		@Override
		protected DownloadParams doInBackground(DownloadParams... downloadParams)
		{
			URL url;
			HttpURLConnection urlConnection;
			boolean fileExists = false;
			long numBytesInFileAlready;
			try
			{
				url = new URL(downloadParams[0].getUrl());
				
				urlConnection = (HttpURLConnection) url.openConnection();
				
				// resume downloads
				File f = new File(downloadParams[0].getStorageFilePath());
				// Length is 0 for a missing file, which takes the fresh-download branch.
				numBytesInFileAlready = f.length();
				if( numBytesInFileAlready != 0)
				{
					fileExists = true;
					// A 1000-byte partial file asks for "bytes=1000-", meaning everything from
					// offset 1000 onward.
					String byteRange = "bytes=" + numBytesInFileAlready + "-";
					urlConnection.setRequestProperty("Range", byteRange);
					urlConnection.connect();
					int responseCode = urlConnection.getResponseCode();
					if( responseCode == HttpURLConnection.HTTP_PARTIAL )
					{
						fileExists = true;
					}
					else
					{
						Log.e("keen", "HTTPConnection does not support resuming. Response code: "+responseCode);
						// Any answer other than 206 carries the whole file, so clearing the flag
						// makes the output below overwrite instead of append.
						fileExists = false;
					}
					
					// Did the download already finish previously? A range past the end gets 416, and a
					// server that does not resume sends the whole file.
					if(responseCode == 416 || (!fileExists && numBytesInFileAlready == urlConnection.getContentLength()))
					{
						// Reporting success here returns before any body is read, leaving the
						// existing file as it is.
						urlConnection.disconnect();
						m_native.reportResult(processResult_Success);
						return null;
					}
				}
				else
				{
					urlConnection.connect();
				}
				
			}
			catch (IOException e)
			{
				// Failures while opening or connecting are reported as final.
				m_native.reportResult(processResult_Failure_Final);
				return null;
			}

			int result = processResult_Success;
			long totalBytesDownload = 0;
			int currentNumBytesRead = 0;
			int SIZE = 8192;
			try
			{
				// download the file
				InputStream input = new BufferedInputStream(urlConnection.getInputStream(), SIZE);
				OutputStream output;

				if(fileExists == true)
				{
					// Starting the count at the existing length makes progress absolute, e.g. 1000
					// plus the first 8192-byte chunk reports 9192.
					totalBytesDownload += numBytesInFileAlready;
					output = new FileOutputStream(downloadParams[0].getStorageFilePath(), true);
				}
				else
				{
					output = new FileOutputStream(downloadParams[0].getStorageFilePath());
				}

				byte data[] = new byte[SIZE];

				while ((currentNumBytesRead = input.read(data)) != -1) 
				{
					totalBytesDownload += currentNumBytesRead;
					this.publishProgress(totalBytesDownload);
					output.write(data, 0, currentNumBytesRead);
					// The abort flag is checked after the chunk is written, so the partial file
					// stays intact for a later resumed attempt.
					if(m_abortDownload)
					{
						urlConnection.disconnect();
						// Allow download to be retried
						result = processResult_Failure_Temporary;
						break;
					}
				}

				output.flush();
				output.close();
				input.close();
				
				// Reached on both normal end of stream and abort, with result telling them apart.
				m_native.reportResult(result);
				return null;
			}
			catch (Exception e)
			{
				// Allow downloading later on
				m_native.reportResult(processResult_Failure_Temporary);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Long... progress)
		{
			// Runs on the main thread for each publishProgress call and forwards the running
			// total.
			m_native.reportDownloadedBytes(progress[0]);
		}

		@Override
		protected void onPostExecute(DownloadParams result)
		{
			// Clears the busy marker on the main thread after every doInBackground return,
			// including the early ones.
			s_runningDownloadTask = null;
		}
		
		public void abortDownload()
		{
			m_abortDownload = true;
		}
	}
	
	
}
