/*
 * Manages Google Play Games sign-in for the host activity and owns the four service objects,
 * passing lifecycle and activity-result calls on to them. connect() first tries the cached
 * account, then a silent sign-in, then the interactive sign-in screen, whose result returns
 * through onActivityResult. Each success path ends in handleSignedIn, which starts the games and
 * video services and reports the connection to native code. The stored "GooglePlayEnabled"
 * preference records whether the last attempt ended signed in, and tryConnect reconnects
 * automatically only when it is unset or true.
 */
package com.selrarix.playservices;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.VideosClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.selrarix.base.INativeCallback;
import com.selrarix.base.IPreferences;

import java.io.IOException;

public class PlayServices implements IPlayServices
{
	private static final String TAG = "keen";

	private static final String PREF_ENABLED = "GooglePlayEnabled";

	private Activity m_activity;
	private Handler m_handler;
	private IPreferences m_preferences;
	private INotifyID m_notifyId;
	private PlayServicesNative m_native;
	private Authenticator m_serviceAuthenticator;
	private Payment m_servicePayment;
	private VideoRecording m_serviceVideoRecording;
	private PlayGames m_servicePlayGames;

	/**
	 * Set by signOut with a positive delay and cleared by a delayed handler post; while it is
	 * true, connect() does nothing.
	 */
	private boolean m_prohibitConnects = false;
	/**
	 * Set only in onStop, so onStart reconnects after a stop but not on the first start.
	 */
	private boolean m_wasSuspended = false;
	/**
	 * True from the point connect() has a client until handleSignedIn or a failed sign-in result;
	 * isConnected reports false during that time even if an account is stored.
	 */
	private boolean m_isConnecting = false;

	/**
	 * Serves as the connection marker: it is null whenever disconnected, and every client getter
	 * below returns null while it is.
	 */
	private GoogleSignInAccount m_googleSignInAccount = null;
	private GoogleSignInClient  m_googleSignInClient  = null;

	public PlayServices(Activity activity, Handler handler, IPreferences preferences, INotifyID notifyId, INativeCallback nativeCallbacks)
	{
		m_activity = activity;
		m_handler  = handler;

		m_preferences = preferences;
		m_notifyId    = notifyId;
		m_native      = new PlayServicesNative(nativeCallbacks);

		m_serviceAuthenticator  = new Authenticator(m_activity, m_handler, m_preferences, m_notifyId);
		m_servicePayment        = new Payment(m_activity, m_handler, nativeCallbacks);
		m_serviceVideoRecording = new VideoRecording(this);
		m_servicePlayGames      = new PlayGames(this);
	}

	@Override
	public boolean isConnected()
	{
		return (m_googleSignInAccount != null) && !m_isConnecting;
	}

	@Override
	public Activity getActivity()
	{
		return m_activity;
	}

	@Override
	public AchievementsClient getAchievementsClient()
	{
		// Returns null instead of throwing, both with no account and when Games fails; connect()
		// relies on this null to decide that a fresh sign-in is needed.
		if (m_googleSignInAccount != null)
		{
			try
			{
				return Games.getAchievementsClient(m_activity, m_googleSignInAccount);
			}
			catch (Exception e)
			{
				Log.i(TAG, "failed to get achievements client: " + e);
			}
		}

		return null;
	}

	@Override
	public PlayersClient getPlayersClient()
	{
		if (m_googleSignInAccount != null)
		{
			try
			{
				return Games.getPlayersClient(m_activity, m_googleSignInAccount);
			}
			catch (Exception e)
			{
				Log.i(TAG, "failed to get players client: " + e);
			}
		}

		return null;
	}

	@Override
	public VideosClient getVideosClient()
	{
		if (m_googleSignInAccount != null)
		{
			try
			{
				return Games.getVideosClient(m_activity, m_googleSignInAccount);
			}
			catch (Exception e)
			{
				Log.i(TAG, "failed to get videos client: " + e);
			}
		}

		return null;
	}

