/*
 * Stand-in for the AppLovin SDK (ad network): the playback callbacks.
 */
package com.applovin.sdk;

public interface AppLovinAdVideoPlaybackListener
{
    void videoPlaybackBegan(AppLovinAd ad);
    void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched);
}
