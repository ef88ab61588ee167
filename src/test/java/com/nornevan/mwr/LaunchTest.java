/*
 * Drives PreLaunchActivity and LauncherActivity under Robolectric and checks what they start: the
 * notification permission request, the launch intent, the launching URL built from the saved token
 * and the notif_url extra, the choice of browser and the manufacturer prompt. Tests install
 * browser packages through Host, build an activity, then idle the main looper so posted work, such
 * as the wait bounded by VerifikasiAsal.BATAS_MS, has run before the next started activity is
 * read. Timing tests take SystemClock uptime before setup so the time setup itself used is counted
 * against the limit.
 */
package com.nornevan.mwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.CustomTabsBrowser;

/** Jobs 1, 2 and 6: the start, the launch of the web app, and the Xiaomi autostart prompt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private LauncherActivity launcher(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private Intent launcherIntent() {
        return new Intent(app, LauncherActivity.class);
    }

    /**
     * Idles first so a launch posted from onCreate, or from an ended wait, has reached
     * startActivity; getNextStartedActivity also removes the intent it returns, so a later call
     * sees only later starts.
     */
    private Intent opened(LauncherActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startAsksForNotificationsThenStartsLauncherOnAnyAnswer() {
        PreLaunchActivity pre = Robolectric.buildActivity(PreLaunchActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(pre).getLastRequestedPermission().requestedPermissions[0]);
        // The request goes through the system permission activity, whose start the shadow records
        // with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(pre).getNextStartedActivity().getAction());
        // A denial passed back under request code 1001 must still lead on to LauncherActivity and
        // finish this activity.
        pre.onRequestPermissionsResult(1001, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(pre).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pre.isFinishing());
    }

    @Test
    public void startRules() {
        // With the permission already granted nothing is requested and the next activity starts at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreLaunchActivity granted = Robolectric.buildActivity(PreLaunchActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
        assertNotNull(shadowOf(granted).getNextStartedActivity());

        ActivityController<PreLaunchActivity> second = Robolectric.buildActivity(PreLaunchActivity.class);
        // An activity that is not its task's root must finish in onCreate without starting
        // anything.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        // What a device checks after onCreate; without it, it throws SuperNotCalledException.
        assertTrue(ReflectionHelpers.<Boolean>getField(second.get(), "mCalled"));
        assertTrue(second.get().isFinishing());
        assertNull(shadowOf(second.get()).getNextStartedActivity());
    }

    @Test
    public void launchOpensDefaultUrlWithTokenAndNotifUrlInChromeAfterValidation() {
        Host.installBrowser(Host.CHROME, true);
        Application.saveToken(app, "tok1");
        // Uptime before setup; the launch has to arrive in less than BATAS_MS, so it came from the
        // browser's answer and not from the timeout.
        long start = SystemClock.uptimeMillis();
        Intent twa = opened(launcher(launcherIntent().putExtra("notif_url", "/tagihan")));
        assertTrue(SystemClock.uptimeMillis() - start < VerifikasiAsal.BATAS_MS);
        assertEquals(1, ShadowLog.getLogsForTag("CustomTabsBrowser").size());
        assertEquals(Host.CHROME, twa.getPackage());
        assertEquals("https://localhost/?fcm_token=tok1&notif_url=%2Ftagihan", twa.getDataString());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        // Idling a whole further BATAS_MS checks that the timeout does not start the web app a
        // second time after a validated launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifikasiAsal.BATAS_MS));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchingUrlRules() {
        // The intent's link replaces the default URL and keeps its path; notif_url is appended as
        // a query, and with no saved token there is no fcm_token.
        LauncherActivity activity = launcher(launcherIntent()
                .setData(Uri.parse("https://localhost/tiket/7")).putExtra("notif_url", "/tiket/7"));
        assertEquals("https://localhost/tiket/7?notif_url=%2Ftiket%2F7", activity.getLaunchingUrl().toString());
        // onNewIntent replaces the intent, so the old link is dropped and the URL falls back to
        // the default with the new notif_url.
        activity.onNewIntent(launcherIntent().putExtra("notif_url", "/baru"));
        assertEquals("https://localhost/?notif_url=%2Fbaru", activity.getLaunchingUrl().toString());
    }

    @Test
    public void providerOrder() {
        // With no browser installed, penyedia gives null.
        assertNull(LauncherActivity.penyedia(app));
        Host.installBrowser("com.chrome.beta", true);
        // A disabled package is passed over, leaving the beta package as the only answer.
        Host.installBrowser(Host.CHROME, false);
        assertEquals("com.chrome.beta", LauncherActivity.penyedia(app));
        // Once enabled, Host.CHROME is chosen ahead of the beta package, though both qualify.
        Host.installBrowser(Host.CHROME, true);
        assertEquals(Host.CHROME, LauncherActivity.penyedia(app));
    }

    @Test
    public void withoutChromeTheLibraryPicksTheBrowser() {
        // Neither preferred package is installed, so the library's picker chooses the only
        // browser; no token is saved, so the URL is the bare default.
        Host.installBrowser("org.example.browser", true);
        Intent twa = opened(launcher(launcherIntent()));
        assertEquals("org.example.browser", twa.getPackage());
        assertEquals("https://localhost/", twa.getDataString());
    }

    /** A browser that never answers the validation. */
    private void installSilentChrome() {
        // Accepting the request without ever replying leaves the app's wait to end only by its own
        // timeout.
        Host.installBrowser(Host.CHROME, true, new CustomTabsBrowser() {
            @Override
            protected boolean validateRelationship(CustomTabsSessionToken token, int relation, Uri origin, Bundle extras) {
                return true;
            }
        });
    }

    @Test
    public void verificationContinuesOnceAfterTimeoutWithoutAnswer() {
        installSilentChrome();
        long start = SystemClock.uptimeMillis();
        LauncherActivity activity = launcher(launcherIntent());
        long waited = SystemClock.uptimeMillis() - start;
        // Stops 1 ms short of BATAS_MS counted from before setup, so nothing may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifikasiAsal.BATAS_MS - 1 - waited));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // That last millisecond reaches the limit and the launch happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // A further full period starts nothing more: the timeout fires once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifikasiAsal.BATAS_MS));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void verificationRules() {
        // No browser at all: at once, in whatever the picker offers.
        assertNotNull(shadowOf(launcher(launcherIntent())).getNextStartedActivity());
        // The bind fails: at once.
        Host.installBrowser(Host.CHROME, true);
        // Makes bindService fail for the Custom Tabs action, so the app cannot wait on a
        // validation.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        assertNotNull(shadowOf(launcher(launcherIntent())).getNextStartedActivity());
    }

    @Test
    public void noLaunchOnceTheActivityIsFinishing() {
        installSilentChrome();
        LauncherActivity activity = launcher(launcherIntent());
        // Finishing before the timeout must stop the pending launch from starting anything.
        activity.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VerifikasiAsal.BATAS_MS));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void xiaomiPromptShowsOncePerInstallAndOpensAutostart() {
        // Build.MANUFACTURER is set to this value before setup, which is when the prompt appears.
        ShadowBuild.setManufacturer("Xiaomi");
        LauncherActivity activity = launcher(launcherIntent());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Drains the launch started alongside the prompt, so the next read returns the screen the
        // button opens.
        opened(activity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                opened(activity).getComponent().getClassName());
        // A second launch shows no new dialog, so the latest dialog is still the first one: the
        // prompt is remembered once shown.
        launcher(launcherIntent());
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void noPromptOnOtherMakers() {
        ShadowBuild.setManufacturer("samsung");
        launcher(launcherIntent());
        // Other manufacturers get no dialog at all.
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
