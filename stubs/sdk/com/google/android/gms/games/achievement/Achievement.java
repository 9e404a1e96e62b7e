// Stand-in for Play Games (a game's server): one of the game's achievements.
package com.google.android.gms.games.achievement;

public interface Achievement
{
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();
    int getType();
    int getState();
    String getName();
    int getCurrentSteps();
    int getTotalSteps();
}
