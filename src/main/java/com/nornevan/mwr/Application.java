/*
 * Sets up the app process: on create it registers the default notification channel, then keeps a
 * Firebase Cloud Messaging token in a file under the no-backup directory. If the token file is
 * missing, the current token is deleted first and a new one is requested; otherwise the current
 * token is fetched again. Firebase results come back through TokenListener, which calls the static
 * dispatch methods, which in turn reach the private handlers that write the file. readToken and
 * saveToken are static so other components read and write the same file.
 */
package com.nornevan.mwr;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Application extends android.app.Application {

    /**
     * FCMService reuses this ID, so its notifications land in the channel created here; changing
     * it in one place changes both.
     */
    static final String CHANNEL_ID = "nornevan_default";

    // ── FCM TOKEN REFRESH ─────────────────────────────────────
    // File disimpan di getNoBackupFilesDir() — tidak terbackup.

    private static final String VERSION_FILENAME = "app_version.txt";
    private static final String TOKEN_FILENAME   = "fcm_token.txt";

    /**
     * Compares the installed versionCode with the one stored in the version file. It returns true
     * only when a stored value above 0 differs from the current one: saved 5 and current 6 gives
     * true, and because the file now holds 6, the next call gives false. A missing, empty or
     * unparsable file counts as 0 and gives false.
     */
    private boolean isAppUpgraded() {
        int currentVersion = 0;
        try {
            // If the lookup throws, currentVersion stays 0 and 0 is written, so the following call
            // also reads 0 and returns false.
            currentVersion = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}

        File f = new File(getNoBackupFilesDir(), VERSION_FILENAME);
        int savedVersion = 0;
        try {
            if (f.exists()) {
                BufferedReader r = new BufferedReader(new FileReader(f));
                String line = r.readLine();
                r.close();
                if (line != null) savedVersion = Integer.parseInt(line.trim());
            }
        } catch (Exception ignored) {}

        // Selalu update versi — hanya dipakai di refreshFcmToken
        try {
            // Rewritten on every call, whatever the result, with append false so the file holds
            // only the latest version.
            FileWriter fw = new FileWriter(f, false);
            fw.write(String.valueOf(currentVersion));
            fw.close();
        } catch (Exception ignored) {}

        return savedVersion > 0 && savedVersion != currentVersion;
    }

    // ── TOKEN FILE HELPERS ────────────────────────────────────
    // Simpan token ke noBackupFilesDir/fcm_token.txt.
    // Tidak terbackup.

    public static void saveToken(Context ctx, String token) {
        try {
            // Append false replaces the file, so it always holds one token on its first line,
            // which is what readToken reads.
            File f = new File(ctx.getNoBackupFilesDir(), TOKEN_FILENAME);
            FileWriter fw = new FileWriter(f, false);
            fw.write(token);
            fw.close();
        } catch (Exception ignored) {}
    }

    // Baca token dari file. Static supaya bisa dipakai dari LauncherActivity.
    public static String readToken(Context ctx) {
        try {
            File f = new File(ctx.getNoBackupFilesDir(), TOKEN_FILENAME);
            if (!f.exists()) return null;
            BufferedReader r = new BufferedReader(new FileReader(f));
            String line = r.readLine();
            r.close();
            // An empty first line is reported as null, the same as a missing file or a read error.
            return (line != null && !line.isEmpty()) ? line : null;
        } catch (Exception ignored) {}
        return null;
    }

    private void refreshFcmToken() {
        File tokenFile = new File(getNoBackupFilesDir(), TOKEN_FILENAME);
        // Called for its side effect of storing the current version code; the returned flag does
        // not affect the branch below.
        isAppUpgraded();
        // Whether the token file exists decides the path: without it, deleteToken runs and its
        // completion leads to getToken; with it, getToken runs directly. Both paths end in
        // onTokenFetched writing the file.
        if (!tokenFile.exists()) {
            // Belum ada token — delete & fetch baru, lalu simpan ke file
            FirebaseMessaging.getInstance().deleteToken()
                    .addOnCompleteListener(new TokenListener(this, TokenListener.KIND_DELETE_DONE));
        } else {
            // Token sudah ada — ambil token lalu simpan ke file
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(new TokenListener(this, TokenListener.KIND_TOKEN_FETCH));
        }
    }

    // Dipanggil setelah FCM berhasil kirim token baru — simpan ke file
    private void onTokenFetched(String newToken) {
        if (newToken != null) saveToken(this, newToken);
    }

    // Dipanggil setelah deleteToken() selesai — trigger fetch token baru
    private void onDeleteComplete(Task<Void> task) {
        // The task's outcome is not inspected, so a fresh token is requested even if the delete
        // failed; success goes to onTokenFetched.
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new TokenListener(this, TokenListener.KIND_TOKEN_FETCH));
    }

    @Override
    public void onCreate() {
        // The channel is created before the token refresh starts, so any notification posted
        // afterwards already has a channel.
        super.onCreate();
        createNotificationChannel();
        refreshFcmToken();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager == null) return;

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.launcherName),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.enableLights(true);
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }
    }

    // ── dispatch methods ──────────────────────────────────────

    public static void dispatchTokenFetched(Application app, String token) {
        app.onTokenFetched(token);
    }

    public static void dispatchDeleteComplete(Application app, Task<Void> task) {
        app.onDeleteComplete(task);
    }
}
