/*
 * Static device checks and hand-offs to the system. They cover GPS provider state, the location
 * settings screen, media scanning of saved files, the installed version code that AppUpdater
 * compares against, and whether a ready SIM allows one-tap login.
 */
package com.solvotro.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solvotro.base.util.AppContextHolder;

import java.io.File;

/**
 * GPS 开关及其他设备相关工具
 */
public class GpsUtils {

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off instead of throwing.
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 打开系统定位设置
     */
    public static void openGpsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets a non-Activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    /**
     * 通知媒体库扫描文件（照片进相册）
     */
    public static void scanFile(File file) {
        // A null MIME type lets the scanner go by the file extension, and no completion callback
        // is registered.
        MediaScannerConnection.scanFile(AppContextHolder.getContext(), new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * 本应用的版本号
     */
    public static int getVersionId() {
        Context context = AppContextHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the running app's own package, and its checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 一键登录需要可用的 SIM 卡
     */
    public static boolean isOneKeyLoginAvailable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only the READY state counts; absent, locked or unknown SIM states return false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
