/*
 * Keeps page cookies as name-value strings in a private preferences file named cookies, which is
 * separate from the app settings file. WebViewUtil reads all of them back before a page loads.
 */
package com.solvotro.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.solvotro.base.util.AppContextHolder;

import java.util.Map;

/**
 * 页面的 cookie（名 -> 值），由 WebViewUtil 同步到 WebView
 */
public class CookieUtils {

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences("cookies", Context.MODE_PRIVATE);
    }

    public static void save(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> getAll() {
        // The unchecked cast relies on values written through save being strings.
        return (Map<String, String>) prefs().getAll();
    }

    public static void clear() {
        prefs().edit().clear().apply();
    }
}
