/*
 * Shows a full-screen WebView that loads the URL passed in the starting intent under "UNIAPP_URL",
 * and hands every file input on the page to a single ImageUploader. The uploader is created before
 * the WebView so that the chrome client's callbacks can reach it. The activity passes its activity
 * results and permission results on to the same uploader, so the chooser dialog, the camera
 * permission request and the picker result all resolve against one pending page callback.
 */
package com.example.uniapp.testplug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页浏览界面，打开 TestModule.showWebView 传入的地址，页面的文件选择交给 ImageUploader
 */
public class WebViewActivity extends Activity {
    private ImageUploader imageUploader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageUploader = new ImageUploader(this);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a plain WebViewClient keeps navigation inside this WebView rather than handing
        // URLs off to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                imageUploader.openFileChooserImplForAndroid5(filePathCallback);
                // Returning true takes charge of filePathCallback, which must then be answered,
                // with null when the user cancels.
                return true;
            }

            /**
             * Android 5.0 以下的 WebView 调用
             */
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // This method has no @Override, so older WebViews can only find it by its name and
                // its (ValueCallback, String, String) signature; renaming it or changing its
                // parameters cuts off that path.
                imageUploader.openFileChooserImpl(uploadMsg);
            }
        });
        setContentView(webView);
        // The only source of the URL is this extra, so whoever starts the screen must put it under
        // exactly this key.
        webView.loadUrl(getIntent().getStringExtra("UNIAPP_URL"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on whatever its requestCode, so the gallery and camera answers
        // reach the uploader.
        imageUploader.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The uploader learns the answer to its camera permission request only through this
        // forward.
        imageUploader.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
