// Stand-in for Play Games (a game's server): the current player, whose id comes from the account.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PlayersClient
{
    private final String m_accountName;

    PlayersClient(String accountName)
    {
        m_accountName = accountName;
    }

    public Task<String> getCurrentPlayerId()
    {
        return Tasks.forResult(UUID.nameUUIDFromBytes(m_accountName.getBytes(StandardCharsets.UTF_8)).toString());
    }
}
