/*
 * Shows a short toast on the holder's context; null or empty messages are skipped.
 */
package com.solvotro.common.utils;

import android.text.TextUtils;
import android.widget.Toast;

import com.solvotro.base.util.AppContextHolder;

public class ToastUtils {

    public static void show(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(AppContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
