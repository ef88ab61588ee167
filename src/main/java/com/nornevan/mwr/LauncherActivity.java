package com.nornevan.mwr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {

    private Uri appendParams(Uri uri) {
        Uri.Builder builder = uri.buildUpon();
        String token = Application.readToken(this);
        if (token != null) {
            builder.appendQueryParameter("fcm_token", token);
        }
        String notifUrl = getIntent() != null
                ? getIntent().getStringExtra("notif_url")
                : null;
        if (notifUrl != null) {
            builder.appendQueryParameter("notif_url", notifUrl);
        }
        return builder.build();
    }

    // Provider yang didukung, diutamakan urut Chrome stabil → beta.
    private static final String[] PROVIDER_PRIORITY = {
        "com.android.chrome",
        "com.chrome.beta",
    };

    // Pilih TWA provider secara eksplisit: Chrome stabil bila ada dan ENABLED,
    // fallback ke beta bila stabil tidak ada/disabled.
    public static String penyedia(Context ctx) {
        // Returns the first package in PROVIDER_PRIORITY that is installed and enabled. Returns
        // null when none qualifies, since a lookup failure is caught per package.
        PackageManager pm = ctx.getPackageManager();
        for (String pkg : PROVIDER_PRIORITY) {
            try {
                android.content.pm.ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                if (ai.enabled) return pkg;
            } catch (Exception ignored) { /* tidak terpasang */ }
        }
        return null;
    }

    // Override supaya TwaLauncher yang dibuat app pakai provider eksplisit di atas.
    @Override
    public com.google.androidbrowserhelper.trusted.TwaLauncher createTwaLauncher() {
        String provider = penyedia(this);
        // With no preferred provider, the library's default selection applies.
        if (provider == null) return super.createTwaLauncher();
        return new com.google.androidbrowserhelper.trusted.TwaLauncher(
                this,
                provider,
                com.google.androidbrowserhelper.trusted.SessionStore
                        .makeSessionId(getTaskId()),
                new com.google.androidbrowserhelper.trusted
                        .SharedPreferencesTokenStore(this));
    }

    @Override
    public Uri getLaunchingUrl() {
        Uri uri = super.getLaunchingUrl();
        if (uri == null) return null;
        return appendParams(uri);
    }

    // shouldLaunchImmediately false: TWA baru di-launch setelah VerifikasiAsal selesai.
    @Override
    public boolean shouldLaunchImmediately() {
        // False so the base onCreate does not launch. launchTwa runs from the verification
        // callback instead.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientasi tidak dikunci.
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // If the base class has already finished the activity, verification is skipped.
        if (isFinishing()) return;
        XiaomiAutoStartHelper.promptIfNeeded(this);

        // Validasi asal sebelum TWA di-launch. launchTwa() dipanggil setelah
        // validasi selesai, gagal, atau melewati batas waktu.
        VerifikasiAsal.jalankan(this, getLaunchingUrl(), new VerifikasiAsal.Lanjut() {
            @Override
            public void jalan() {
                // The callback can arrive up to BATAS_MS later, after the activity is gone.
                if (isFinishing() || isDestroyed()) return;
                launchTwa();
            }
        });
    }

    // Dipanggil saat app sudah terbuka dan notif di-tap lagi.
    // Update intent supaya getLaunchingUrl() bisa baca notif_url baru.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent keeps returning the first intent and notif_url would be stale.
        setIntent(intent);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        overridePendingTransition(0, 0);
    }
}
