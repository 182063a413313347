/*
 * Stand-in for the Adjust SDK (ad attribution service). It keeps what it is given and logs each
 * call under the tag "Adjust"; it sends nothing. getAdid stays null, as before any attribution.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Adjust
{
    private static final String TAG = "Adjust";
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<String, String>();
    private static AdjustConfig config;
    private static String pushToken;
    private static boolean enabled = false;

    public static synchronized void onCreate(AdjustConfig adjustConfig)
    {
        config = adjustConfig;
        enabled = true;
        Log.d(TAG, "onCreate appToken=" + config.appToken + " environment=" + config.environment
            + " logLevel=" + config.logLevel + " sessionCallbackParameters=" + sessionCallbackParameters);
    }

    public static void onResume()
    {
        Log.d(TAG, "onResume");
    }

    public static void onPause()
    {
        Log.d(TAG, "onPause");
    }

    public static synchronized void addSessionCallbackParameter(String key, String value)
    {
        sessionCallbackParameters.put(key, value);
        Log.d(TAG, "addSessionCallbackParameter " + key + "=" + value);
    }

    public static synchronized void removeSessionCallbackParameter(String key)
    {
        sessionCallbackParameters.remove(key);
        Log.d(TAG, "removeSessionCallbackParameter " + key);
    }

    public static synchronized void setPushToken(String token, Context context)
    {
        pushToken = token;
        Log.d(TAG, "setPushToken " + pushToken);
    }

    /**
     * Only logs the event here, while the real Adjust.trackEvent queues it and sends it to
     * Adjust's servers.
     */
    public static void trackEvent(AdjustEvent event)
    {
        Log.d(TAG, "trackEvent token=" + event.eventToken + " revenue=" + event.revenue + " currency=" + event.currency
            + " orderId=" + event.orderId + " callbackParameters=" + event.callbackParameters
            + " partnerParameters=" + event.partnerParameters);
    }

    public static String getAdid()
    {
        return null;
    }

    /**
     * Returns a fixed string here, while the real Adjust.getSdkVersion returns the SDK's version.
     */
    public static String getSdkVersion()
    {
        return "stand-in";
    }

    public static synchronized boolean isEnabled()
    {
        return enabled;
    }
}
