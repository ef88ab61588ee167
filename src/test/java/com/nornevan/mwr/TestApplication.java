package com.nornevan.mwr;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.google.firebase.FirebaseApp;

/**
 * Robolectric runs this in place of Application. It does the host's step that Robolectric leaves
 * out: the manifest's content providers (Firebase's init provider) are created before
 * Application.onCreate, as on a device.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        // FirebaseApp's instances are static and would outlive the test before.
        FirebaseApp.clearInstancesForTest();
        try {
            for (ProviderInfo info : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                ContentProvider provider = (ContentProvider) Class.forName(info.name)
                        .getDeclaredConstructor().newInstance();
                provider.attachInfo(this, info);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
