/*
 * Turns a push data bundle into a posted system notification. It reads manifest meta-data, builds
 * a content intent for the configured activity, optionally downloads an attachment image, adds one
 * action per JSON button, then sets the text, icons, sound and delete intent before posting. Each
 * notification id is built from the current time, and every PendingIntent request code is derived
 * from it, except the delete intent's fixed code. Close and snooze buttons, and the delete intent,
 * go to NotificationCloseReceiver as broadcasts. Other buttons open a URL or the configured
 * activity.
 */
package com.obvovel.gcs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and posts a local notification from push data. The target activity, channel and icons
 * come from the app's manifest meta-data under com.obvovel.gcs keys.
 */
public class NotificationService {
    private static final String JSON_KEY_ACTION = "action";

    /**
     * These keys belong to each object inside the JSON array string stored under "btns", not to
     * the data bundle itself.
     */
    private static final String JSON_KEY_BUTTONS = "btns";
    private static final String JSON_KEY_BUTTON_TITLE = "title";
    private static final String JSON_KEY_BUTTON_ID = "id";
    private static final String JSON_KEY_SNOOZE_DELAY = "delay";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BODY = "body";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_MESSAGE = "message";
    private static final String DEFAULT_INTENT_OPEN_ACTION_NAME = "default";
    /**
     * These are matched as suffixes of the lowercased URL, so "a.JPG" passes but "a.png?x=1" does
     * not.
     */
    private static final String[] AVAILABLE_ATTACHMENT_EXTENSIONS = {"jpg", "png", "gif", "jpeg"};
    private static final int DEFAULT_INTENT_REQUEST_CODE = 1;
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_SNOOZE = "snooze";
    public static final String INTENT_NOTIFICATION = "notification";
    public static final String INTENT_NOTIFICATION_ID = "id";
    public static final String INTENT_NOTIFICATION_MESSAGE = "message";
    public static final String INTENT_BUNDLE = "bundle";

