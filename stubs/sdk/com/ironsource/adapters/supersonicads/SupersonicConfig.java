// Stand-in for IronSource's mediation SDK (an ad service): its settings, kept.
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig
{
    private static final SupersonicConfig s_config = new SupersonicConfig();

    private boolean m_clientSideCallbacks;

    public static SupersonicConfig getConfigObj()
    {
        return s_config;
    }

    public void setClientSideCallbacks(boolean clientSideCallbacks)
    {
        m_clientSideCallbacks = clientSideCallbacks;
    }
}
