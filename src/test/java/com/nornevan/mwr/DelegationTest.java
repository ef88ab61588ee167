/*
 * Checks that the app's DelegationService, bound the way a browser would bind it, posts a web
 * app's notification only for a browser whose Token a launch stored. bindAsBrowser resolves the
 * service through the manifest, sets the Binder calling uid to the browser's and wraps the
 * service's binder in androidx.browser's connection class, on which the tests call notify. The
 * first test runs LauncherActivity beforehand so the launch stores the Token; the second skips it
 * and expects a SecurityException. The Config shadow supplies the signing check that matching the
 * Token needs.
 */
package com.nornevan.mwr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.customtabs.trusted.ITrustedWebActivityService;

import androidx.browser.trusted.TrustedWebActivityService;
import androidx.browser.trusted.TrustedWebActivityServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Constructor;

/** Job 7: the TWA browser posts the web app's notifications through DelegationService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.SigningPackageManager.class)
public class DelegationTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /** The browser binds the service the manifest offers for the trusted web activity action. */
    private TrustedWebActivityServiceConnection bindAsBrowser() throws Exception {
        Intent intent = new Intent(TrustedWebActivityService.ACTION_TRUSTED_WEB_ACTIVITY_SERVICE)
                .setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
        // Fails here if the manifest routes the trusted web activity action to any other service.
        assertEquals(DelegationService.class.getName(), resolved.serviceInfo.name);
        // TrustedWebActivityService identifies its caller by the Binder calling uid; Host maps
        // this uid to the installed browser package.
        ShadowBinder.setCallingUid(Host.BROWSER_UID);
        // The connection's constructor is not public, so reflection builds it around the service's
        // binder as the browser would receive it.
        Constructor<TrustedWebActivityServiceConnection> connection = TrustedWebActivityServiceConnection.class
                .getDeclaredConstructor(ITrustedWebActivityService.class, ComponentName.class);
        connection.setAccessible(true);
        return connection.newInstance(ITrustedWebActivityService.Stub.asInterface(
                        Robolectric.buildService(DelegationService.class).create().get().onBind(intent)),
                new ComponentName(app, resolved.serviceInfo.name));
    }

    private static Notification webNotification() {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "web")
                .setContentTitle("Dari web").build();
    }

    @Test
    public void launchedBrowserPostsNotificationThroughTheApp() throws Exception {
        Host.installBrowser(Host.CHROME, true);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // Runs the launch work LauncherActivity posted, which binds the browser and stores its
        // Token before the service is bound below.
        shadowOf(Looper.getMainLooper()).idle();

        TrustedWebActivityServiceConnection browser = bindAsBrowser();
        assertEquals(R.drawable.ic_notification_icon, browser.getSmallIconId());
        assertTrue(browser.notify("web-tag", 5, webNotification(), "Situs"));
        // The shadow manager keeps what the service posted under the same tag and id that were
        // passed to notify.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("web-tag", 5);
        assertEquals("Dari web", shown.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void callerWhoseTokenWasNotStoredIsRefused() throws Exception {
        Host.installBrowser(Host.CHROME, true);
        TrustedWebActivityServiceConnection browser = bindAsBrowser();
        // No launch ran in this test, so no Token is stored and the service refuses the browser's
        // uid.
        assertThrows(SecurityException.class, () -> browser.notify("web-tag", 5, webNotification(), "Situs"));
    }
}
