// Stand-in for Play Games (a game's server): hands out the clients for the signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

/**
 * The clients here ignore the activity, except for achievements, which use it only to reach the
 * kept progress.
 */
public final class Games
{
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account)
    {
        return new AchievementsClient(activity, account.getAccount().name);
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account)
    {
        return new PlayersClient(account.getAccount().name);
    }

    public static VideosClient getVideosClient(Activity activity, GoogleSignInAccount account)
    {
        return new VideosClient();
    }

    private Games()
    {
    }
}
