// Stand-in for Appboy (a messaging service): an in-app message.
package com.appboy.models;

import java.util.Map;

public interface IInAppMessage
{
    String getMessage();
    Map<String, String> getExtras();
}
