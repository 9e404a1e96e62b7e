// Stand-in for IronSource's mediation SDK (an ad service): where an ad was shown.
package com.ironsource.mediationsdk.model;

public class Placement
{
    private final String m_name;

    public Placement(String name)
    {
        m_name = name;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
