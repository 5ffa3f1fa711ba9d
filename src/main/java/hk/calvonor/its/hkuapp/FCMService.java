/*
 * Turns incoming Firebase data messages into system notifications that open NotificationActivity.
 * onMessageReceived reads the title, body, channel, url and timestamp from the data map,
 * URL-decodes the text fields and passes them to sendNotification. sendNotification increments the
 * shared static requestCode, which serves both as the pending-intent request code and as the
 * notification id. On Android O and later it rebuilds the channel-name map from a JSON string
 * resource before creating the channel.
 */
package hk.calvonor.its.hkuapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private static final String LOGTAG = "FCMService";
    /**
     * Shared by all instances for the life of the process and incremented before each
     * notification, so every message gets a new id.
     */
    private static int requestCode;
    /**
     * Maps a channel id to its display name; rebuilt for each notification on O and later, and
     * left null on older versions.
     */
    private static HashMap<String, String> categoryMap;
    private FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * Any failure here is swallowed; onCreate assigns the field again once the service has been
     * created.
     */
    public FCMService() {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        } catch (Exception e) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages without a data payload, such as notification-only messages, produce nothing.
        if (data.size() == 0) {
            return;
        }
        Log.w(LOGTAG, "Message data payload: " + message.getData());

        String title = data.get("title");
        if (title != null) {
            try {
                // If decoding fails, the raw value is kept.
                title = URLDecoder.decode(title, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }

        String bodyContent = data.get("body");
        if (bodyContent != null) {
            try {
                bodyContent = URLDecoder.decode(bodyContent, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
        }

        String channelId = data.get("channelId");
        String url = data.get("url");
        // The sender's "when" value overrides the local time; a missing or non-numeric value makes
        // parseLong throw, so the current time is kept.
        long currentTime = System.currentTimeMillis();
        try {
            currentTime = Long.parseLong(data.get("when"));
        } catch (Exception e) {}
        sendNotification(title, channelId, bodyContent, url, currentTime);

        message.getNotification();
    }

    private void sendNotification(String title, String channelId, String bodyContent, String url, long currentTime) {
        requestCode++;
        Intent intent = new Intent(this, NotificationActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("date", currentTime);
        if (url != null && !url.equals("")) {
            intent.putExtra("url", url);
        }
        if (bodyContent != null && !bodyContent.equals("")) {
            intent.putExtra("body", bodyContent);
        }
        // a distinct action per message keeps pending intents from being merged
        intent.setAction(currentTime + "");

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once; the fresh request code and the
        // per-message action keep it apart from the intents of other notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.hku_logo_white)
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle(title)
                        .setContentText(bodyContent)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bodyContent))
                        .setTicker(title)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setWhen(currentTime)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; creating a channel whose id already
        // exists updates its name instead of adding a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initialiseCategories();
            System.out.println("Category: " + categoryMap.getOrDefault(channelId, getString(R.string.default_notification_channel_name)));
            // Ids missing from the map fall back to the default channel name string.
            NotificationChannel channel = new NotificationChannel(channelId, categoryMap.getOrDefault(channelId, getString(R.string.default_notification_channel_name)),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }
        // Because requestCode is used as the id, each message appears as its own notification and
        // does not replace an earlier one.
        notificationManager.notify(requestCode, notificationBuilder.build());
    }

    private void initialiseCategories() {
        // A new map is built on every call, so the resource is parsed once per notification; if a
        // JSON error occurs, the map keeps only the entries added before it.
        categoryMap = new HashMap<String, String>();
        String channelJSON = getString(R.string.notification_channels);
        JSONArray channels;
        try {
            channels = new JSONArray(channelJSON);
            for (int i=0; i<channels.length(); i++) {
                // Elements are expected to look like {"id":"a","name":"A"}; a missing id or name
                // makes getString throw JSONException, which ends the loop.
                JSONObject channel = (JSONObject) channels.get(i);
                categoryMap.put(channel.getString("id"), channel.getString("name"));
            }
        } catch (JSONException e) {
            // Parse errors are logged to Analytics as an appError event when an instance exists,
            // then printed.
            Bundle errorBundle = new Bundle();
            errorBundle.putString("action", "error");
            errorBundle.putString("desc", e.getMessage());
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("appError", errorBundle);
            }
            e.printStackTrace();
        }
    }

}
