/*
 * Starts the camera app with an output file in the app's external pictures directory and keeps
 * that file in a static field. BaseWebView routes results carrying REQUEST_CODE to its page
 * handler, and each capture replaces the previous file reference.
 */
package com.solvotro.common.view.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

/**
 * 拍照：照片存到应用的图片目录
 */
public class ImageCaptureHelper {

    public static final int REQUEST_CODE = 1004;

    /**
     * 最近一次拍照的文件
     */
    public static File photoFile;

    public static void capture(Activity activity) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        photoFile = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
