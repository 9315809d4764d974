/*
 * Robolectric tests for MainActivity. They cover both launch paths (permissions already held or
 * requested), permission-result handling, the chrome client's media-permission filter, load-error
 * logging, system-bar insets and WebView teardown. Each test builds a fresh activity through
 * launch, which can grant the audio permissions first. setDeviceId runs before every test so that
 * the expected page URL carries uid device-7. Shadows read back what the activity did: the last
 * loaded URL, the last requested permissions and the latest toast.
 */
package com.example.caller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matters here, because the request assertion compares the arrays element by element.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS};
    /**
     * The uid query value must match the ANDROID_ID written in setDeviceId, or the URL assertions
     * fail.
     */
    private static final String PAGE = "https://h5.app.example/#/tabs/keypad?platform=android&uid=device-7";

    @Before
    public void setDeviceId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "device-7");
    }

    /**
     * Grants have to be applied before setup(), because the launch outcome the tests assert is
     * already settled when setup() returns.
     */
    private static ActivityController<MainActivity> launch(boolean permissionsHeld) {
        if (permissionsHeld) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.web);
    }

    @Test
    public void launchWithPermissionsHeldLoadsCallingPage() {
        WebView webView = webView(launch(true).get());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void launchWithoutPermissionsRequestsThem() {
        MainActivity activity = launch(false).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The permission-result test passes this same code back to the activity.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // Without a grant, nothing is loaded at launch.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void permissionResultLoadsPageOnlyWhenAllAreGranted() {
        int granted = PackageManager.PERMISSION_GRANTED;
        MainActivity allowed = launch(false).get();
        allowed.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{granted, granted});
        assertEquals(PAGE, shadowOf(webView(allowed)).getLastLoadedUrl());

        ActivityController<MainActivity> refusedController = launch(false);
        MainActivity refused = refusedController.get();
        // A single denial among the results is enough to block loading and trigger the refusal
        // toast.
        refused.onRequestPermissionsResult(1001, PERMISSIONS, new int[]{granted, PackageManager.PERMISSION_DENIED});
        assertEquals("麦克风或音频设置权限被拒绝，语音功能无法使用", ShadowToast.getTextOfLatestToast());
        // On the refused path the chrome client also stays unset.
        assertNull(shadowOf(webView(refused)).getWebChromeClient());
        assertNull(shadowOf(webView(refused)).getLastLoadedUrl());
        refusedController.destroy();

        MainActivity cancelled = launch(false).get();
        // Empty arrays model a dismissed dialog, and they must not load the page either.
        cancelled.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertNull(shadowOf(webView(cancelled)).getLastLoadedUrl());
    }

    /** Records what the activity answers to a page's media request. */
    private static class RecordingRequest extends PermissionRequest {
        private final Uri origin;
        private final String[] resources;
        /**
         * Stays null unless grant is called, so null means nothing was granted.
         */
        String[] granted;
        /**
         * Set only by deny, which lets a test tell a refusal apart from no answer at all.
         */
        boolean denied;

        RecordingRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            return origin;
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    @Test
    public void pageMediaRequestGrantsOnlyAudioCaptureToBackend() {
        WebView webView = webView(launch(true).get());
        RecordingRequest both = new RecordingRequest("https://h5.app.example",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        RecordingRequest videoOnly = new RecordingRequest("https://h5.app.example",
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        RecordingRequest otherOrigin = new RecordingRequest("https://other.example",
                PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        for (RecordingRequest request : new RecordingRequest[]{both, videoOnly, otherOrigin}) {
            // Each request goes straight to the chrome client installed at launch. The three cases
            // check filtering by resource type and by origin.
            shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        }
        // From a request for both video and audio, only audio capture is granted, and the request
        // is not denied.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, both.granted);
        assertFalse(both.denied);
        // A video-only request and an audio request from another origin are both denied outright
        // with nothing granted.
        assertTrue(videoOnly.denied && videoOnly.granted == null);
        assertTrue(otherOrigin.denied && otherOrigin.granted == null);
    }

    @Test
    public void pageLoadErrorIsLogged() {
        WebView webView = webView(launch(true).get());
        // The error code and description are handed in directly. The test only checks that both
        // appear in an error-level log under tag MainActivity.
        webView.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.contains("-2") && log.msg.contains("net::ERR_NAME_NOT_RESOLVED")));
    }

    @Test
    public void rootIsPaddedBySystemBars() {
        View root = launch(true).get().findViewById(R.id.main);
        // The distinct values 1, 2, 3, 4 would expose any swap of sides when the insets are copied
        // into padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(1, 2, 3, 4)).build());
        assertArrayEquals(new int[]{1, 2, 3, 4}, new int[]{root.getPaddingLeft(), root.getPaddingTop(),
                root.getPaddingRight(), root.getPaddingBottom()});
    }

    @Test
    public void destroyDestroysWebView() {
        ActivityController<MainActivity> controller = launch(true);
        WebView webView = webView(controller.get());
        controller.destroy();
        // The WebView reference taken before destroy lets its shadow confirm that destroy() was
        // called on it.
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
