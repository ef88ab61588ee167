/*
 * Runs the app's start path once and prints each step instead of asserting: the channel
 * Application made, PreLaunchActivity's permission request, the activity it starts, the browser's
 * log lines and the intent LauncherActivity opens. It starts from the package's launch intent, as
 * a home screen would, and answers a permission request with a grant, passing back the same
 * request code and permissions. The main looper is idled before the launch is read, so work the
 * launcher posted has run.
 */
package com.nornevan.mwr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: the app in Robolectric, its host here, started the way the home screen
 * does, with the stand-in browser installed. The host answers the notification prompt with a
 * grant; the rest is the app's own doing. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        System.out.println("start: Application made channel " + app.getSystemService(NotificationManager.class)
                .getNotificationChannel(Application.CHANNEL_ID).getName());
        Host.installBrowser(Host.CHROME, true);
        // The manifest's launch intent for the home screen; PreLaunchActivity is built with it.
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity pre = Robolectric.buildActivity(PreLaunchActivity.class, home).setup().get();
        ShadowActivity shadow = shadowOf(pre);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Null when nothing was requested, as when the permission is already granted.
        if (asked != null) {
            System.out.println("start: PreLaunchActivity asks for " + String.join(", ", asked.requestedPermissions));
            // Granted in the shadow as well as in the result, so later permission checks see it
            // too.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            pre.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED});
            System.out.println("start: the host answers: granted");
        }
        Intent next = shadow.getNextStartedActivity();
        System.out.println("start: PreLaunchActivity starts " + next.getComponent().getShortClassName()
                + (pre.isFinishing() ? " and closes" : ""));
        // Built from the exact intent PreLaunchActivity started, extras included, so what it
        // passed on reaches the launcher.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CustomTabsBrowser")) {
            System.out.println("start: browser " + Host.CHROME + " " + item.msg);
        }
        Intent twa = shadowOf(launcher).getNextStartedActivity();
        System.out.println("start: LauncherActivity opens the web app in " + twa.getPackage()
                + ": " + twa.getData());
    }
}
