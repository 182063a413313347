/*
 * Drives the AppLovin video service through IVideoService and checks what the Video bridge passes
 * on to native code, as read from the "GCS" log. It covers SDK start, load, show, reward,
 * failures, consent and player id. Game.idle runs the queued SDK callbacks, so changes such as
 * initialization appear only after it. The Friends and ObvovelInterstitial bridges are also called
 * directly to check how each callback's arguments are converted.
 */
package com.obvovel.adsystemnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.obvovel.Game;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Friends.EInviteStatus;
import com.obvovel.adsystem.ObvovelInterstitial.EButton;
import com.obvovel.adsystem.ObvovelInterstitial.EInterstitialError;
import com.obvovel.adsystem.ObvovelInterstitial.ERemoveReason;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AppLovin started by the ad system, with the game's native Video bridge (handle 7) registered as
 * its native code does; what reaches native code is read from the GCS stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLovinVideoTest
{
    private AdSystem adSystem;
    private IVideoService video;
    /**
     * The handle given here reappears as handle=7 in every forwarded call.
     */
    private final Video bridge = new Video(7);

    @Before
    public void start() throws Exception
    {
        // These are static and some tests change them, so they are reset before every Start to
        // keep tests independent.
        AppLovinIncentivizedInterstitial.zoneId = "rewarded";
        AppLovinIncentivizedInterstitial.rewardCurrency = "coins";
        AppLovinIncentivizedInterstitial.rewardAmount = "1";
        final Activity activity = Game.open().get();
        adSystem = AdSystem.GetInstance();
        // With an empty parameter map, AppLovin is the first IVideoService.
        adSystem.Start(activity, new HashMap<Integer, Object>(), 0);
        video = adSystem.GetServices(IVideoService.class).get(0);
        video.VideoAddListener(bridge);
    }

    /**
     * Loads and shows once, idling after each step so the SDK callbacks run, then returns the
     * whole GCS log for searching or for comparing lengths.
     */
    private String play()
    {
        video.VideoLoad(null);
        Game.idle();
        video.VideoShow(null);
        Game.idle();
        return Game.log("GCS");
    }

    @Test
    public void sdkStartTellsTheBridgeThatVideosCanBeRequested()
    {
        assertFalse(video.IsInitializedForVideos());
        // Initialization completes only when Game.idle runs the SDK callback, and the bridge is
        // then given the provider's int value.
        Game.idle();
        assertTrue(video.IsInitializedForVideos());
        assertTrue(Game.log("GCS").endsWith("Video.OnVideoProviderInitialized handle=7 provider=" + Parameters.EProviders.APPLOVIN.asInt()));
    }

    @Test
    public void loadedVideoIsAvailableAndShowOpensRewardsAndCloses()
    {
        Game.idle();
        video.VideoLoad(null);
        Game.idle();
        assertTrue(video.VideoAvailable(null));
        // A second load while a video is ready starts no further preload, since the AppLovin log
        // ends with a single preload of the zone.
        video.VideoLoad(null);
        assertTrue(Game.log("AppLovin").endsWith("initializeSdk\nsetHasUserConsent false\npreload zone=rewarded"));
        assertTrue(video.VideoShow(null));
        Game.idle();
        // Showing uses up the loaded video, so it is no longer available.
        assertFalse(video.VideoAvailable(null));
        // Callbacks carry the category given to Load and Show (null here), except the reward,
        // which carries the zone id as its category along with the currency and amount.
        assertTrue(Game.log("GCS").endsWith("Video.OnVideoLoad handle=7 category=null\n"
            + "Video.OnVideoOpen handle=7 category=null\n"
            + "Video.OnVideoReward handle=7 name=coins quantity=1 category=rewarded\n"
            + "Video.OnVideoClose handle=7 category=null"));
    }

    @Test
    public void rewardAmountIsTruncatedAndANonNumericAmountGivesZero()
    {
        AppLovinIncentivizedInterstitial.rewardAmount = "2.9";
        // The amount string loses its fraction, so "2.9" gives 2; text that isn't a number gives 0
        // and is logged.
        assertTrue(play().contains("name=coins quantity=2 category=rewarded"));
        AppLovinIncentivizedInterstitial.rewardAmount = "lots";
        assertTrue(play().contains("name=coins quantity=0 category=rewarded"));
        assertTrue(Game.log("AdSystem: Video").contains("Received invalid AppLovin video reward: lots"));
    }

    @Test
    public void loadFailureIsReportedAndARemovedListenerHearsNothing()
    {
        // With no zone id the load fails, is reported as OnVideoLoadFailed and leaves nothing
        // available.
        AppLovinIncentivizedInterstitial.zoneId = null;
        video.VideoLoad(null);
        Game.idle();
        assertTrue(Game.log("GCS").endsWith("Video.OnVideoLoadFailed handle=7 category=null"));
        assertFalse(video.VideoAvailable(null));

        // After the listener is removed, a full load and show add nothing to the GCS log.
        video.VideoRemoveListener(bridge);
        AppLovinIncentivizedInterstitial.zoneId = "rewarded";
        final int before = Game.log("GCS").length();
        assertEquals(before, play().length());
    }

    @Test
    public void consentFollowsPrivacyAndPlayerIdBecomesTheUserIdentifier() throws Exception
    {
        adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);
        // The diagnostics report consent as YES or NO after each change.
        assertEquals("YES", adSystem.GetParameters().getJSONObject("AppLovin").getString("GDPR consent status"));
        adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.DENIED);
        assertEquals("NO", adSystem.GetParameters().getJSONObject("AppLovin").getString("GDPR consent status"));
        adSystem.SetPlayerId("player-1");
        // Consent false is set before initializeSdk during Start, then comes one call per consent
        // change, and the player id is passed on as the user identifier.
        assertEquals("setHasUserConsent false\ninitializeSdk\nsetHasUserConsent true\nsetHasUserConsent false\n"
            + "setUserIdentifier player-1", Game.log("AppLovin"));
    }

    /**
     * Calls every bridge callback once with fixed arguments, so forwarding and releasing can both
     * be checked against the same list.
     */
    private static void callEach(Friends friends, ObvovelInterstitial interstitial, Video video, Bitmap bitmap)
    {
        video.OnVideoOpenFailed(Parameters.EProviders.APPLOVIN, null);
        friends.OnFriendsInviteFailed(1);
        friends.OnFriendsInviteResponseReceived(2, Map.of("bob", EInviteStatus.DECLINED));
        friends.OnFriendsProgressFailed(3);
        friends.OnFriendsProgressReceived(4, Map.of("bob", new byte[] {1, 2}));
        friends.OnFriendsChallengersFailed(5);
        friends.OnFriendsChallengersReceived(6, new String[] {"ann", "bob"});
        interstitial.OnObvovelInterstitialShow();
        interstitial.OnObvovelInterstitialClose(EButton.ACTION);
        interstitial.OnObvovelInterstitialButtonWithError(EButton.CLOSE, EInterstitialError.NOT_LOADED);
        interstitial.OnObvovelInterstitialReloaded();
        interstitial.OnObvovelInterstitialRemoved(ERemoveReason.SHOWN);
        interstitial.OnObvovelInterstitialImageBitmapReady(bitmap, 90, 1);
        interstitial.OnObvovelInterstitialImageBitmapReady(null, 0, 0);
        interstitial.OnObvovelInterstitialCustomShow();
        interstitial.OnObvovelInterstitialCustomClose(EButton.CLOSE);
        interstitial.OnObvovelInterstitialCustomButtonWithError(EButton.ACTION, EInterstitialError.NO_CONNECTION);
        interstitial.OnObvovelInterstitialCustomReloaded();
        interstitial.OnObvovelInterstitialCustomRemoved(ERemoveReason.INVALID);
    }

    @Test
    public void bridgesForwardEachCallbackWithConvertedArguments()
    {
        // A 1x1 ARGB_8888 bitmap erased to opaque white yields four 0xFF bytes, which the log
        // shows as -1 each.
        final Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        // The log length is taken first, so the compared tail begins with the newline that joins
        // the new entries.
        final int before = Game.log("GCS").length();
        callEach(new Friends(5), new ObvovelInterstitial(6), bridge, bitmap);
        // Enums reach native code as ints: DECLINED is 2, CLOSE 0 and ACTION 1, NO_CONNECTION 1
        // and NOT_LOADED 2, SHOWN 1 and INVALID 2. A null bitmap is forwarded as bytes=null.
        assertEquals("\nVideo.OnVideoOpenFailed handle=7 category=null\n"
            + "Friends.OnFriendsInviteFailed handle=5 err=1\n"
            + "Friends.OnFriendsInviteResponseReceived handle=5 reqId=2 statuses={bob=2}\n"
            + "Friends.OnFriendsProgressFailed handle=5 err=3\n"
            + "Friends.OnFriendsProgressReceived handle=5 reqId=4 progress={bob=[1, 2]}\n"
            + "Friends.OnFriendsChallengersFailed handle=5 err=5\n"
            + "Friends.OnFriendsChallengersReceived handle=5 reqId=6 challengers=[ann, bob]\n"
            + "ObvovelInterstitial.OnObvovelInterstitialShow handle=6\n"
            + "ObvovelInterstitial.OnObvovelInterstitialClose handle=6 button=1\n"
            + "ObvovelInterstitial.OnObvovelInterstitialButtonWithError handle=6 button=0 err=2\n"
            + "ObvovelInterstitial.OnObvovelInterstitialReloaded handle=6\n"
            + "ObvovelInterstitial.OnObvovelInterstitialRemoved handle=6 reason=1\n"
            + "ObvovelInterstitial.OnObvovelInterstitialImageBitmapReady handle=6 bytes=[-1, -1, -1, -1] rotation=90 mediaLoop=1\n"
            + "ObvovelInterstitial.OnObvovelInterstitialImageBitmapReady handle=6 bytes=null rotation=0 mediaLoop=0\n"
            + "ObvovelInterstitial.OnObvovelInterstitialCustomShow handle=6\n"
            + "ObvovelInterstitial.OnObvovelInterstitialCustomClose handle=6 button=0\n"
            + "ObvovelInterstitial.OnObvovelInterstitialCustomButtonWithError handle=6 button=1 err=1\n"
            + "ObvovelInterstitial.OnObvovelInterstitialCustomReloaded handle=6\n"
            + "ObvovelInterstitial.OnObvovelInterstitialCustomRemoved handle=6 reason=2",
            Game.log("GCS").substring(before));
    }

    @Test
    public void releasedBridgesForwardNothing()
    {
        final Friends friends = new Friends(5);
        final ObvovelInterstitial interstitial = new ObvovelInterstitial(6);
        // Released bridges, including the one registered as the video listener, forward nothing,
        // so neither the direct calls nor a full play change the log length.
        friends.Release();
        interstitial.Release();
        bridge.Release();
        final int before = Game.log("GCS").length();
        callEach(friends, interstitial, bridge, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertEquals(before, play().length());
    }
}