	@Override
	public void signOut(final int delayMillis)
	{
		// Ignored while connecting or signed out, and the delay is then not applied either.
		if (isConnected())
		{
			Log.i(TAG, "[PlayServices] Signing out...");

			m_servicePlayGames.signOut();
			m_serviceVideoRecording.signOut();

			// The client is dropped so that the next connect() builds a new one through
			// createSignInClient.
			m_googleSignInClient.signOut();
			m_googleSignInClient = null;

			// The account is still set here, so disconnect sees a connected state, reports false
			// to native code and clears the account.
			disconnect();

			// Storing false stops tryConnect from reconnecting on later starts; an explicit
			// connect() still works once the delay has passed.
			m_preferences.setPreference(PREF_ENABLED, false);

			// Example: signOut(5000) blocks connect() for five seconds, and signOut(0) blocks
			// nothing. With a null handler, a positive delay sets the flag and no post clears it.
			m_prohibitConnects = (delayMillis > 0);
			if (m_prohibitConnects && (m_handler != null))
			{
				m_handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						m_prohibitConnects = false;
					}
				}, delayMillis);
			}
		}
	}

	public Authenticator getAuthenticator()
	{
		return m_serviceAuthenticator;
	}

	public Payment getPayment()
	{
		return m_servicePayment;
	}

	public PlayGames getPlayGames()
	{
		return m_servicePlayGames;
	}

	public VideoRecording getVideoRecording()
	{
		return m_serviceVideoRecording;
	}

	//region lifecycle

	public void onStart()
	{
		// Reconnects only after a stop, and tryConnect still honours the stored preference.
		if (m_wasSuspended)
		{
			tryConnect();
			m_wasSuspended = false;
		}

		m_servicePayment.onStart();

		getAdvertisingId();
	}

	public void onResume()
	{
		m_serviceAuthenticator.onResume();
	}

	public void onPause()
	{
	}

	public void onStop()
	{
		// Reports the disconnect to native code but leaves the preference alone, so the tryConnect
		// in onStart can reconnect.
		disconnect();
		m_wasSuspended = true;
		m_servicePayment.onStop();
	}

	public void onDestroy()
	{
		m_servicePayment.onDestroy();
		m_servicePlayGames.onDestroy();
	}

	//endregion

	//region connect/disconnect/signin/signout

	public boolean isGooglePlayServicesAvailable()
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		return (googleAPI.isGooglePlayServicesAvailable(m_activity) == ConnectionResult.SUCCESS);
	}

	@SuppressLint("RestrictedApi")
	public boolean mustMakeGooglePlayServicesAvailable()
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int availability = googleAPI.isGooglePlayServicesAvailable(m_activity);

		// True only when services are not ready and the user can fix the problem, which is when
		// makeGooglePlayServicesAvailable is worth calling.
		return ((availability != ConnectionResult.SUCCESS) && googleAPI.isUserResolvableError(availability));
	}

	public Task<Void> makeGooglePlayServicesAvailable()
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		return googleAPI.makeGooglePlayServicesAvailable(m_activity);
	}

	private GoogleSignInClient createSignInClient()
	{
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();

		// Yields null when services are unavailable or building the client throws; connect() then
		// logs and gives up.
		if (googleAPI.isGooglePlayServicesAvailable(m_activity) == ConnectionResult.SUCCESS)
		{
			try
			{
				// Requests the games-lite scope, which connect() later checks with hasPermissions
				// on a cached account.
				GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
					.requestScopes(Games.SCOPE_GAMES_LITE)
					.build();

				return GoogleSignIn.getClient(m_activity, signInOptions);
			}
			catch (Exception e)
			{
				Log.e(TAG, "[PlayServices] Failed to get GoogleSignInClient" + e);
			}
		}

		return null;
	}

	public void tryConnect()
	{
		// Example: an unset preference (first run) or true leads to connect; false, stored after
		// signOut or a failed sign-in, skips it.
		if (!m_preferences.isPreferenceSet(PREF_ENABLED) || m_preferences.getPreference(PREF_ENABLED, false))
			connect();
	}

	public void connect()
	{
		if (!m_prohibitConnects)
		{
			// When both the client and the account already exist, the call does nothing.
			if ((m_googleSignInClient == null) || (m_googleSignInAccount == null))
			{
				if (m_googleSignInClient == null)
					m_googleSignInClient = createSignInClient();

				if (m_googleSignInClient == null)
				{
					Log.i(TAG, "[PlayServices] No Google Sign In Client available!");
				}
				else
				{
					// Stays true through a failed silent sign-in until onActivityResult handles
					// the interactive result.
					m_isConnecting = true;

					if (m_googleSignInAccount == null)
					{
						try
						{
							m_googleSignInAccount = GoogleSignIn.getLastSignedInAccount(m_activity);
						}
						catch (Exception e)
						{
							Log.e(TAG, "[PlayServices] Failed to get last signed in account! " + e);
						}
					}

					// The cached account is reused only if it holds the games scope and both the
					// achievements and videos clients can be built; otherwise it is discarded and
					// a silent sign-in is tried.
					boolean needsSignIn = (m_googleSignInAccount == null);
					if (m_googleSignInAccount != null)
					{
						if (!GoogleSignIn.hasPermissions(m_googleSignInAccount, Games.SCOPE_GAMES_LITE))
							needsSignIn = true;
						else if ((getAchievementsClient() == null) || (getVideosClient() == null))
							needsSignIn = true;
						else
							handleSignedIn(m_googleSignInAccount);
					}

					if (needsSignIn)
					{
						m_googleSignInAccount = null;
						// Success goes straight to handleSignedIn, and failure opens the sign-in
						// screen, whose result arrives with REQUEST_GOOGLE_SIGN_IN.
						m_googleSignInClient.silentSignIn()
							.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>()
							{
								@Override
								public void onSuccess(GoogleSignInAccount googleSignInAccount)
								{
									handleSignedIn(googleSignInAccount);
								}
							})
							.addOnFailureListener(new OnFailureListener()
							{
								@Override
								public void onFailure(Exception e)
								{
									try
									{
										// The field is read when the listener fires, not when it
										// was added; if it has been cleared by then, the resulting
										// NullPointerException is caught and logged.
										m_activity.startActivityForResult(m_googleSignInClient.getSignInIntent(), RequestCodes.REQUEST_GOOGLE_SIGN_IN);
									}
									catch (NullPointerException e2)
									{
										Log.e(TAG, "[PlayServices] Failed to sign in " + e2);
									}
									catch (Exception e2)
									{
										Log.e(TAG, "[PlayServices] Failed to sign in " + e2);
									}
								}
							});
					}
				}
			}
		}
	}

	private void disconnect()
	{
		// While connecting this does nothing, so neither native code nor the account is touched.
		if (isConnected())
		{
			Log.i(TAG, "[PlayServices] Disconnecting...");

			m_native.onConnectionChanged(false);
			m_googleSignInAccount = null;
		}
	}

	private void handleSignedIn(final GoogleSignInAccount account)
	{
		Log.i(TAG, "[PlayServices] Connected");

		// The account is stored and the connecting flag cleared before the services sign in,
		// because their signIn checks isConnected and would otherwise return at once.
		m_googleSignInAccount = account;
		m_isConnecting = false;

		m_servicePlayGames.signIn();
		m_serviceVideoRecording.signIn();

		// Storing true lets tryConnect reconnect on later starts.
		setConnectionState(true);

		try
		{
			// The player ID is reported asynchronously; a null players client surfaces as the
			// NullPointerException caught below.
			getPlayersClient().getCurrentPlayerId().addOnSuccessListener(new OnSuccessListener<String>()
			{
				@Override
				public void onSuccess(String id)
				{
					m_notifyId.onNotifyID("GOOGLE_PLAY_PLAYER_ID", id);
				}
			});
		}
		catch (NullPointerException e)
		{
			Log.e(TAG, "[PlayServices] NullPointerException in handleSignedIn: " + e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "[PlayServices] Exception in handleSignedIn: " + e);
		}
	}

	//endregion

	//region activity result

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "[PlayServices] onActivityResult: " + resultCode);

		if (requestCode == RequestCodes.REQUEST_GOOGLE_SIGN_IN)
		{
			GoogleSignInAccount account = null;

			if (resultCode == Activity.RESULT_OK)
			{
				// The signed in account is stored in the result.
				try
				{
					Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
					// Only a task that has already succeeded yields an account; anything else
					// falls into the failure branch below.
					if (task.isSuccessful())
					{
						account = task.getResult();
					}
				}
				catch (Exception e)
				{
					Log.e(TAG, "[PlayServices] Failed to get Account from Intent: " + e);
				}
			}

			if (account != null)
			{
				handleSignedIn(account);
			}
			else
			{
				Log.e(TAG, "[PlayServices] Google Play Services Sign In failed with code: " + resultCode);

				// Clearing all sign-in state makes the next connect() start over with a new
				// client, and storing false stops automatic reconnects.
				m_isConnecting = false;
				m_googleSignInAccount = null;
				m_googleSignInClient = null;

				setConnectionState(false);
			}
		}
		else if (requestCode == RequestCodes.REQUEST_RESOLVE_CONNECTION_ERROR)
		{
			// A resolved error retries the connection; any other result is reported as
			// disconnected and stored as false.
			if (resultCode == Activity.RESULT_OK)   // -1
				connect();
			else
				setConnectionState(false);
		}

		// These calls run for every request code, including the two handled above.
		m_serviceAuthenticator.onActivityResult(requestCode, resultCode, data);
		m_servicePlayGames.onActivityResult(requestCode, resultCode, data);
	}

	//endregion

	//region helper

	private void setConnectionState(boolean enabled)
	{
		m_preferences.setPreference(PREF_ENABLED, enabled);
		m_native.onConnectionChanged(enabled);
	}

	//endregion

	private void getAdvertisingId()
	{
		// doInBackground makes the lookup off the main thread, and onPostExecute reports the
		// result on the main thread.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				String advertisingId = null;

				try
				{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity);
					advertisingId = adInfo.getId();
				}
				catch (GooglePlayServicesRepairableException e)
				{
					Log.e(TAG, "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
					// This runs on the background thread, so Util posts the dialog to the UI
					// thread.
					Util.showPlayServiceErrorDialog(m_activity, e.getConnectionStatusCode());
				}
				catch (GooglePlayServicesNotAvailableException e)
				{
					Log.e(TAG, "[AdvertisingId] PlayServices not available " + e.getMessage(), e);
				}
				catch (IOException e)
				{
					Log.e(TAG, "[AdvertisingId] IO exception: " + e.getMessage(), e);
				}
				catch (Exception e)
				{
					Log.e(TAG, "[AdvertisingId] exception: " + e.getMessage(), e);
				}

				return advertisingId;
			}

			@Override
			protected void onPostExecute(String advertisingId)
			{
				Log.d(TAG, "[AdvertisingId] Got id: " + advertisingId);

				// The ID stays null whenever an exception was caught, and nothing is reported
				// then.
				if (advertisingId != null)
					m_notifyId.onNotifyID("ANDROID_ADVERTISING_ID", advertisingId);
			}
		};

		asyncTask.execute(null, null, null);
	}
}
