/*
 * Declares what the game asks of a rewarded video provider: load, check and show per ad unit,
 * register callbacks, and read the reward per unit. AdSystem calls VideoOnPlayerIdChanged on every
 * video service whenever the player ID is set.
 */
package com.obvovel.adsystem.modulesservices;

import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.List;

/**
 * Rewarded video service interface.
 */
public interface IVideoService
{
    void VideoLoad(AdUnitId adUnitId);
    boolean VideoShow(AdUnitId adUnitId);
    boolean VideoAvailable(AdUnitId adUnitId);
    void VideoAddListener(Video.IVideo listener);
    void VideoRemoveListener(Video.IVideo listener);
    void VideoOnPlayerIdChanged(String playerId);
    String GetServiceName();
    void SetVideoUnitIds(List<AdUnitId> videoUnitIds);
    float GetRewardAmount(AdUnitId adUnitId);
    String GetRewardCurrency(AdUnitId adUnitId);
    boolean IsInitializedForVideos();
}
