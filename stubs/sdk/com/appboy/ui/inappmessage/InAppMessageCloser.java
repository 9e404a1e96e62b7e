// Stand-in for Appboy (a messaging service): closes a shown in-app message.
package com.appboy.ui.inappmessage;

public class InAppMessageCloser
{
}
