/*
 * Stand-in for the AppLovin SDK (ad network): a rewarded ad. preload fills it with one ad from the
 * stand-in's inventory below, or fails with NO_FILL when that is empty; show plays the loaded ad:
 * displayed, played, reward verified with the reward the ad carries, hidden. Callbacks arrive on
 * the main thread; calls are logged under the tag "AppLovin".
 */
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.HashMap;
import java.util.Map;

public class AppLovinIncentivizedInterstitial
{
    public static final int NO_FILL = 204;

    /** The inventory: the zone of the next ad (null for none) and its reward. A test may set them. */
    public static volatile String zoneId = "rewarded";
    public static volatile String rewardCurrency = "coins";
    public static volatile String rewardAmount = "1";

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private volatile LoadedAd ad;

    private static class LoadedAd implements AppLovinAd
    {
        final String zoneId;
        final Map<String, String> reward = new HashMap<String, String>();

        LoadedAd(String zoneId, String currency, String amount)
        {
            this.zoneId = zoneId;
            reward.put("currency", currency);
            reward.put("amount", amount);
        }

        @Override
        public String getZoneId()
        {
            return zoneId;
        }
    }

    public static AppLovinIncentivizedInterstitial create(Context context)
    {
        return new AppLovinIncentivizedInterstitial();
    }

    /**
     * Takes its ad from the static inventory fields, while the real SDK loads one over the
     * network.
     */
    public void preload(final AppLovinAdLoadListener listener)
    {
        final String zone = zoneId;
        final LoadedAd loaded = zone == null ? null : new LoadedAd(zone, rewardCurrency, rewardAmount);
        Log.d("AppLovin", "preload zone=" + zone);
        mainThread.post(() -> {
            if (loaded == null) {
                listener.failedToReceiveAd(NO_FILL);
                return;
            }
            ad = loaded;
            listener.adReceived(loaded);
        });
    }

    public boolean isAdReadyToDisplay()
    {
        return ad != null;
    }

    /**
     * Plays no video, unlike the real SDK's full-screen ad; on the main thread it fires displayed,
     * playback began, playback ended fully watched at 100 percent, reward verified and hidden in
     * one go, and it never calls the click listener.
     */
    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener)
    {
        final LoadedAd shown = ad;
        ad = null;
        Log.d("AppLovin", "show " + (shown == null ? "nothing loaded" : "zone=" + shown.zoneId + " reward=" + shown.reward));
        if (shown == null) {
            return;
        }
        mainThread.post(() -> {
            displayListener.adDisplayed(shown);
            playbackListener.videoPlaybackBegan(shown);
            playbackListener.videoPlaybackEnded(shown, 100, true);
            rewardListener.userRewardVerified(shown, shown.reward);
            displayListener.adHidden(shown);
        });
    }
}
