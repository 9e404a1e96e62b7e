package com.selrarix.base;

/**
 * Stores and reads the user's preferences by key. A typed getter throws ClassCastException when
 * the key was stored with another type.
 */
public interface IPreferences
{
    boolean isPreferenceSet(String key);

    void setPreference(String key, String value);
    void setPreference(String key, float value);
    void setPreference(String key, boolean value);

    String getPreference(String key, String defaultValue);
    float getPreference(String key, float defaultValue);
    boolean getPreference(String key, boolean defaultValue);
}
