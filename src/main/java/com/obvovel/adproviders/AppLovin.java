/*
 * Exposes an AppLovin incentivized interstitial as a rewarded video service and relays its SDK
 * callbacks to registered Video.IVideo listeners through iVideoListeners. Load, display, hide and
 * verified-reward callbacks each become the matching OnVideo notification tagged APPLOVIN. The
 * constructor registers for privacy changes, pushes GDPR consent to the SDK before and after
 * initialization, starts the SDK and creates the single video object; completion of initialization
 * sets initialized and notifies listeners. Ad unit IDs passed to the service methods are ignored,
 * since one video object serves all of them.
 */
package com.obvovel.adproviders;

import android.util.Log;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Delegates;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.Video;
import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class AppLovin extends Provider implements
    IVideoService,
    Privacy.IPrivacyListener
{
    /**
     * Preload results: success becomes OnVideoLoad, while failure is logged with its error code
     * and becomes OnVideoLoadFailed.
     */
    private final AppLovinAdLoadListener videoLoadListener = new AppLovinAdLoadListener()
    {
        @Override
        public void adReceived(final AppLovinAd appLovinAd) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(Video.IVideo d)
                {
                    d.OnVideoLoad(Parameters.EProviders.APPLOVIN, null);
                }
            });
        }

        @Override
        public void failedToReceiveAd(final int errorCode) {
            Log.e("AdSystem: Video", "Failed to receive AppLovin video, errorCode: " + errorCode);
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(Video.IVideo d)
                {
                    d.OnVideoLoadFailed(Parameters.EProviders.APPLOVIN, null);
                }
            });
        }
    };

    /**
     * Reward validation outcomes; only a verified reward reaches listeners, and the over-quota,
     * rejected, failed and declined cases are only logged.
     */
    private final AppLovinAdRewardListener videoRewardListener = new AppLovinAdRewardListener()
    {
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, final Map response) {
            final String currency = (String) response.get("currency");
            final String amountString = (String) response.get("amount");
            int amount = 0;
            try {
                // Parsed as a double, then truncated, e.g. "2.7" gives 2; a non-numeric string
                // leaves 0, and listeners are still notified with that zero.
                amount = (int) Double.parseDouble(amountString);
            } catch (NumberFormatException ignored) {
                Log.e("AdSystem: Video", "Received invalid AppLovin video reward: " + amountString);
            }
            final String zoneId = appLovinAd.getZoneId();
            final int finalAmount = amount;
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(Video.IVideo d)
                {
                    // The ad's zone ID fills both parts of the AdUnitId.
                    d.OnVideoReward(Parameters.EProviders.APPLOVIN, currency, finalAmount, new AdUnitId(zoneId, zoneId), null);
                }
            });
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, final Map response) {
            Log.w("AdSystem: Video", "AppLovin reward validation request exceeded quota with response: " + response);
        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, final Map response) {
            Log.e("AdSystem: Video", "AppLovin reward validation request was rejected with response: " + response);
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, final int responseCode) {
            Log.e("AdSystem: Video", "AppLovin reward validation request failed with error code: " + responseCode);
        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {
            Log.w("AdSystem: Video", "User declined to view AppLovin video");
        }
    };

    /**
     * The playback and click listeners do nothing; they exist because show takes all four listener
     * types.
     */
    final AppLovinAdVideoPlaybackListener videoPlaybackListener = new AppLovinAdVideoPlaybackListener()
    {

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {

        }

        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {

        }
    };

    /**
     * Display and hide map to OnVideoOpen and OnVideoClose for every registered listener.
     */
    final AppLovinAdDisplayListener videoDisplayListener = new AppLovinAdDisplayListener()
    {
        @Override
        public void adDisplayed(AppLovinAd ad) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(Video.IVideo d)
                {
                    d.OnVideoOpen(Parameters.EProviders.APPLOVIN, null);
                }
            });
        }

        @Override
        public void adHidden(AppLovinAd ad) {
            iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
            {
                @Override
                public void perform(Video.IVideo d)
                {
                    d.OnVideoClose(Parameters.EProviders.APPLOVIN, null);
                }
            });
        }
    };

    final AppLovinAdClickListener videoClickListener = new AppLovinAdClickListener()
    {
        @Override
        public void adClicked(AppLovinAd ad) {

        }
    };

    private final Delegates<Video.IVideo> iVideoListeners = new Delegates<>();
    private final AppLovinIncentivizedInterstitial video;
    /**
     * Set only from the SDK initialization callback and reported by IsInitializedForVideos.
     */
    private boolean initialized = false;

    @Override
    public void VideoLoad(final AdUnitId adUnitId)
    {
        // Skips preload while an ad is already ready, so a ready ad is not preloaded again.
        if (!VideoAvailable(adUnitId)) {
            video.preload(videoLoadListener);
        }
    }

    @Override
    public boolean VideoShow(final AdUnitId adUnitId)
    {
        // Shows without checking readiness and always returns true; the outcome arrives through
        // the display and reward listeners.
        video.show(GetAdSystem().GetActivity(), videoRewardListener, videoPlaybackListener, videoDisplayListener, videoClickListener);
        return true;
    }

    @Override
    public boolean VideoAvailable(AdUnitId adUnitId)
    {
        return video.isAdReadyToDisplay();
    }

    @Override
    public void VideoAddListener(final Video.IVideo listener)
    {
        iVideoListeners.Add(listener);
    }

    @Override
    public void VideoRemoveListener(final Video.IVideo listener)
    {
        iVideoListeners.Remove(listener);
    }

    @Override
    public void VideoOnPlayerIdChanged(final String playerId)
    {
        // Passes the new player ID to the SDK as its user identifier.
        AppLovinSdk.getInstance(GetAdSystem().GetActivity()).setUserIdentifier(playerId);
    }

    @Override
    public String GetServiceName()
    {
        return super.GetName();
    }

    /**
     * No unit list is kept, and reward amount and currency come only from the reward callback, so
     * these return 0 and null regardless of unit.
     */
    @Override
    public void SetVideoUnitIds(List<AdUnitId> videoUnitIds) {}

    @Override
    public float GetRewardAmount(AdUnitId adUnitId)
    {
        return 0f;
    }

    @Override
    public String GetRewardCurrency(AdUnitId adUnitId)
    {
        return null;
    }

    @Override
    public boolean IsInitializedForVideos()
    {
        return initialized;
    }

    @Override
    protected void OnDeviceIdGenerated(final String deviceId)
    {
    }

    /**
     * SetGDPRConsentStatus runs before initializeSdk and again in its callback, so the SDK gets
     * consent both before and after it starts. The video object is created right after
     * initializeSdk is called, without waiting for that callback.
     */
    private AppLovin(final Map<Integer, Object> parameters)
    {
        super(Parameters.EProviders.APPLOVIN.GetName());

        this.parameters = parameters;
        AdSystem.GetInstance().GetPrivacy().AddListener(this);

        SetGDPRConsentStatus();

        AppLovinSdk.initializeSdk(GetAdSystem().GetActivity(), new AppLovinSdk.SdkInitializationListener()
        {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                initialized = true;
                SetGDPRConsentStatus();
                iVideoListeners.ForEach(new Delegates.Action<Video.IVideo>()
                {
                    @Override
                    public void perform(Video.IVideo d)
                    {
                        d.OnVideoProviderInitialized(Parameters.EProviders.APPLOVIN);
                    }
                });
            }
        });

        video = AppLovinIncentivizedInterstitial.create(GetAdSystem().GetActivity());
    }

    public static class Factory implements Provider.Factory
    {
        public Provider Build(final Map<Integer, Object> parameters, int availableAgeGroupId)
        {
            // Always builds a provider; no parameter is required here.
            return new AppLovin(parameters);
        }
    }

    @Override
    protected JSONObject GetParameters(JSONObject params)
    {
        params = Utils.JSONEmptyIfNull(params);

        final AppLovinSdk sdk = AppLovinSdk.getInstance(GetAdSystem().GetActivity());
        Utils.JSONPut(params, "SDK key", sdk.getSdkKey());
        Utils.JSONPut(params, "Version", AppLovinSdk.VERSION);

        // Status comes from sdk.isEnabled, not from the initialized field.
        Utils.JSONPut(params, "Status", sdk.isEnabled() ? "initialized" : "not-initialized");

        WriteGDPRConsentStatusToJson(params);
        WriteConnectedModulesToJson(params);
        return params;
    }

    @Override
    public void OnGDPRConsentStatusUpdated(final Privacy.EGDPRConsentStatus status)
    {
        SetGDPRConsentStatus();
    }

    /**
     * Only GRANTED counts as consent; every other status sends false.
     */
    private void SetGDPRConsentStatus()
    {
        AppLovinPrivacySettings.setHasUserConsent(
                GetAdSystem().GetPrivacy().GetGDPRConsentStatus() == Privacy.EGDPRConsentStatus.GRANTED,
                GetAdSystem().GetActivity()
        );
    }

    private void WriteGDPRConsentStatusToJson(JSONObject params)
    {
        // Reads the value back from the SDK rather than from Privacy, so it shows what was last
        // sent.
        Utils.JSONPut(params, "GDPR consent status", AppLovinPrivacySettings.hasUserConsent(GetAdSystem().GetActivity()) ? "YES" : "NO");
    }
}
