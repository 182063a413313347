/*
 * Passes rewarded-video callbacks to native code for the handle given at construction. Most events
 * send only the ad unit's category string, and the provider argument is dropped. Provider
 * initialization sends the provider's int code instead. Impression events are ignored. After
 * Release zeroes the handle, each callback returns without a native call.
 */
package com.obvovel.adsystemnative;

import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.Video.IVideo;
import com.obvovel.adsystem.adunits.AdUnitId;

import java.util.Map;

public class Video implements IVideo {
    /**
     * These native signatures carry a category or reward data, but no provider, except the
     * initialization callback, which carries only the provider code.
     */
    private native void nativeOnVideoClose(long handle, String category);
    private native void nativeOnVideoLoad(long handle, String category);
    private native void nativeOnVideoLoadFailed(long handle, String previousCategory);
    private native void nativeOnVideoOpen(long handle, String category);
    private native void nativeOnVideoOpenFailed(long handle, String previousCategory);
    private native void nativeOnVideoProviderInitialized(long handle, int providerId);
    private native void nativeOnVideoReward(long handle, String name, int quantity, String category);

    private long nativeHandle;

    @Override
    public void OnVideoClose(EProviders aProvider, AdUnitId aAdUnitId)
    {
        // A zero handle means released, so the event is dropped. A provider with one shared video
        // passes a null AdUnitId, and native code then gets no category.
        if (nativeHandle == 0) return;

        nativeOnVideoClose(nativeHandle, aAdUnitId == null ? null : aAdUnitId.GetCategory());
    }

    @Override
    public void OnVideoLoad(EProviders aProvider,AdUnitId aAdUnitId) {
        if (nativeHandle == 0) return;

        nativeOnVideoLoad(nativeHandle, aAdUnitId == null ? null : aAdUnitId.GetCategory());
    }

    @Override
    public void OnVideoLoadFailed(EProviders aProvider,AdUnitId aAdUnitId) {
        if (nativeHandle == 0) return;

        nativeOnVideoLoadFailed(nativeHandle, aAdUnitId == null ? null : aAdUnitId.GetCategory());
    }

    @Override
    public void OnVideoOpen(EProviders aProvider,AdUnitId aAdUnitId) {
        if (nativeHandle == 0) return;

        nativeOnVideoOpen(nativeHandle, aAdUnitId == null ? null : aAdUnitId.GetCategory());
    }

    @Override
    public void OnVideoOpenFailed(EProviders aProvider,AdUnitId aAdUnitId) {
        if (nativeHandle == 0) return;

        nativeOnVideoOpenFailed(nativeHandle, aAdUnitId == null ? null : aAdUnitId.GetCategory());
    }

    /**
     * Deliberately empty: impressions and their parameters are not sent to native code.
     */
    @Override
    public void OnVideoImpressionSuccess(EProviders aProvider,AdUnitId aAdUnitId, Map<String, String> aParameters) {
    }

    @Override
    public void OnVideoReward(EProviders aProvider,String aName, int aQuantity, AdUnitId aAdUnitId, Map<String, String> aParameters) {
        if (nativeHandle == 0) return;

        // Unlike the other callbacks, this reads the category without a null check, so aAdUnitId
        // must be non-null here. The reward parameters map is not forwarded.
        nativeOnVideoReward(nativeHandle, aName, aQuantity, aAdUnitId.GetCategory());
    }

    @Override
    public void OnVideoProviderInitialized(EProviders aProvider) {
        if (nativeHandle == 0) return;

        // The provider crosses as its asInt() code.
        nativeOnVideoProviderInitialized(nativeHandle, aProvider.asInt());
    }

    void Release() { nativeHandle = 0; }

    Video(long aNativeHandle) {
        nativeHandle = aNativeHandle;
    }
}
