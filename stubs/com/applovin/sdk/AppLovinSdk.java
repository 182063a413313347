/*
 * Stand-in for the AppLovin SDK (ad network): one SDK for the application, started by initializeSdk, which reports it
 * initialized on the main thread. The SDK key is the manifest's "applovin.sdk.key" meta-data.
 * Calls are logged under the tag "AppLovin".
 */
package com.applovin.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk
{
    /**
     * A fixed string here, while the real AppLovinSdk.VERSION is the SDK's version.
     */
    public static final String VERSION = "stand-in";

    public interface SdkInitializationListener
    {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private final Context context;
    private volatile boolean enabled = false;
    private volatile String userIdentifier;

    private AppLovinSdk(Context context)
    {
        this.context = context;
    }

    public static synchronized AppLovinSdk getInstance(Context context)
    {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AppLovinSdk(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only marks the instance enabled on the main thread and reports an empty configuration, while
     * the real SDK starts its services first.
     */
    public static void initializeSdk(Context context, final SdkInitializationListener listener)
    {
        final AppLovinSdk sdk = getInstance(context);
        Log.d("AppLovin", "initializeSdk");
        new Handler(Looper.getMainLooper()).post(() -> {
            sdk.enabled = true;
            listener.onSdkInitialized(new AppLovinSdkConfiguration());
        });
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setUserIdentifier(String userIdentifier)
    {
        this.userIdentifier = userIdentifier;
        Log.d("AppLovin", "setUserIdentifier " + userIdentifier);
    }

    public String getSdkKey()
    {
        try {
            final Bundle metaData = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString("applovin.sdk.key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
