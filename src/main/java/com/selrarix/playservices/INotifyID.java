/*
 * Callback that receives an account id from a named service.
 */
package com.selrarix.playservices;

public interface INotifyID {
    void onNotifyID(String service, String id);
}
