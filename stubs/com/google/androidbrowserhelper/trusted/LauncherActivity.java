/*
 * Stub: a small replacement for the browser helper's LauncherActivity (not served by any registry
 * here), with only the members the app calls. Opens the launching URL (the intent's link, else
 * the manifest's DEFAULT_URL meta-data) with the TwaLauncher that createTwaLauncher() makes.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    private static final String METADATA_DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

    private TwaLauncher twaLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected Uri getLaunchingUrl() {
        Uri link = getIntent().getData();
        if (link != null) return link;
        try {
            Bundle metaData = getPackageManager()
                    .getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            String url = metaData == null ? null : metaData.getString(METADATA_DEFAULT_URL);
            return url == null ? null : Uri.parse(url);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected TwaLauncher createTwaLauncher() {
        return new TwaLauncher(this);
    }

    protected void launchTwa() {
        twaLauncher = createTwaLauncher();
        twaLauncher.launch(getLaunchingUrl());
    }

    /** Back from the browser: the launcher has done its work and closes. */
    @Override
    protected void onRestart() {
        super.onRestart();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (twaLauncher != null) twaLauncher.destroy();
    }
}
