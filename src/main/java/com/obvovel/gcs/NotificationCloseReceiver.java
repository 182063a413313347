/*
 * Handles broadcasts from buttons on the notifications that NotificationService posts. It reads
 * the notification bundle from the intent, cancels the notification by its ID, and for a snooze
 * schedules the original data to be posted again.
 */
package com.obvovel.gcs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gets the close and snooze buttons and the dismissal of NotificationService's notifications.
 * "close" removes the notification; "snooze" removes it and posts the original data again after
 * the payload's "snooze" delay in seconds, from a worker thread, as the picture is downloaded
 * there.
 */
public class NotificationCloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every intent sent here is expected to carry the notification bundle, which holds the ID
        // and the snooze delay.
        final Bundle payload = intent.getBundleExtra(NotificationService.INTENT_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling comes first for both actions, so a snoozed notification disappears at once.
        notificationManager.cancel(payload.getInt(NotificationService.INTENT_NOTIFICATION_ID));
        if (NotificationService.ACTION_SNOOZE.equals(intent.getAction())) {
            final Bundle data = payload.getBundle(NotificationService.INTENT_BUNDLE);
            // The application context is kept because the receiver's context is only valid during
            // onReceive, and the repost runs later.
            final Context appContext = context.getApplicationContext();
            // The delay is read in seconds and given in milliseconds, so a "snooze" of 600 waits
            // 600000 ms. A missing value reads 0 and reposts at once.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> new Thread(() -> NotificationService.onMessageReceived(data, appContext)).start(),
                    payload.getLong("snooze") * 1000);
        }
    }
}
