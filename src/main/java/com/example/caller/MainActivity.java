/*
 * Shows a web page in a WebView that is allowed to use the microphone. onCreate pads the root view
 * for the system bars, then checks the record-audio and modify-audio-settings permissions. Only
 * once both are held, either already or after onRequestPermissionsResult, are initWebView and then
 * loadUrl called, in that order, because loadUrl uses the webView field that initWebView sets.
 * Inside the page, a microphone request is granted only when the origin matches backendURL, and
 * any other request is denied. The loaded URL carries the device's ANDROID_ID as its uid
 * parameter.
 */
package com.example.caller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Stays null until initWebView runs, and stays null for good if the permissions are denied, so
     * onDestroy checks it before use.
     */
    private WebView webView;

    private static final String TAG = "MainActivity";

    // 合并所有权限到一个数组，便于统一请求
    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    // 统一的请求码
    private static final int REQUEST_ALL_PERMISSIONS = 1001;
    private static final String backendURL = "https://h5.app.example";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);


        // 处理系统窗口内边距
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // After EdgeToEdge, content would sit under the status and navigation bars; padding
            // the root view by their insets keeps it clear, and the insets are returned
            // unconsumed.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // 检查并请求所有必要权限
        requestRequiredPermissions();
    }

    /**
     * 检查是否已获得所有必要权限
     */
    private boolean checkPermissions() {
        // Returns false at the first permission not yet granted; an empty array would return true.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 请求所有必要权限
     */
    private void requestRequiredPermissions() {
        // 检查是否已经有所有权限
        if (!checkPermissions()) {
            // 没有权限则请求
            ActivityCompat.requestPermissions(
                    this,
                    REQUIRED_PERMISSIONS,
                    REQUEST_ALL_PERMISSIONS
            );
        } else {
            // 已有权限，直接初始化WebView并加载URL
            initWebView();
            // Must come after initWebView, since loadUrl calls webView.loadUrl.
            loadUrl(backendURL);
        }
    }

    /**
     * 初始化WebView并配置设置
     */
    private void initWebView() {
        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 启用JavaScript
        webSettings.setDomStorageEnabled(true); // 启用DOM存储
        webSettings.setDatabaseEnabled(true); // 启用数据库
        webSettings.setAllowFileAccess(false); // 不允许访问文件
        webSettings.setAllowFileAccessFromFileURLs(false); // 不允许从文件URL访问
        webSettings.setAllowUniversalAccessFromFileURLs(false); // 不允许从文件URL访问所有域名
        webSettings.setAllowContentAccess(true); // 允许访问内容
        webSettings.setMediaPlaybackRequiresUserGesture(false); // 不要求用户操作即可播放媒体

        webView.setWebViewClient(new WebViewClient() {
            // 页面加载错误
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "WebView加载错误: 码=" + errorCode + ", 描述=" + description);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            // 处理权限请求
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // 检查是否来自信任的域
                Uri origin = request.getOrigin();
                // Uri.getHost leaves out the port, so for example an origin on port 8443 of the
                // same host still builds the same string and matches.
                if (backendURL.equals(origin.getScheme() + "://" + origin.getHost())) {
                    // 确保请求的是麦克风权限
                    for (String permission : request.getResources()) {
                        // Even if the page asks for audio and video together, only
                        // RESOURCE_AUDIO_CAPTURE is granted; the return skips the deny below.
                        if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                            Log.d(TAG, "已授予网页麦克风权限");
                            return;
                        }
                    }
                }
                // 拒绝其他权限请求
                request.deny();
            }
        });
    }

    /**
     * 加载指定URL
     */
    private void loadUrl(String baseUrl) {
        // For example, with uid abc the result is backendURL +
        // "/#/tabs/keypad?platform=android&uid=abc"; the query sits after '#', inside the page's
        // own route.
        String url = baseUrl + "/#/tabs/keypad?platform=android&uid=" + getUniqueIdentifier(this);
        Log.d(TAG, "加载URL: " + url);
        webView.loadUrl(url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_ALL_PERMISSIONS) {
            // 检查所有权限是否都已授予
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                Log.d(TAG, "所有必要权限已授予");
                // 权限已授予，初始化WebView
                initWebView();
                loadUrl(backendURL);
            } else {
                Log.w(TAG, "部分权限被拒绝");
                // No retry is made here, so the WebView is never set up until the activity is
                // created again.
                Toast.makeText(this, "麦克风或音频设置权限被拒绝，语音功能无法使用", Toast.LENGTH_LONG).show();
            }
        }
    }

    // 获取设备的唯一标识符
    public static String getUniqueIdentifier(Context context) {
        // Reads ANDROID_ID from secure settings; the value is used as the uid in the loaded URL.
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    @Override
    protected void onDestroy() {
        // 释放WebView资源
        if (webView != null) {
            webView.destroy();
            // Cleared after destroy so the null check keeps a destroyed WebView from being used
            // again.
            webView = null;
        }
        super.onDestroy();
    }
}
