/*
 * Callback that receives purchasing events as an event name plus one to three string arguments.
 */
package com.obvovel.nordcurrentpurchasinglib;

public interface JavaMessageHandler {
    void OnMessage(String method, String arg);
    void OnMessage(String method, String arg1, String arg2);
    void OnMessage(String method, String arg1, String arg2, String arg3);
}
