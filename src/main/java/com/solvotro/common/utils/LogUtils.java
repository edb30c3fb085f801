/*
 * Debug logging under one fixed tag; a null message logs as the text null.
 */
package com.solvotro.common.utils;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "solvotro";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
