/*
 * Lets a WebView file input be answered with a picture, either taken with the camera or picked
 * through a content chooser. One of the two openFileChooser entry points stores the waiting
 * callback and shows a two-item dialog on the UI thread. The choice starts a camera or chooser
 * activity, and the host Activity must forward that result to onActivityResult and any camera
 * permission prompt to onRequestPermissionsResult. Each path ends by answering the stored
 * callback, with a URI or with null, and then clearing it.
 */
package com.example.uniapp.testplug;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * 图片选择的帮组类，使用时需要在 Activity 重写 onActivityResult, openFileChooser, onRequestPermissionsResult
 */
public class ImageUploader {
    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult ignores any other
     * code, so it must differ from the two activity request codes.
     */
    private static final int ASK_CAMERA = 1346;
    /**
     * Request code for the gallery chooser; its result URI comes from the returned intent.
     */
    private static final int CHOOSE_RSP_CODE = 2345;
    /**
     * Request code for the camera; its result is read from mCurrentPhotoPath, not from the
     * returned intent.
     */
    private static final int PHOTO_RSP_CODE = 2346;
    private Activity activity;
    /**
     * Callback of the older single-URI chooser; it is non-null only while a pick is pending.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback of the array-based chooser; onActivityResult checks it before mUploadMessage.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Set by createImageFile and read back after a successful capture.
     */
    String mCurrentPhotoPath = null;

    /**
     * 实例化对象并传入对应的 Activity
     * @param activity
     */
    public ImageUploader(Activity activity) {
        this.activity = activity;
    }

    /**
     * 为 Android 5.0 以上提供，供重写 Activity 中的 openFileChooser 使用
     * @param filePathCallback
     */
    public void openFileChooserImplForAndroid5(ValueCallback<Uri[]> filePathCallback) {
        mUploadCallbackAboveL = filePathCallback;
        // The dialog must be built and shown on the UI thread, because this method may be called
        // from another thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchTakePictureIntent();
            }
        });
    }

    /**
     * 为 Android 5.0 以下的提供，供重写 Activity 中的 openFileChooser 使用
     * @param uploadMsg
     */
    public void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dispatchTakePictureIntent();
            }
        });
    }

    /**
     * 打开相机或图片选择对话框
     */
    private void dispatchTakePictureIntent() {
        String[] items = new String[] { "拍照", "相册"};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("选择图片方式");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is the first entry of items; any other index opens the gallery.
                if (which == 0) {
                    try {
                        takePhoto();
                    } catch (Exception e) {
                        Log.e("console", "拍照异常", e);
                        Toast.makeText(activity, "该设备上相机异常", Toast.LENGTH_SHORT).show();
                        // Without this the pending callback would stay unanswered after a camera
                        // failure.
                        receiveNull();
                    }
                } else {
                    choosePic();
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        // A back press or an outside tap cancels the dialog, and answering null here lets the
        // WebView open a chooser again later; dismiss() after a pick does not call this listener.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                receiveNull();
            }
        });
        builder.show();
    }

    /**
     * 以 null 回答等待中的回调，无论是 Android 5.0 以上还是以下的
     */
    private void receiveNull() {
        // Both callbacks are checked, because either one may be the pending one.
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }

    /**
     * 启动相机照相
     */
    private void takePhoto() throws Exception {
        // Below API 24 no photo is taken; the caller's catch shows a toast and answers null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            throw new Exception("系统版本过低");
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The callback stays pending here; onRequestPermissionsResult calls takePhoto again
            // once access is granted, or answers null if it is denied.
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CAMERA}, ASK_CAMERA);
        } else {
            File file = createImageFile();
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider"; otherwise getUriForFile throws and the caller answers null.
            Uri photoUri = FileProvider.getUriForFile(activity, activity.getPackageName()+".fileprovider", file);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes into the file, which is why the result is later
            // read from mCurrentPhotoPath.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            activity.startActivityForResult(takePictureIntent, PHOTO_RSP_CODE);
        }
    }

    /**
     * 提供给 Activity 中重写的 onRequestPermissionsResult 使用
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == ASK_CAMERA) {
            // An empty grantResults counts as a denial.
            if (grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    takePhoto();
                } catch (Exception e) {
                    Log.e("console", "拍照异常", e);
                    Toast.makeText(activity, "相机异常", Toast.LENGTH_SHORT).show();
                    receiveNull();
                }
            } else {
                Toast.makeText(activity, "请打开相机权限", Toast.LENGTH_SHORT).show();
                receiveNull();
            }
        }
    }

    /**
     * 启动图片选择
     */
    private void choosePic(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        Intent chooser = Intent.createChooser(i, null);
        activity.startActivityForResult(chooser, CHOOSE_RSP_CODE);
    }

    /**
     * 图片保存的路径
     * @return
     * @throws IOException
     */
    private File createImageFile() throws IOException {
        // 应用专属外部存储下的图片目录
        File dir = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "take_photo");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The same name is used every time, so each capture overwrites the previous photo.
        File file = new File(dir, "default_image.jpg");
        mCurrentPhotoPath = file.getPath();
        return file;
    }

    /**
     * 需要在 Activity 中重写 onActivityResult，并提供本函数，否则不起作用
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes belong to the host Activity and are left alone.
        if (requestCode != PHOTO_RSP_CODE && requestCode != CHOOSE_RSP_CODE) {
            return;
        }
        if (mUploadMessage == null && mUploadCallbackAboveL == null) {
            return;
        }
        Uri uri = null;
        // The data URI is taken only on success.
        if (data != null && resultCode == Activity.RESULT_OK) {
            uri = data.getData();
        }

        // The array path handles both request codes itself and reads camera output from the file,
        // so the uri above is only used on the older path.
        if(mUploadCallbackAboveL != null){
            onActivityResultAboveL(requestCode, resultCode, data);
        } else if(mUploadMessage != null){
            if (uri != null) {
                mUploadMessage.onReceiveValue(uri);
            } else {
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        }
    }

    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (mUploadCallbackAboveL == null) {
            return;
        }
        Log.i("console", "requestCode=" + requestCode);
        Uri result = null;
        // As above, a picture is taken only on success; a cancel answers null.
        if (requestCode == PHOTO_RSP_CODE && resultCode == Activity.RESULT_OK) {
            // For the camera, success alone is enough, because the picture is already in the file
            // named by mCurrentPhotoPath.
            result =  Uri.fromFile(new File(mCurrentPhotoPath));
        } else if (requestCode == CHOOSE_RSP_CODE && resultCode == Activity.RESULT_OK && data != null) {
            result = data.getData();
        }
        Log.i("console", "result=" + result);
        // A missing result is answered with null rather than an empty array.
        if (result != null) {
            mUploadCallbackAboveL.onReceiveValue(new Uri[] {result});
        } else {
            mUploadCallbackAboveL.onReceiveValue(null);
        }
        mUploadCallbackAboveL=null;
    }
}
