/*
 * Installs a browser package into Robolectric's package manager so the app's provider lookup,
 * Custom Tabs bind and Token check behave as they would on a device. installBrowser registers the
 * package under one uid with a signature made from its own name, adds an activity that views http
 * links and a Custom Tabs service offering the Trusted Web Activity category, and makes binds to
 * that service return the given CustomTabsBrowser's binder. SigningPackageManager, enabled per
 * test through @Config, answers hasSigningCertificate by hashing the installed signatures. Every
 * install reuses BROWSER_UID, so the uid maps to the last package installed.
 */
package com.nornevan.mwr;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.util.Arrays;

import standin.CustomTabsBrowser;

/** The host's part in Robolectric: installs the stand-in browser the way Android would have it. */
public final class Host {
    static final String CHROME = "com.android.chrome";
    /**
     * Shared by every package installed here; DelegationTest sets it as the Binder calling uid.
     */
    static final int BROWSER_UID = 10123;

    private Host() {}

    /** A browser with the stand-in Custom Tabs service that offers Trusted Web Activities. */
    static void installBrowser(String pkg, boolean enabled) {
        installBrowser(pkg, enabled, new CustomTabsBrowser());
    }

    /** The same, with the given Custom Tabs service answering the app. */
    static void installBrowser(String pkg, boolean enabled, CustomTabsBrowser browser) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.enabled = enabled;
        info.applicationInfo.uid = BROWSER_UID;
        info.signingInfo = new SigningInfo();
        // The signature bytes are the package name, so each package gets a distinct, repeatable
        // certificate for Token.create to record and hasSigningCertificate to compare.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(pkg.getBytes())});
        pm.installPackage(info);
        // Replaces the uid's earlier mapping, so after several installs only the latest package
        // answers for BROWSER_UID.
        pm.setPackagesForUid(BROWSER_UID, pkg);

        ComponentName browse = new ComponentName(pkg, pkg + ".Browse");
        // A default VIEW filter for http makes the package show up when the app queries for
        // activities that handle web links.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        pm.addActivityIfNotPresent(browse);
        pm.addIntentFilterForActivity(browse, view);

        ComponentName service = new ComponentName(pkg, CustomTabsBrowser.class.getName());
        IntentFilter tabs = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        tabs.addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, tabs);
        // A bind for this action and package gets the given service's binder directly, so
        // bindService succeeds without a separate process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg), service,
                browser.onBind(null));
    }

    /** Android's signing check, which Robolectric lacks; Token.matches asks it of the caller. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class SigningPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
                throws Exception {
            // certificate is compared with the SHA-256 digest of each signer's bytes; a package
            // with no matching signer gives false.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            for (Signature signer : getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners()) {
                // digest resets the MessageDigest after each call, so one instance serves every
                // signer in the loop.
                if (Arrays.equals(sha256.digest(signer.toByteArray()), certificate)) return true;
            }
            return false;
        }
    }
}
