// Stand-in for Appboy (a messaging service): the in-app message manager's custom listener.
package com.appboy.ui.inappmessage.listeners;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;

public interface IInAppMessageManagerListener
{
    boolean onInAppMessageReceived(IInAppMessage inAppMessage);
    InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage);
    void onInAppMessageDismissed(IInAppMessage inAppMessage);
    boolean onInAppMessageClicked(IInAppMessage inAppMessage, InAppMessageCloser inAppMessageCloser);
    boolean onInAppMessageButtonClicked(MessageButton button, InAppMessageCloser inAppMessageCloser);
}
