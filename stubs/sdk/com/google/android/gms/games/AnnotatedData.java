// Stand-in for Play Games (a game's server): data with its origin.
package com.google.android.gms.games;

public class AnnotatedData<T>
{
    private final T m_data;

    AnnotatedData(T data)
    {
        m_data = data;
    }

    public T get()
    {
        return m_data;
    }
}
