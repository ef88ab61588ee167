/*
 * Binds to the chosen browser's Custom Tabs service and asks it to validate the launching URL's
 * origin before the continuation runs. Every exit path shown goes through the finish runnable. Its
 * done flag stops repeats, and it also clears pending callbacks and unbinds. The provider comes
 * from LauncherActivity.penyedia, or else from the library's picker when that picks trusted web
 * activity mode.
 */
package com.nornevan.mwr;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

/**
 * Verifikasi asal: sebelum TWA di-launch, minta provider memvalidasi relasi
 * {@code handle_all_urls} antara origin launching URL dan app ini
 * (lewat {@code assetlinks.json}).
 *
 * Callback {@link Lanjut#jalan()} dipanggil tepat sekali: setelah hasil validasi
 * datang, saat langkah verifikasi gagal, atau setelah {@link #BATAS_MS}.
 */
final class VerifikasiAsal {

    private VerifikasiAsal() {}

    /** Batas waktu verifikasi, supaya startup tidak menggantung kalau Chrome lambat. */
    static final long BATAS_MS = 3500;

    public interface Lanjut {
        void jalan();
    }

    public static void jalankan(Activity activity, Uri launchingUrl, Lanjut lanjutkan) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays let the anonymous classes read and change these values; done guards
        // finish against the timeout, callbacks and error paths all firing.
        final boolean[] done = {false};
        final CustomTabsServiceConnection[] connection = {null};

        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                // Drops the pending timeout and any other posted finish, since the handler is
                // private to this call.
                handler.removeCallbacksAndMessages(null);
                if (connection[0] != null) {
                    try {
                        // Unbinding can throw if the service never connected, and that exception
                        // is ignored.
                        activity.unbindService(connection[0]);
                    } catch (Exception ignored) {}
                }
                lanjutkan.jalan();
            }
        };

        try {
            String provider = LauncherActivity.penyedia(activity);
            if (provider == null) {
                TwaProviderPicker.Action action = TwaProviderPicker.pickProvider(activity.getPackageManager());
                // The picker's provider is used only in trusted web activity mode. A custom tab or
                // browser fallback leaves provider null and skips verification.
                if (action.launchMode == TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY) {
                    provider = action.provider;
                }
            }
            if (provider == null || launchingUrl == null || launchingUrl.getHost() == null) {
                // Tanpa provider atau host, verifikasi dilewati dan launch langsung lanjut.
                finish.run();
                return;
            }

            final Uri origin = Uri.parse(launchingUrl.getScheme() + "://"
                    + launchingUrl.getHost()
                    + (launchingUrl.getPort() > 0 ? ":" + launchingUrl.getPort() : ""));

            connection[0] = new CustomTabsServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // A lost connection ends the wait right away instead of waiting for the
                    // timeout.
                    handler.post(finish);
                }

                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    try {
                        // A warmup failure is ignored, because validation does not depend on it.
                        client.warmup(0L);
                    } catch (Exception ignored) {}

                    CustomTabsSession session = client.newSession(new CustomTabsCallback() {
                        @Override
                        public void onRelationshipValidationResult(
                                int relationship, Uri requestedOrigin, boolean result, Bundle extras) {
                            // Hasil validasi tidak diperiksa; cukup lanjutkan launch.
                            handler.post(finish);
                        }
                    });

                    // False means no validation request was accepted, so no result callback will
                    // come.
                    boolean diminta = (session != null)
                            && session.validateRelationship(
                                    CustomTabsService.RELATION_HANDLE_ALL_URLS,
                                    origin,
                                    null);
                    if (!diminta) {
                        // Finishes at once instead of waiting for BATAS_MS.
                        handler.post(finish);
                    }
                }
            };

            // Posted before binding so that a connection that never arrives still ends after
            // BATAS_MS.
            handler.postDelayed(finish, BATAS_MS);

            boolean berhasil = CustomTabsClient.bindCustomTabsService(activity, provider, connection[0]);
            if (!berhasil) {
                // Cleared so that finish does not try to unbind a connection that was never bound.
                connection[0] = null;
                finish.run();
            }
        } catch (Exception ignored) {
            // Any failure while setting up still lets the launch go ahead.
            finish.run();
        }
    }
}
