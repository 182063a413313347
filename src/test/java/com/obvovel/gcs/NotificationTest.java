/*
 * Feeds push message data straight to NotificationService.onMessageReceived and checks the posted
 * notifications through Robolectric's shadow NotificationManager. It checks the title, text,
 * downloaded picture, channel and one action per button. Each button's PendingIntent is inspected
 * through its saved intent or sent to run its effect: close removes the notification, snooze
 * reposts it after a delay, and other ids open UnityPlayerActivityExtension. Opening the activity
 * and tapping a notification also reach native code, read from the GCS log.
 */
package com.obvovel.gcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obvovel.Game;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest
{
    /**
     * Covers four kinds of button: one with no id, one with an id and a delay, one whose id is a
     * URL, and one with a plain id.
     */
    private static final String BUTTONS = "[{\"title\":\"Close\"},{\"title\":\"Later\",\"id\":\"snooze\",\"delay\":600},"
        + "{\"title\":\"Offer\",\"id\":\"https://example.com/offer\"},{\"title\":\"Claim\",\"id\":\"claim\"}]";

    private ActivityController<UnityPlayerActivityExtension> controller;
    private Context context;
    private NotificationManager notificationManager;

    @Before
    public void open() throws Exception
    {
        controller = Game.open();
        context = controller.get().getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> post(String buttons, String url)
    {
        final Bundle data = new Bundle();
        data.putString("title", "Daily bonus");
        data.putString("body", "Come back for your bonus");
        data.putString("message", "bonus-1");
        // The buttons go in as a JSON string under btns, and url names the picture to download.
        data.putString("btns", buttons);
        if (url != null) {
            data.putString("url", url);
        }
        NotificationService.onMessageReceived(data, context);
        return shadowOf(notificationManager).getAllNotifications();
    }

    private static Intent intentOf(Notification notification, int button)
    {
        // A negative button selects the notification's own content intent, which is the tap on its
        // body.
        return shadowOf(button < 0 ? notification.contentIntent : notification.actions[button].actionIntent).getSavedIntent();
    }

    private void press(Notification notification, int button) throws Exception
    {
        notification.actions[button].actionIntent.send();
        // Idling lets whatever the pending intent started run before the caller checks the result.
        Game.idle();
    }

    @Test
    public void activityOpensWithItsNotificationChannelAndTellsNativeCode()
    {
        // Opening the activity creates the notification channel, and a full pause, stop and
        // destroy logs exactly OnCreate then OnDestroy.
        assertNotNull(notificationManager.getNotificationChannel("gcs_notifications"));
        controller.pause().stop().destroy();
        assertEquals("Utils.OnCreate\nUtils.OnDestroy", Game.log("GCS"));
    }

    @Test
    public void messagePostsTitleBodyPictureAndButtons() throws Exception
    {
        // Port 0 picks a free loopback port, and the server stops in finally right after posting,
        // so the picture must be fetched within onMessageReceived, as the large-icon assertion
        // then shows.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        final byte[] picture = Files.readAllBytes(Paths.get("src/main/res/drawable/notification_icon.png"));
        server.createContext("/picture.png", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            exchange.getResponseBody().write(picture);
            exchange.close();
        });
        server.start();
        final List<Notification> posted;
        try {
            posted = post(BUTTONS, "http://127.0.0.1:" + server.getAddress().getPort() + "/picture.png");
        } finally {
            server.stop(0);
        }
        assertEquals(1, posted.size());
        final Notification notification = posted.get(0);
        assertEquals("Daily bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back for your bonus", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        assertEquals(context.getResources().getIdentifier("notification_icon", "drawable", "com.obvovel.gcs"),
            notification.getSmallIcon().getResId());
        assertEquals("gcs_notifications", notification.getChannelId());

        assertEquals("Close Later Offer Claim", notification.actions[0].title + " " + notification.actions[1].title
            + " " + notification.actions[2].title + " " + notification.actions[3].title);
        // A button without an id closes the notification, a delay becomes a "snooze" value in the
        // notification extras, a URL id becomes the intent data, and any other id becomes the
        // action of an intent for the activity.
        assertEquals("close", intentOf(notification, 0).getAction());
        assertEquals(600, intentOf(notification, 1).getBundleExtra("notification").getLong("snooze"));
        assertEquals("https://example.com/offer", intentOf(notification, 2).getDataString());
        assertEquals("claim", intentOf(notification, 3).getAction());
        assertEquals(UnityPlayerActivityExtension.class.getName(), intentOf(notification, 3).getComponent().getClassName());
    }

    @Test
    public void buttonWithoutTitlePostsNothing()
    {
        // A single button lacking a title stops the whole notification from being posted.
        assertEquals(0, post("[{\"id\":\"snooze\"}]", null).size());
    }

    @Test
    public void closeRemovesTheNotificationAndSnoozeBringsItBackAfterItsDelay() throws Exception
    {
        press(post(BUTTONS, null).get(0), 0);
        assertEquals(0, shadowOf(notificationManager).size());

        // Snooze removes the notification at once and posts it again after its 600-second delay.
        press(post(BUTTONS, null).get(0), 1);
        assertEquals(0, shadowOf(notificationManager).size());
        // At 599 seconds of looper time plus a real 200 ms wait, nothing is back; one more second
        // reaches the delay, and the loop then waits up to 100 x 50 ms of real time for the
        // repost.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(599));
        Thread.sleep(200);
        assertEquals(0, shadowOf(notificationManager).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 100 && shadowOf(notificationManager).size() == 0; i++) {
            Thread.sleep(50);
        }
        assertEquals("Daily bonus", shadowOf(notificationManager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void olderNotificationKeepsItsOwnMessageAndButtonsWhenANewerOneArrives() throws Exception
    {
        final Notification older = post(BUTTONS, null).get(0);
        // The newer message, sent a second later, has only a message and buttons, and both
        // notifications stay posted.
        Thread.sleep(1000);
        final Bundle data = new Bundle();
        data.putString("message", "bonus-2");
        data.putString("btns", BUTTONS);
        NotificationService.onMessageReceived(data, context);
        assertEquals(2, shadowOf(notificationManager).size());
        // The older notification's content and button intents still carry bonus-1, so the newer
        // message doesn't replace their extras, and closing the older one removes only it.
        assertEquals("bonus-1", intentOf(older, -1).getBundleExtra("notification").getString("message"));
        assertEquals("bonus-1", intentOf(older, 3).getBundleExtra("notification").getString("message"));
        press(older, 0);
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void tapReachesNativeCodeOnAColdStartAndInTheRunningActivity()
    {
        final Notification notification = post(BUTTONS, null).get(0);
        // Native code receives this id from the extras together with the action and the message.
        final int id = intentOf(notification, -1).getBundleExtra("notification").getInt("id");
        // A fresh activity launched with the content intent reports action default, and the
        // running activity reports claim for the button intent; a bare intent without notification
        // extras adds no line.
        Robolectric.buildActivity(UnityPlayerActivityExtension.class, intentOf(notification, -1)).setup();
        controller.newIntent(intentOf(notification, 3));
        controller.newIntent(new Intent("default"));
        assertTrue(Game.log("GCS").endsWith("Utils.OnNotification action=default id=" + id + " message=bonus-1\n"
            + "Utils.OnNotification action=claim id=" + id + " message=bonus-1"));
    }
}
