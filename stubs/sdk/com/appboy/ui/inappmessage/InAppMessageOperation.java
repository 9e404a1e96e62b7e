// Stand-in for Appboy (a messaging service): what to do with an in-app message before showing it.
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation
{
    DISPLAY_NOW,
    DISPLAY_LATER,
    DISCARD
}
