package com.solvotro.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvotro.base.util.AppContextHolder;

/**
 * 本地设置
 */
public class PreferenceUtils {

    private static final String NAME = "app_preference";
    private static final String KEY_VIDEO_SHOWN = "video_shown_";

    private static SharedPreferences preferences() {
        return AppContextHolder.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 该测量方式的教学视频是否已自动播放过
     */
    public static boolean isVideoShown(int mode) {
        return preferences().getBoolean(KEY_VIDEO_SHOWN + mode, false);
    }

    public static void setVideoShown(int mode, boolean shown) {
        preferences().edit().putBoolean(KEY_VIDEO_SHOWN + mode, shown).apply();
    }
}
