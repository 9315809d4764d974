/*
 * Sets the secure device id, builds and resumes MainActivity, then answers its permission request
 * with both grants so the WebView loads its page. The printed URL is the only output and nothing
 * is asserted.
 */
package com.example.caller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches MainActivity in Robolectric, which stands in for the device, as the launcher
 * would, lets the user tap Allow on the permission dialog, and prints the URL the WebView loaded.
 * Run it with {@code mvn test -Dtest=LaunchExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        // The stand-in device's id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0e1b2d4a67");
        // setup() runs create, start and resume, so the permission request has already been issued
        // by the time it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
        // Granting on the shadow application first keeps the app's permission state in line with
        // the results passed on the next line.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Reuses the request code the activity actually sent, and gives one result per permission
        // in the same order as the array.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        WebView webView = activity.findViewById(R.id.web);
        // Prints null if no page was loaded.
        System.out.println(shadowOf(webView).getLastLoadedUrl());
    }
}
