/*
 * Feeds FCMService intents the way firebase-messaging would and checks the notifications it posts,
 * the token it keeps and what Application sets up at start. deliver confirms the manifest routes
 * the messaging event to FCMService, then calls handleIntent on a freshly created service; message
 * builds a RECEIVE intent from key and value pairs. Posted notifications are read back by id from
 * the shadow NotificationManager, and a notification's saved tap intent is run through
 * LauncherActivity to check the URL it would open.
 */
package com.nornevan.mwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;

/** Jobs 3, 4 and 5: push messages, the FCM token and the notification channel. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    /** What the firebase-messaging library hands the service the manifest names for its event. */
    private void deliver(Intent intent) {
        ResolveInfo service = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(FCMService.class.getName(), service.serviceInfo.name);
        Robolectric.buildService(FCMService.class).create().get().handleIntent(intent);
    }

    private void message(String... keysAndValues) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // Arguments alternate key and value; each pair becomes a string extra.
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        deliver(intent);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void dataMessageShowsNotificationThatOpensTheWebApp() {
        Application.saveToken(app, "tok1");
        message("title", "Pembayaran", "body", "Diterima", "url", "/tagihan/9", "type", "payment",
                "badge_count", "3");
        // Type payment is posted under id 10, and badge_count 3 becomes Notification.number.
        Notification shown = notifications.getNotification(10);
        assertEquals(Application.CHANNEL_ID, shown.getChannelId());
        assertEquals("Pembayaran", title(shown));
        assertEquals("Diterima", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.number);
        // A group summary is posted too, under id 0.
        assertTrue((notifications.getNotification(0).flags & Notification.FLAG_GROUP_SUMMARY) != 0);

        // The tap intent carries the url as the link, so the launching URL joins that path, the
        // saved token and the same path again as notif_url.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        LauncherActivity opened = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        assertEquals("https://localhost/tagihan/9?fcm_token=tok1&notif_url=%2Ftagihan%2F9",
                opened.getLaunchingUrl().toString());
    }

    @Test
    public void notificationIdsByType() {
        message("title", "A", "type", "ticket");
        message("title", "B", "type", "ticket");
        message("title", "C", "type", "nas_offline");
        message("title", "D", "type", "tidak_dikenal");
        assertEquals("B", title(notifications.getNotification(13)));
        assertEquals("C", title(notifications.getNotification(16)));
        assertEquals("D", title(notifications.getNotification(1)));
        // Ids follow the type: 13 for ticket, 16 for nas_offline and 1 for an unknown type. The
        // second ticket replaced the first under id 13, so four messages leave these three plus
        // the summary at 0.
        assertEquals(4, notifications.size());
    }

    @Test
    public void messageFallbacks() {
        // With gcm.n.e set, title and body come from the gcm.n. keys; a badge_count that is not a
        // number gives 1, and an absolute url is not used.
        message("gcm.n.e", "1", "gcm.n.title", "Dari blok", "gcm.n.body", "Isi", "badge_count", "banyak", "url", "https://lain");
        Notification shown = notifications.getNotification(1);
        assertEquals("Dari blok", title(shown));
        assertEquals("Isi", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, shown.number);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap opens the default URL with no notif_url, since the url was not a path.
        assertEquals("https://localhost/", tap.getDataString());
        assertNull(tap.getStringExtra("notif_url"));

        // With no title or body, the title falls back to the same text as the channel's name and
        // the body to an empty string.
        message("type", "payment");
        shown = notifications.getNotification(10);
        assertEquals("Lintasnet", title(shown));
        assertEquals("", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsSavedAndSentWithTheNextLaunch() {
        // A NEW_TOKEN intent saves the token, which the next LauncherActivity then adds as
        // fcm_token.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "baru"));
        LauncherActivity next = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals("https://localhost/?fcm_token=baru", next.getLaunchingUrl().toString());
    }

    @Test
    public void appStartRecordsVersionAndKeepsFetchedToken() throws Exception {
        // Application wrote its version to no-backup storage while starting, before the test body
        // runs.
        assertEquals("1", Files.readString(new File(app.getNoBackupFilesDir(), "app_version.txt").toPath()));
        Application application = (Application) app;
        new TokenListener(application, TokenListener.KIND_TOKEN_FETCH).onSuccess("diambil");
        // A null fetch result leaves the token saved just before unchanged.
        new TokenListener(application, TokenListener.KIND_TOKEN_FETCH).onSuccess(null);
        assertEquals("diambil", Application.readToken(app));
    }

    @Test
    public void appStartMakesTheChannel() {
        assertEquals("Lintasnet", app.getSystemService(NotificationManager.class)
                .getNotificationChannel(Application.CHANNEL_ID).getName());
    }
}
