/*
 * Resizes a bitmap to exact pixel dimensions with filtering on, ignoring aspect ratio.
 */
package com.solvotro.common.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * 缩放到指定宽高
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
