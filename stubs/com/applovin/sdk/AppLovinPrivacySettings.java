/*
 * Stand-in for the AppLovin SDK (ad network): the user's consent, kept and logged under the tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinPrivacySettings
{
    private static volatile boolean hasUserConsent = false;

    public static void setHasUserConsent(boolean consent, Context context)
    {
        hasUserConsent = consent;
        Log.d("AppLovin", "setHasUserConsent " + consent);
    }

    public static boolean hasUserConsent(Context context)
    {
        return hasUserConsent;
    }
}
