/*
 * Declares the rewarded video callbacks a video service raises. Each names the provider and ad
 * unit it concerns, and impressions and rewards also carry a map of extra string parameters.
 */
package com.obvovel.adsystem;

import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

public class Video
{
    /**
     * Rewarded video callbacks, registered through IVideoService.VideoAddListener.
     */
    public interface IVideo
    {
        void OnVideoClose(EProviders aProvider, AdUnitId aAdUnitId);
        void OnVideoLoad(EProviders aProvider, AdUnitId aAdUnitId);
        void OnVideoLoadFailed(EProviders aProvider, AdUnitId aAdUnitId);
        void OnVideoOpen(EProviders aProvider, AdUnitId aAdUnitId);
        void OnVideoOpenFailed(EProviders aProvider, AdUnitId aAdUnitId);
        void OnVideoImpressionSuccess(EProviders aProvider, AdUnitId aAdUnitId, Map<String, String> aParameters);
        /**
         * The reward comes as a name and an integer quantity.
         */
        void OnVideoReward(EProviders aProvider, String aName, int aQuantity, AdUnitId aAdUnitId, Map<String, String> aParameters);
        void OnVideoProviderInitialized(EProviders aProvider);
    }
}
