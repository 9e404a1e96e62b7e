// Stand-in for Play Games (a game's server): the loaded achievements, until released.
package com.google.android.gms.games.achievement;

import java.util.List;

public class AchievementBuffer
{
    private List<Achievement> m_achievements;

    public AchievementBuffer(List<Achievement> achievements)
    {
        m_achievements = achievements;
    }

    public int getCount()
    {
        return m_achievements.size();
    }

    public Achievement get(int position)
    {
        return m_achievements.get(position);
    }

    public void release()
    {
        m_achievements = null;
    }
}
