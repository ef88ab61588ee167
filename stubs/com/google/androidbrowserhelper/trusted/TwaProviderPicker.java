/*
 * Stub: a small replacement for the browser helper's TwaProviderPicker (not served by any
 * registry here). Picks, from the installed browsers, the first one that offers Trusted Web
 * Activities, else the first with Custom Tabs, else the first browser.
 */
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

public class TwaProviderPicker {
    private TwaProviderPicker() {}

    public enum LaunchMode { TRUSTED_WEB_ACTIVITY, CUSTOM_TAB, BROWSER }

    public static class Action {
        public final LaunchMode launchMode;
        /** The browser's package; null when no browser is installed. */
        public final String provider;

        Action(LaunchMode launchMode, String provider) {
            this.launchMode = launchMode;
            this.provider = provider;
        }
    }

    public static Action pickProvider(PackageManager pm) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        String customTabs = null;
        String browser = null;
        for (ResolveInfo info : pm.queryIntentActivities(browse, PackageManager.MATCH_DEFAULT_ONLY)) {
            String pkg = info.activityInfo.packageName;
            if (browser == null) browser = pkg;
            Intent connection = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg);
            for (ResolveInfo service : pm.queryIntentServices(connection, PackageManager.GET_RESOLVED_FILTER)) {
                if (service.filter != null
                        && service.filter.hasCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY)) {
                    return new Action(LaunchMode.TRUSTED_WEB_ACTIVITY, pkg);
                }
                if (customTabs == null) customTabs = pkg;
            }
        }
        if (customTabs != null) return new Action(LaunchMode.CUSTOM_TAB, customTabs);
        return new Action(LaunchMode.BROWSER, browser);
    }
}
