/*
 * Drives one run of the game's start under Robolectric, step by step. The launcher activity is
 * built first. The ad system is then started on it, fed the player ID, push token and consent, and
 * its Adjust, Obvovel and video services are called as the game's code would call them. Each step
 * first drains the main looper, so work posted in the previous step has run and printed before the
 * next heading. The later steps post a notification and deliver its tap to the running activity,
 * then set up purchasing with two store products and buy one, printing each message meant for C#.
 */
package com.obvovel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Privacy;
import com.obvovel.adsystem.modulesservices.IEventsService;
import com.obvovel.adsystem.modulesservices.IObvovelEventsService;
import com.obvovel.adsystem.modulesservices.IVideoService;
import com.obvovel.adsystemnative.Video;
import com.obvovel.gcs.NotificationService;
import com.obvovel.gcs.UnityPlayerActivityExtension;
import com.obvovel.nordcurrentpurchasinglib.JavaMessageHandler;
import com.obvovel.nordcurrentpurchasinglib.Purchasing;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, under Robolectric: Android opens the launcher activity, and this does the game's
 * part (its C# and native code) and prints what comes back, the logs of the stand-ins included.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    /** Native and C# code reach the package-private constructors through JNI. */
    @SuppressWarnings("unchecked")
    private static <T> T create(Class<T> type, Object... args) throws Exception
    {
        // Takes the first declared constructor, so each class passed here must declare exactly
        // one, and args must match its parameter types or newInstance throws
        // IllegalArgumentException.
        final Constructor<T> constructor = (Constructor<T>) type.getDeclaredConstructors()[0];
        // The constructors are package-private in other packages, so without this newInstance
        // throws IllegalAccessException.
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    private static void step(String name)
    {
        // Runs every task already posted to the main looper, so callbacks queued by the previous
        // step print under that step's heading.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("\n== " + name);
    }

    @Test
    public void start() throws Exception
    {
        // Sends android.util.Log output, including each provider's log lines, to standard output.
        ShadowLog.stream = System.out;
        step("Android opens the launcher activity");
        // setup() takes the activity through create, start and resume, as a launch does, before
        // the ad system exists.
        final ActivityController<UnityPlayerActivityExtension> controller =
            Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
        final UnityPlayerActivityExtension activity = controller.get();

        step("The game starts the ad system and sets player ID, push token and consent");
        final Map<Integer, Object> parameters = new HashMap<Integer, Object>();
        parameters.put(Parameters.EKey.ADJUST_APP_TOKEN, "example-app-token");
        parameters.put(Parameters.EKey.ADJUST_USE_SANDBOX_ENVIRONMENT, 1);
        final AdSystem adSystem = AdSystem.GetInstance();
        // Start runs after the activity is resumed, so the lifecycle callbacks it registers see
        // only later events such as pause or destroy.
        adSystem.Start(activity, parameters, 2);
        adSystem.SetPlayerId("player-42");
        adSystem.SetRemotePushNotificationsToken("push-token-42");
        adSystem.GetPrivacy().SetGDPRConsentStatus(Privacy.EGDPRConsentStatus.GRANTED);

        step("Adjust: event tokens, a named event and a purchase");
        // Providers are kept in EProviders order, so the first IEventsService is the Adjust one
        // whenever its factory built it.
        final IEventsService adjust = adSystem.GetServices(IEventsService.class).get(0);
        // Maps event names to Adjust tokens; a SendEvent name missing from this map is dropped
        // with a warning.
        adjust.UpdateEventKeys(Map.of("LevelUp", "lvl123", "Purchase", "buy456"));
        adjust.SendEvent("LevelUp", Map.of("level", "3"), null);
        // The revenue comes from the product JSON: 990000 micros is 0.99 EUR. The order ID comes
        // from the transaction JSON.
        adjust.SendEvent("Purchase", Map.of(
            "product", "{\"price_amount_micros\":990000,\"price_currency_code\":\"EUR\"}",
            "transaction", "{\"orderId\":\"GPA.1234\",\"productId\":\"coins_100\"}"), null);

        step("Obvovel counters");
        // The counter calls go through IEventsService because SendEvent(int, int) is declared
        // there, not on IObvovelEventsService.
        final IObvovelEventsService counters = adSystem.GetServices(IObvovelEventsService.class).get(0);
        ((IEventsService) counters).SendEvent(1, 3);
        ((IEventsService) counters).SendEvent(1, 2);
        System.out.println("Obvovel events: " + counters.GetEvents());

        step("Rewarded video through the native Video bridge");
        final IVideoService video = adSystem.GetServices(IVideoService.class).get(0);
        // The Video bridge is built through its package-private constructor with a single long
        // argument.
        video.VideoAddListener(create(Video.class, 42L));
        video.VideoLoad(null);
        // Loading finishes through posted callbacks, so the idle in step must come before
        // VideoAvailable is asked.
        step("The video loaded");
        System.out.println("Video available: " + video.VideoAvailable(null));
        video.VideoShow(null);

        step("Diagnostics");
        // The argument is the indent per nesting level of the printed JSON.
        System.out.println(adSystem.GetParameters().toString(2));

        step("A push notification with buttons, then a tap on it");
        final Bundle data = new Bundle();
        data.putString("title", "Daily bonus");
        data.putString("body", "Your bonus is waiting");
        data.putString("message", "bonus-1");
        data.putString("btns", "[{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":600},{\"title\":\"Claim\",\"id\":\"claim\"}]");
        NotificationService.onMessageReceived(data, activity);
        // The shadow of the notification manager records every posted notification; the first one
        // is the one just posted.
        final Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().get(0);
        System.out.println("Posted: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
            + notification.extras.getString(Notification.EXTRA_TEXT) + ", buttons "
            + notification.actions[0].title + ", " + notification.actions[1].title);
        // Delivers the notification's content intent to the already running activity, as a tap
        // does while the game is open.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());

        step("Purchasing: Init with two products, then Buy one (unpaid)");
        // Registers a product in the store the billing client reads, with its price text, price in
        // micros and currency.
        PlayStore.addProduct("coins_100", "100 coins", "€0.99", 990000, "EUR");
        PlayStore.addProduct("gems_10", "10 gems", "€1.99", 1990000, "EUR");
        final Purchasing purchasing = create(Purchasing.class);
        purchasing.Init(new String[] {"coins_100", "gems_10"}, new JavaMessageHandler()
        {
            public void OnMessage(String method, String arg) { System.out.println("C# gets " + method + " " + arg); }
            // The two- and three-argument callbacks join their arguments with spaces and print
            // through the one-argument form.
            public void OnMessage(String method, String arg1, String arg2) { OnMessage(method, arg1 + " " + arg2); }
            public void OnMessage(String method, String arg1, String arg2, String arg3) { OnMessage(method, arg1 + " " + arg2 + " " + arg3); }
        });
        purchasing.Buy(1);
        step("Done");
    }
}
