/*
 * Holds one compile-time flag for social gaming, set to true.
 */
package com.selrarix.gameframework;

class GameFrameworkSettings
{
    public static final boolean ENABLE_SOCIAL_GAMING = true;
}
