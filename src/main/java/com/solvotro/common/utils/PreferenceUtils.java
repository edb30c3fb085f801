package com.solvotro.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvotro.base.util.AppContextHolder;

/**
 * 应用设置的保存
 */
public class PreferenceUtils {

    private static final String KEY_VIDEO_SHOWN = "video_shown_";

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    /**
     * 该测量方式（MapMode 序号）的教学视频是否已自动播放过
     */
    public static boolean isVideoShown(int mode) {
        return prefs().getBoolean(KEY_VIDEO_SHOWN + mode, false);
    }

    public static void setVideoShown(int mode, boolean shown) {
        prefs().edit().putBoolean(KEY_VIDEO_SHOWN + mode, shown).apply();
    }
}
