/*
 * On Xiaomi devices, shows a one-time dialog that offers to open the system Autostart settings.
 * promptIfNeeded creates a flag file in the no-backup directory before showing the dialog, so
 * choosing "later" does not bring the prompt back. openAutoStart tries several settings screens in
 * order and ends with the app details screen.
 */
package com.nornevan.mwr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

/**
 * Helper khusus Xiaomi: minta user mengaktifkan Autostart,
 * sekali per pemasangan (lihat FLAG_FILE).
 */
public class XiaomiAutoStartHelper {

    private static final String FLAG_FILE = "autostart_shown";

    public static boolean isXiaomi() {
        // The case-insensitive match accepts "Xiaomi" or "XIAOMI"; any other manufacturer skips
        // the prompt.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static Intent makeIntent(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        // Each candidate targets another app's component, so it is started in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static void openAutoStart(final Activity activity) {
        // Beberapa kandidat activity, urut dari yang paling mungkin tepat.
        // Kalau semua gagal, pakai "Application Details"
        // di bawah sebagai jaring pengaman biar user tetap punya jalan sendiri.
        Intent[] candidates = new Intent[] {
            makeIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            makeIntent("com.miui.securitycenter", "com.miui.securitycenter.MainActivity"),
            makeIntent("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"),
        };
        for (Intent intent : candidates) {
            try {
                // startActivity throws when the component does not exist, so the first candidate
                // that starts wins and ends the search.
                activity.startActivity(intent);
                return;
            } catch (Exception ignored) {}
        }
        try {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(fallback);
        } catch (Exception ignored2) {}
    }

    public static void promptIfNeeded(final Activity activity) {
        if (!isXiaomi()) return;
        File flag = new File(activity.getNoBackupFilesDir(), FLAG_FILE);
        if (flag.exists()) return;

        // The flag is created before the dialog shows. If creating it fails, the dialog still
        // appears and will appear again on the next launch.
        try { flag.createNewFile(); } catch (Exception ignored) {}

        // Not cancelable, so the dialog closes only through one of its two buttons.
        new android.app.AlertDialog.Builder(activity)
                .setTitle("Aktifkan Autostart")
                .setMessage("Agar notifikasi selalu masuk, aktifkan Autostart "
                        + "untuk Lintasnet di halaman berikutnya.\n\n"
                        + "Pilih Lintasnet → aktifkan toggle.")
                .setPositiveButton("Aktifkan Sekarang", (d, w) -> openAutoStart(activity))
                .setNegativeButton("Nanti", null)
                .setCancelable(false)
                .show();
    }
}
