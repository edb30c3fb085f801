/*
 * Wraps the private app preferences file. A generic put stores booleans as booleans and everything
 * else as text, and typed accessors cover the notification tip flag, the saved phone number and
 * the per-mode video flags.
 */
package com.solvotro.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvotro.base.util.AppContextHolder;

/**
 * 应用设置的保存
 */
public class PreferenceUtils {

    private static final String KEY_NOTIFICATION_TIP_SHOWN = "notification_tip_shown";
    private static final String KEY_TELEPHONE = "telephone";
    private static final String KEY_VIDEO_SHOWN = "video_shown_";

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static void put(String key, Object value) {
        if (value instanceof Boolean) {
            prefs().edit().putBoolean(key, (Boolean) value).apply();
        } else {
            // Non-boolean values become text, so an int 5 is stored as "5" and null as "null".
            // Reading a boolean key through getString throws ClassCastException.
            prefs().edit().putString(key, String.valueOf(value)).apply();
        }
    }

    public static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    public static boolean isNotificationTipShown() {
        return prefs().getBoolean(KEY_NOTIFICATION_TIP_SHOWN, false);
    }

    public static void setNotificationTipShown(boolean shown) {
        put(KEY_NOTIFICATION_TIP_SHOWN, shown);
    }

    public static void saveTelephone(String telephone) {
        put(KEY_TELEPHONE, telephone);
    }

    /**
     * 该测量方式（MapMode 序号）的教学视频是否已自动播放过
     */
    public static boolean isVideoShown(int mode) {
        // Keys are built per mode, so mode 2 reads video_shown_2 and defaults to false.
        return prefs().getBoolean(KEY_VIDEO_SHOWN + mode, false);
    }

    public static void setVideoShown(int mode, boolean shown) {
        put(KEY_VIDEO_SHOWN + mode, shown);
    }
}
