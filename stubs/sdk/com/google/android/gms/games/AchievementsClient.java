// Stand-in for Play Games (a game's server). The game's achievements are read from the data file
// achievements.tsv (id, standard or incremental, total steps, name); each account's progress is
// kept on the device in the preferences file "play_games".
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AchievementsClient
{
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    private final SharedPreferences m_progress;
    private final String m_accountName;

    AchievementsClient(Context context, String accountName)
    {
        m_progress = context.getSharedPreferences("play_games", Context.MODE_PRIVATE);
        m_accountName = accountName;
    }

    /**
     * forceReload is ignored: each call rereads the data file and the progress kept for this
     * account.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload)
    {
        List<Achievement> achievements = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AchievementsClient.class.getResourceAsStream("/achievements.tsv"), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] field = line.split("\t");
                int type = field[1].equals("incremental") ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
                achievements.add(new Entry(field[0], type, Integer.parseInt(field[2]), field[3], getSteps(field[0])));
            }
        }
        catch (IOException e)
        {
            return Tasks.forException(e);
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }

    public Task<Intent> getAchievementsIntent()
    {
        return Tasks.forResult(new Intent(ACTION_VIEW_ACHIEVEMENTS).setPackage("com.google.android.gms"));
    }

    public void unlock(String id)
    {
        setSteps(id, 1);
    }

    /** Steps only grow; an incremental achievement unlocks once they reach its total. */
    public void setSteps(String id, int numSteps)
    {
        if (numSteps > getSteps(id))
            m_progress.edit().putInt(m_accountName + "/" + id, numSteps).commit();
    }

    private int getSteps(String id)
    {
        return m_progress.getInt(m_accountName + "/" + id, 0);
    }

    private static final class Entry implements Achievement
    {
        private final String m_id;
        private final int m_type;
        private final int m_totalSteps;
        private final String m_name;
        private final int m_steps;

        Entry(String id, int type, int totalSteps, String name, int steps)
        {
            m_id = id;
            m_type = type;
            m_totalSteps = totalSteps;
            m_name = name;
            m_steps = steps;
        }

        public String getAchievementId() { return m_id; }
        public int getType() { return m_type; }
        public String getName() { return m_name; }
        public int getTotalSteps() { return m_totalSteps; }
        public int getCurrentSteps() { return m_steps; }

        public int getState()
        {
            // Achievements are never hidden here, since each comes back unlocked or revealed,
            // while the library can also report STATE_HIDDEN.
            boolean unlocked = (m_type == TYPE_STANDARD) ? m_steps > 0 : m_steps >= m_totalSteps;
            return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
        }
    }
}
