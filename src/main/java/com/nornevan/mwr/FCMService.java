/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived reads the data map, fills in defaults and passes the result to
 * showNotification. showNotification builds a tap intent to LauncherActivity, posts the
 * notification under an ID fixed per type, and then posts a group summary under ID 0. onNewToken
 * writes refreshed tokens to the file that Application and LauncherActivity read.
 */
package com.nornevan.mwr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMService extends FirebaseMessagingService {

    /**
     * The same channel ID as Application, so posts here use the channel that Application
     * configures.
     */
    private static final String CHANNEL_ID  = Application.CHANNEL_ID;
    private static final String PREFS_NAME  = "NornevanPush";
    /**
     * Every child notification and the summary share this key, so the system bundles them under
     * the summary.
     */
    private static final String GROUP_KEY   = "com.nornevan.NOTIF_GROUP";
    /**
     * No value from idForType (1 or 10–19) is 0, so the summary never replaces a typed
     * notification.
     */
    private static final int    SUMMARY_ID  = 0;

    // Konstanta notification type dari field type di FCM payload.
    private static final String TYPE_PAYMENT_FAILED     = "payment_failed";
    /**
     * Each value must match the type string the sender puts in the data payload, or idForType
     * falls back to 1.
     */
    private static final String TYPE_CUSTOMER_ISOLIR    = "customer_isolir";
    private static final String TYPE_PAYMENT            = "payment";
    private static final String TYPE_INVOICE_OVERDUE    = "invoice_overdue";
    private static final String TYPE_TICKET             = "ticket";
    private static final String TYPE_SUBSCRIPTION_EXPIRED = "subscription_expired";
    private static final String TYPE_NAS_OFFLINE        = "nas_offline";
    private static final String TYPE_NAS_ONLINE         = "nas_online";
    private static final String TYPE_VOUCHER_ACTIVE     = "voucher_active";
    private static final String TYPE_VOUCHER_EXPIRED    = "voucher_expired";

    /**
     * Fixed ID per tipe notifikasi.
     * Notifikasi baru dengan type sama akan REPLACE yang lama, bukan pile-up.
     */
    private static int idForType(String type) {
        // For example, "ticket" maps to 13, so a second ticket push replaces the first. Null and
        // unrecognised types all share ID 1 and replace one another.
        if (type == null) return 1;
        switch (type) {
            case TYPE_PAYMENT_FAILED:       return 11;
            case TYPE_CUSTOMER_ISOLIR:      return 15;
            case TYPE_PAYMENT:              return 10;
            case TYPE_INVOICE_OVERDUE:      return 12;
            case TYPE_TICKET:               return 13;
            case TYPE_SUBSCRIPTION_EXPIRED: return 14;
            case TYPE_NAS_OFFLINE:          return 16;
            case TYPE_NAS_ONLINE:           return 17;
            case TYPE_VOUCHER_ACTIVE:       return 18;
            case TYPE_VOUCHER_EXPIRED:      return 19;
            default:                        return 1;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data fields:
        //   title        : judul notifikasi
        //   body         : isi notifikasi
        //   url          : deep link target (path)
        //   type         : notification type
        //   badge_count  : jumlah unread (untuk setNumber)
        Map<String, String> data = message.getData();
        String title      = data.get("title");
        String body       = data.get("body");
        String url        = data.get("url");
        String type       = data.get("type");
        String badgeStr   = data.get("badge_count");
        // Defaults to 1. A non-numeric value such as "abc" keeps 1, while "5" gives 5.
        int    badgeCount = 1;
        try {
            if (badgeStr != null) badgeCount = Integer.parseInt(badgeStr);
        } catch (NumberFormatException ignored) {}

        // Fallback: jika title tidak ada di data payload,
        // baca dari notification block standar.
        if (title == null && message.getNotification() != null) {
            RemoteMessage.Notification n = message.getNotification();
            title = n.getTitle();
            body  = n.getBody();
        }

        // Guarantees non-null text for the builder: a fixed title and an empty body.
        if (title == null) title = "Lintasnet";
        if (body  == null) body  = "";

        showNotification(title, body, url, type, badgeCount);
    }

    private void showNotification(String title, String body, String url, String type, int badgeCount) {
        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;

        // Created again on every message; creating a channel with an existing ID does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.launcherName),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        int notifId = idForType(type);

        // url berupa path; digabung dengan hostName build ini.
        Intent tapIntent = new Intent(this, LauncherActivity.class);
        tapIntent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK is needed because a service starts the activity; CLEAR_TASK replaces any task
        // the app already has open.
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        String hostname = getString(R.string.hostName);
        if (url != null && url.startsWith("/")) {
            tapIntent.setData(android.net.Uri.parse("https://" + hostname + url));
            tapIntent.putExtra("notif_url", url);
        } else {
            // Fallback: ke launchUrl kalau url kosong atau bukan path
            tapIntent.setData(android.net.Uri.parse(getString(R.string.launchUrl)));
        }

        // Using notifId as the request code keeps one PendingIntent per type. FLAG_UPDATE_CURRENT
        // replaces the extras of that type's earlier intent. FLAG_IMMUTABLE is required when
        // targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                notifId,
                tapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Decoded again on every message; the bitmap is only passed to the builder.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_large);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setLargeIcon(largeIcon)
                        .setColor(0xFF49B2BF)
                        .setColorized(false)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up
                        .setNumber(badgeCount)                         // badge count di ikon launcher
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setGroup(GROUP_KEY)
                        .setContentIntent(pendingIntent);

        // Posting under the type's fixed ID replaces the previous notification of that type
        // instead of stacking them.
        manager.notify(notifId, builder.build());

        // Summary notification untuk grup notifikasi di bar & ikon launcher.

        Intent summaryTapIntent = new Intent(this, LauncherActivity.class);
        summaryTapIntent.setAction(Intent.ACTION_VIEW);
        summaryTapIntent.setData(android.net.Uri.parse(getString(R.string.launchUrl)));
        summaryTapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // SUMMARY_ID as the request code keeps this PendingIntent apart from the typed ones, which
        // use 1 or 10–19.
        PendingIntent summaryPendingIntent = PendingIntent.getActivity(
                this,
                SUMMARY_ID,
                summaryTapIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The summary opens launchUrl rather than a deep link and carries the latest badge count.
        Notification summary = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setNumber(badgeCount)         // badge di ikon launcher
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(summaryPendingIntent)
                .build();

        // Posted after every child, so the summary is refreshed with each new badge count.
        manager.notify(SUMMARY_ID, summary);
    }

    @Override
    public void onNewToken(String token) {
        // Stores the new token in the shared file, so the next launch appends it to the launching
        // URL.
        Application.saveToken(this, token);
    }
}
