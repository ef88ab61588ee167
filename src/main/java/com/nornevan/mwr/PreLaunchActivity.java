/*
 * The entry activity: on Android 13 and later it asks for the notification permission, then hands
 * off to LauncherActivity. launchApp starts LauncherActivity and finishes this activity. It is
 * called either directly from onCreate or after the permission dialog returns, whatever the user
 * answered.
 */
package com.nornevan.mwr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PreLaunchActivity extends Activity {

    private static final int REQUEST_NOTIF = 1001;

    private void launchApp() {
        Intent intent = new Intent(this, com.nornevan.mwr.LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
        // Called after finish so that the closing transition is suppressed as well.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When this is not the task root, the app's task already exists, so finishing here brings
        // that task back instead of starting a second launch.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        REQUEST_NOTIF);
                // Returns without launching; launchApp then runs from onRequestPermissionsResult.
                return;
            }
        }
        launchApp();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Launches whether the permission was granted or denied, and for any request code.
        launchApp();
    }
}
