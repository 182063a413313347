/*
 * OnCreate makes sure the notification channel exists, tells native code the activity is up, and
 * then passes on the launch intent, so a tap that cold-started the app reaches native code.
 * OnNewIntent handles later taps, and OnDestroy reports the end. Each tap is reduced to its intent
 * action, notification ID and message.
 */
package com.obvovel.gcs;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * Joins the launcher activity to the game's native code: the activity's arrival and departure, and
 * each tap on a notification of NotificationService, on a cold start or into a running activity.
 */
public class Utils {

    private static native void nativeOnCreate();
    private static native void nativeOnDestroy();
    private static native void nativeOnNotification(String action, int id, String message);

    public static void OnCreate(Activity activity) {
        // Notification channels exist only from Android 8 (API 26), and NotificationChannel cannot
        // be used below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(activity);
        }
        // Native code is told of the activity before the launch intent is passed on, so it is
        // ready to receive the notification.
        nativeOnCreate();
        // On a cold start the tap arrives as the activity's launch intent, not through
        // onNewIntent.
        OnNewIntent(activity.getIntent());
    }

    public static void OnDestroy() {
        nativeOnDestroy();
    }

    /**
     * Hands the action, id and message of a notification intent to native code. An intent without
     * the "notification" bundle is ignored.
     */
    public static void OnNewIntent(Intent intent) {
        Bundle notification = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        if (notification == null) {
            return;
        }
        // A missing ID reads as 0 and a missing message as null.
        nativeOnNotification(intent.getAction(),
                notification.getInt(NotificationService.INTENT_NOTIFICATION_ID),
                notification.getString(NotificationService.INTENT_NOTIFICATION_MESSAGE));
    }

    /**
     * Android 8+ drops notifications sent to a channel that does not exist, so the one the
     * manifest names is made here when missing.
     */
    private static void createNotificationChannel(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String channelId = metaData.getString("com.obvovel.gcs.notification_channel_id", "");
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when missing. Its name is its ID, and high importance
            // lets its notifications make noise and peek on screen.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only a log line remains here, and no channel is made.
            Log.e("GCS", "Couldn't read the manifest's meta-data", e);
        }
    }
}
