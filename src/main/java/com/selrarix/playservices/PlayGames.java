/*
 * Connects the game's achievements to Play Games through the host's IPlayServices. signIn loads
 * all achievements once and fills m_achievementSteps with what is already unlocked or progressed;
 * setAchievementProgress then turns a progress fraction into an unlock or a step count and sends
 * it only when it goes beyond that cached state. Until the load completes, findAchievement finds
 * nothing, so progress updates are dropped. signOut and onDestroy release the loaded buffer and
 * clear the cache, so the next signIn loads again.
 */
package com.selrarix.playservices;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class PlayGames {
    private static final String TAG = "PlayGames";
    private static final int ACHIEVEMENTS_REQUEST = RequestCodes.REQUEST_ACHIEVEMENTS;

    private IPlayServices m_playServices;
	/**
	 * Buffer from the last successful load; it must be released, which resetAchievements does.
	 */
	private AchievementBuffer m_achievements;
	/**
	 * Cache of achievement id to known progress: 1 for an unlocked standard achievement, the step
	 * count for an incremental one; locked standard ones are absent.
	 */
	private Map<String, Integer> m_achievementSteps; 

    public PlayGames(IPlayServices playServices) {
        m_playServices = playServices;
		m_achievements = null;
		m_achievementSteps = new HashMap<String, Integer>();
    }

    public void onDestroy() {
        resetAchievements();
    }

    public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        if (requestCode == ACHIEVEMENTS_REQUEST) {
            // The Games UI reports that a reconnect is needed, so the host is signed out, and
            // connecting again waits 400 ms.
            if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				// The Games screen reports that a reconnect is needed, so the host signs out with
				// a 400 ms delay.
				m_playServices.signOut(400);
            }
        }
    }

    public void signIn() {
		// Loading happens only once; a second signIn does nothing until resetAchievements clears
		// the buffer.
		if( m_achievements == null )
		{
			m_achievementSteps.clear();
			AchievementsClient client = m_playServices.getAchievementsClient();
            if( client != null )
			{
				try
				{
					// load(true) forces a fresh load from the server; the cache is filled in the
					// callback.
					client.load(true).addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
						@Override
						public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {
							if(task.isSuccessful())
							{
								try
								{
									m_achievements = task.getResult().get();
									for( int i = 0; i < m_achievements.getCount(); ++i )
									{
										Achievement achievement = m_achievements.get(i);
										if (achievement.getType() == Achievement.TYPE_STANDARD && achievement.getState() == Achievement.STATE_UNLOCKED)
										{
											m_achievementSteps.put(achievement.getAchievementId(), 1);
											Log.i(TAG, "[Achievement] " + achievement.getName());
										}
										else if (achievement.getType() == Achievement.TYPE_INCREMENTAL && achievement.getCurrentSteps() > 0)
										{
											m_achievementSteps.put(achievement.getAchievementId(), achievement.getCurrentSteps());
											Log.i(TAG, "[Achievement] (" + achievement.getCurrentSteps() + ") " + achievement.getName());
										}
									}
								}
								catch (IllegalArgumentException e)
								{
									Log.e(TAG, "Loading achievments failed: " + e);
								}
								catch(Exception e)
								{
									Log.e(TAG, "Loading achievments failed: " + e);
								}
							}
							else
							{
								Log.e(TAG, "Loading achievments failed: " + task.getException().getMessage());
							}
						}
					});
				}
				catch(NullPointerException e)
				{
					Log.e(TAG, "NullPointerException in signIn:" + e);
				}
				catch(SecurityException e)
				{
					Log.e(TAG, "SecurityException in signIn:" + e);
				}
				catch(Exception e)
				{
					Log.e(TAG, "Exception in signIn:" + e);
				}
			}
		}
    }

    public void signOut() {
		resetAchievements();
    }

    public void showAchievements() {
        // The achievements screen is launched with a request code, so its result reaches
        // onActivityResult.
        if (m_playServices.isConnected()) {
    		AchievementsClient client = m_playServices.getAchievementsClient();
            if( client != null )
	    		{
					try
					{
						client.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
							@Override
							public void onSuccess(Intent intent) {
								try
								{
									m_playServices.getActivity().startActivityForResult(intent, ACHIEVEMENTS_REQUEST);
								}
								catch (ActivityNotFoundException e)
								{
									Log.e(TAG, "ActivityNotFoundException: " + e);
								}
								catch(Exception e)
								{
									Log.e(TAG, "ActivityNotFoundException: " + e);
								}
							}
						});
					}
					catch(NullPointerException e)
					{
						Log.e(TAG, "NullPointerException in getAchievementsIntent:" + e);
					}
					catch(SecurityException e)
					{
						Log.e(TAG, "SecurityException in getAchievementsIntent:" + e);
					}
					catch(Exception e)
					{
						Log.e(TAG, "Exception in getAchievementsIntent:" + e);
					}
				}
        }
    }

	public void setAchievementProgress(String achievementId, float progress) {
		if(!m_playServices.isConnected())
		{
			Log.e(TAG, "Not connected to Google Play. Cannot setAchievementProgress");
		}
		else
		{
			final AchievementsClient client = m_playServices.getAchievementsClient();
            if( client == null )
			{
				return;
			}
			// Progress is a fraction of completion; zero or negative values change nothing.
			if( progress <= 0.0f )
			{
				return;
			}

			Achievement achievement = findAchievement(achievementId);
			if(achievement == null)
			{
				return;
			}
			try
			{
				// A standard achievement unlocks only above 0.9, and only once, since the cache
				// then holds it; at 0.9 or below nothing is sent.
				if (achievement.getType() == Achievement.TYPE_STANDARD && progress > 0.9f)
				{
					if(!m_achievementSteps.containsKey(achievementId))
					{
						client.unlock(achievementId);
						m_achievementSteps.put(achievementId, 1);
						Log.i(TAG, "Unlocked achievement: " + achievement.getName());
					}
				}
				else if (achievement.getType() == Achievement.TYPE_INCREMENTAL)
				{
					// Steps are the floored share of the total: 0.57 of 10 steps gives 5. They are
					// sent only when higher than the cached count, so progress never moves
					// backwards.
					int steps = (int)Math.floor(progress * achievement.getTotalSteps());
					if(!m_achievementSteps.containsKey(achievementId) || steps > m_achievementSteps.get(achievementId))
					{
						client.setSteps(achievementId, steps);
						m_achievementSteps.put(achievementId, steps);
						Log.i(TAG, "Set achievement steps (" + steps + "): " + achievement.getName());
					}
				}
			}
			catch(NullPointerException e)
			{
				Log.e(TAG, "NullPointerException in setAchievementProgress: " + e);
			}
			catch(SecurityException e)
			{
				Log.e(TAG, "SecurityException in setAchievementProgress: " + e);
			}
			catch(Exception e)
			{
				Log.e(TAG, "Exception in setAchievementProgress: " + e);
			}
		}
	}

	/**
	 * Releases the buffer before dropping it and clears the cache, so a later signIn loads fresh
	 * data.
	 */
	private void resetAchievements()
	{
		if (m_achievements != null) {
            m_achievements.release();
			m_achievements = null;
		}
		m_achievementSteps.clear();
	}

	/**
	 * Linear search of the loaded buffer; null before a load has completed or for an unknown id.
	 */
	Achievement findAchievement(String achievementId) {
		if(m_achievements == null)
		{
			return null;
		}
		for(int i = 0; i < m_achievements.getCount(); ++i)
		{
			if(m_achievements.get(i).getAchievementId().equals(achievementId))
			{
				return m_achievements.get(i);
			}
		}
		return null;
	}
}