    /**
     * Runs synchronously on the caller's thread, including any image download. Every failure is
     * caught below, so the caller never sees an exception.
     */
    public static void onMessageReceived(Bundle data, Context aContext) {
        try {
            ApplicationInfo ai = aContext.getPackageManager().getApplicationInfo(aContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // The id is the ddHHmmss time as an int, for example 5140307 at 14:03:07 on the 5th.
            // Two messages within the same second get the same id, and the second replaces the
            // first.
            int notificationIdentifier = createIdentifier();
            // Request codes start at the id times 10, so a newer notification never takes over
            // the PendingIntents, and so the extras, of an older one that is still shown.
            int requestCode = notificationIdentifier * 10;
            Intent intent = new Intent();
            Bundle payload = new Bundle();
            payload.putInt(INTENT_NOTIFICATION_ID, notificationIdentifier);
            payload.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(INTENT_NOTIFICATION_MESSAGE));
            // A missing key yields an empty class name.
            String activity = metaData.getString("com.obvovel.gcs.notification_activity", "");
            intent.setClassName(aContext.getApplicationContext().getPackageName(), activity);
            intent.putExtra(INTENT_NOTIFICATION, payload);
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity on top
            // receives the intent through onNewIntent instead of a new instance being created.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (data.containsKey(JSON_KEY_ACTION)) {
                String action = data.getString(JSON_KEY_ACTION);
                intent.setAction(action);
            } else {
                intent.setAction(DEFAULT_INTENT_OPEN_ACTION_NAME);
            }
            String channelId = metaData.getString("com.obvovel.gcs.notification_channel_id", "");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(aContext.getApplicationContext(), channelId);
            // The URL must be present and end in an allowed extension. A failed download leaves
            // the notification without an image but still posts it.
            if (data.containsKey(JSON_KEY_URL) && checkAttachmentExtension(data.getString(JSON_KEY_URL))) {
                String url = data.getString(JSON_KEY_URL);
                Bitmap bitmapFromUrl = getBitmapFromUrl(url);
                if (bitmapFromUrl != null) {
                    builder.setLargeIcon(bitmapFromUrl);
                    builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapFromUrl));
                }
            }
            if (data.containsKey(JSON_KEY_BUTTONS)) {
                // The buttons value is parsed as a JSON array string. A malformed array, or a
                // button without a title, throws JSONException, and the whole notification is
                // skipped by the catch below.
                JSONArray buttonArray = new JSONArray(data.getString(JSON_KEY_BUTTONS));
                for (int i = 0; i < buttonArray.length(); ++i) {
                    JSONObject button = buttonArray.getJSONObject(i);
                    String title = button.getString(JSON_KEY_BUTTON_TITLE);
                    // Only an id equal to "snooze" counts. A button with no id falls into the
                    // close branch below.
                    boolean isSnoozing = button.has(JSON_KEY_BUTTON_ID) && button.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE);
                    Bundle buttonPayload = new Bundle();
                    buttonPayload.putInt(INTENT_NOTIFICATION_ID, notificationIdentifier);
                    buttonPayload.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(INTENT_NOTIFICATION_MESSAGE));
                    // All action buttons share one icon. Bundle.getInt returns 0 when the key is
                    // absent.
                    int iconId = metaData.getInt("com.obvovel.gcs.notification_action_icon");
                    PendingIntent pendingIntent;
                    if (button.has(JSON_KEY_BUTTON_ID) && !button.getString(JSON_KEY_BUTTON_ID).equals(ACTION_SNOOZE)) {
                        String actionOrUrl = button.getString(JSON_KEY_BUTTON_ID);
                        Intent buttonIntent;
                        // An id that is a valid URL opens it with ACTION_VIEW. Any other id
                        // becomes the action on an intent for the configured activity.
                        if (URLUtil.isValidUrl(actionOrUrl)) {
                            buttonIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionOrUrl));
                        } else {
                            buttonIntent = new Intent();
                            buttonIntent.setClassName(aContext.getApplicationContext().getPackageName(), activity);
                            buttonIntent.setAction(actionOrUrl);
                            buttonIntent.putExtra(INTENT_NOTIFICATION, buttonPayload);
                            buttonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        }
                        // Button request codes start at requestCode + 3 (1 + 0 + 2), so the third
                        // button (i = 2) gets requestCode + 5. Each button has its own
                        // PendingIntent and none match the content intent (+ 1).
                        pendingIntent = PendingIntent.getActivity(aContext.getApplicationContext(), requestCode + DEFAULT_INTENT_REQUEST_CODE + i + 2, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(iconId, title, pendingIntent);
                    } else {
                        // Close and snooze are both broadcasts to the same receiver, and they
                        // differ only by action and the extra snooze data.
                        Intent buttonIntent = new Intent(aContext.getApplicationContext(), NotificationCloseReceiver.class);
                        buttonIntent.setAction(isSnoozing ? ACTION_SNOOZE : ACTION_CLOSE);
                        buttonIntent.putExtra(INTENT_NOTIFICATION, buttonPayload);
                        buttonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        if (isSnoozing) {
                            // The delay defaults to 0 when the button has none. The original data
                            // bundle is attached so the snooze payload carries the full message.
                            long snoozeDelay = button.has(JSON_KEY_SNOOZE_DELAY) ? button.getLong(JSON_KEY_SNOOZE_DELAY) : 0;
                            buttonPayload.putLong("snooze", snoozeDelay);
                            buttonPayload.putBundle(INTENT_BUNDLE, data);
                        }
                        // Uses the same id-based request code scheme as the activity buttons, but
                        // FLAG_CANCEL_CURRENT replaces any matching earlier PendingIntent instead
                        // of updating it.
                        pendingIntent = PendingIntent.getBroadcast(aContext.getApplicationContext(), requestCode + DEFAULT_INTENT_REQUEST_CODE + i + 2, buttonIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        builder.addAction(iconId, title, pendingIntent);
                    }
                }
            }
            if (data.containsKey(JSON_KEY_TITLE)) {
                builder.setContentTitle(data.getString(JSON_KEY_TITLE));
            }
            String message = null;
            if (data.containsKey(JSON_KEY_BODY)) {
                message = data.getString(JSON_KEY_BODY);
                builder.setContentText(message);
                // The builder holds one style, so when a body exists this text style replaces the
                // big-picture style set for an image. The image then stays only as the large icon.
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
            // The small icon resource comes from meta-data. A missing key gives 0.
            builder.setSmallIcon(metaData.getInt("com.obvovel.gcs.notification_icon"));
            // Priority and defaults govern behaviour where notification channels are not used. On
            // channel-based Android versions, the channel's settings apply.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setDefaults(Notification.DEFAULT_ALL);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
            // Request code requestCode + 1 with FLAG_UPDATE_CURRENT: an existing PendingIntent
            // with that code, which only this id's notification has, gets this message's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(aContext.getApplicationContext(), requestCode + DEFAULT_INTENT_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            builder.setOngoing(false);
            // The delete intent sends the same id and message as the content intent, with the
            // close action, when the user dismisses the notification.
            Intent cancelIntent = new Intent(aContext.getApplicationContext(), NotificationCloseReceiver.class);
            Bundle cancelPayload = new Bundle();
            cancelPayload.putInt(INTENT_NOTIFICATION_ID, notificationIdentifier);
            cancelPayload.putString(INTENT_NOTIFICATION_MESSAGE, data.getString(INTENT_NOTIFICATION_MESSAGE));
            cancelIntent.setAction(ACTION_CLOSE);
            cancelIntent.putExtra(INTENT_NOTIFICATION, cancelPayload);
            cancelIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getBroadcast(aContext.getApplicationContext(), 2, cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setDeleteIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting with an id already shown replaces that notification.
            notificationManager.notify(notificationIdentifier, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the lowercased URL against each allowed suffix and returns on the first match.
     */
    private static boolean checkAttachmentExtension(String url) {
        for (String extension : AVAILABLE_ATTACHMENT_EXTENSIONS) {
            if (url.toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pattern has eight digits, so the largest value is 31235959. Times 10, that is 312359590,
     * which still fits in an int. parseInt drops a leading zero in the day.
     */
    private static int createIdentifier() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddHHmmss", Locale.US);
        Date currentDate = new Date();
        String dateString = dateFormat.format(currentDate);
        return Integer.parseInt(dateString);
    }

    /**
     * Returns null when the URL is malformed, the connection or read fails, or the stream cannot
     * be decoded as an image.
     */
    private static Bitmap getBitmapFromUrl(String path) {
        try {
            URL url = new URL(path);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setDoInput(true);
                connection.connect();
                // try-with-resources closes the stream before the finally block disconnects the
                // connection.
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
