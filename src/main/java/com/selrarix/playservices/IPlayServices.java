/*
 * What PlayGames needs from its host: the activity, the connection state, a delayed sign-out and
 * the Games API clients.
 */
package com.selrarix.playservices;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.VideosClient;

interface IPlayServices {
	Activity getActivity();

	boolean isConnected();

    void signOut(int delayMillis);

	AchievementsClient getAchievementsClient();
    PlayersClient getPlayersClient();
	VideosClient getVideosClient();
}
