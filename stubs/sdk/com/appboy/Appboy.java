// Stand-in for Appboy (a messaging service): sessions and the current user. Without its server a
// refresh of the in-app messages brings none.
package com.appboy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Appboy
{
    private static Appboy s_instance;

    private Activity m_sessionActivity;
    private String m_userId;

    public static synchronized Appboy getInstance(Context context)
    {
        if (s_instance == null)
            s_instance = new Appboy();
        return s_instance;
    }

    /** True when this opens a new session: none is open for this activity. */
    public boolean openSession(Activity activity)
    {
        boolean opened = (m_sessionActivity != activity);
        m_sessionActivity = activity;
        return opened;
    }

    public boolean closeSession(Activity activity)
    {
        boolean closed = (m_sessionActivity == activity);
        if (closed)
            m_sessionActivity = null;
        return closed;
    }

    public void changeUser(String userId)
    {
        m_userId = userId;
    }

    public void requestInAppMessageRefresh()
    {
        Log.i("Appboy", "In-app message refresh for user " + m_userId + ": no server, no messages");
    }
}
