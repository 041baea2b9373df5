/*
 * Robolectric tests of WebViewActivity and its file chooser. setUp starts the screen exactly as
 * TestModule.showWebView does, taking the intent from the host and building the activity with it.
 * Each test then plays the page's part: it calls the chrome client's chooser method, clicks an
 * item in the latest AlertDialog (0 leads to the camera, 1 to the gallery), and answers the
 * activity that was started for a result. The callback stores in answered and answer whether the
 * page was answered, and with what.
 */
package com.example.uniapp.testplug;

import static com.example.uniapp.testplug.UniAppHostExample.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String URL = "https://example.org/upload.html";
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/1");
    private WebViewActivity screen;
    /**
     * answered separates an explicit null answer from no answer at all.
     */
    private boolean answered;
    private Uri[] answer;

    /** Opens the screen as TestModule.showWebView starts it. */
    @Before
    public void setUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UniAppHostExample.module(host).showWebView(URL);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // showWebView must start the screen for a result with TestModule.REQUEST_CODE; the same
        // intent is reused below, so the URL extra arrives.
        assertEquals(TestModule.REQUEST_CODE, started.requestCode);
        screen = Robolectric.buildActivity(WebViewActivity.class, started.intent).setup().get();
    }

    private WebChromeClient chromeClient() {
        return shadowOf(webView(screen)).getWebChromeClient();
    }

    /** The page's file input, as the WebView hands it on. */
    private void chooseFile() {
        // Passing null for FileChooserParams is harmless because WebViewActivity never reads them.
        chromeClient().onShowFileChooser(webView(screen), new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                answered = true;
                answer = value;
            }
        }, null);
    }

    private void clickItem(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Answers the gallery chooser with the given result, after checking that it asks for images. */
    private void answerGallery(int result, Intent data) {
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The started intent is a chooser that wraps the real GET_CONTENT request in EXTRA_INTENT,
        // so the checks read the inner intent.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // receiveResult calls the screen's onActivityResult, which hands the result on to
        // ImageUploader.
        shadowOf(screen).receiveResult(chooser.intent, result, data);
    }

    @Test
    public void loadsTheUrl() {
        assertEquals(URL, shadowOf(webView(screen)).getLastLoadedUrl());
        assertTrue(webView(screen).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void galleryAnswersThePickedUri() {
        chooseFile();
        clickItem(1);
        answerGallery(Activity.RESULT_OK, new Intent().setData(PICKED));
        // A single picked Uri reaches the page as a one-element array.
        assertArrayEquals(new Uri[] {PICKED}, answer);
    }

    @Test
    public void cancelledDialogOrPickerAnswersNull() {
        chooseFile();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // Dialog.cancel() delivers its cancel message through the main looper, so the cancel
        // listener runs, and answers the page, only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answered);
        // The page gets an explicit null rather than being left waiting.
        assertNull(answer);

        // Resetting the flag makes the second half prove a fresh answer, not the earlier one.
        answered = false;
        chooseFile();
        clickItem(1);
        answerGallery(Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void cameraOnGrantSendsThePhotoFile() {
        chooseFile();
        clickItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The camera item first requests only the CAMERA permission.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        // The grant is recorded so that later permission checks pass, and the answer is then
        // delivered by calling onRequestPermissionsResult directly with the request's own code.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The camera writes to a content Uri under the "<package>.fileprovider" authority.
        assertEquals(screen.getPackageName() + ".fileprovider", output.getAuthority());
        // A cancelled camera still answers the page, with null.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(answer);

        chooseFile();
        clickItem(0);
        // Once the permission has been granted, the camera starts straight away, with no new
        // permission request.
        camera = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        File photo = new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "take_photo/default_image.jpg");
        // RESULT_OK needs no data: the page receives the file Uri of take_photo/default_image.jpg
        // under the app's external Pictures directory, not the content Uri handed to the camera.
        assertArrayEquals(new Uri[] {Uri.fromFile(photo)}, answer);
    }

    @Test
    public void cameraOnDenialToastsAndAnswersNull() {
        chooseFile();
        clickItem(0);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // After a denial the toast shows this text and the page is still answered, with null.
        assertEquals("请打开相机权限", ShadowToast.getTextOfLatestToast());
        assertTrue(answered);
        assertNull(answer);
    }

    @Test
    public void olderFileChooserAnswersTheSingleUri() throws Exception {
        final Uri[] single = new Uri[1];
        final int[] calls = new int[1];
        ValueCallback<Uri> callback = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                calls[0]++;
                single[0] = value;
            }
        };
        // The single-Uri chooser is reached by reflection, by name and signature, the way older
        // WebViews call it.
        Method open = chromeClient().getClass().getMethod("openFileChooser", ValueCallback.class, String.class, String.class);
        open.setAccessible(true);
        open.invoke(chromeClient(), callback, "image/*", "");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled dialog answers exactly once, with null.
        assertEquals(1, calls[0]);
        assertNull(single[0]);

        // Below Android N the camera fails at once and the page gets null.
        open.invoke(chromeClient(), callback, "image/*", "");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to M only for the click and restored in finally, so no other test sees
        // the changed level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            clickItem(0);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The count rising to 2 shows that the failed camera answered once.
        assertEquals(2, calls[0]);
        assertNull(single[0]);

        open.invoke(chromeClient(), callback, "image/*", "");
        clickItem(1);
        answerGallery(Activity.RESULT_OK, new Intent().setData(PICKED));
        // The older path delivers one Uri, not an array.
        assertEquals(PICKED, single[0]);
    }
}
