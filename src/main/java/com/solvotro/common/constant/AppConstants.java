/*
 * Shared static values. SIGN_SALT comes from AppConfig and both paths come from the context in
 * AppContextHolder, so the class must first be touched after BaseApplication.onCreate has run.
 * needShowLogoutTip is set by LoginController.clear.
 */
package com.solvotro.common.constant;

import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.config.AppConfig;

import java.io.File;

public class AppConstants {

    /**
     * 登录失效，需要提示用户
     */
    public static boolean needShowLogoutTip = false;

    /**
     * 请求签名的盐，与服务器约定
     */
    public static String SIGN_SALT = AppConfig.getInstance().signSalt;

    /**
     * 区域数据目录
     */
    public static String AREA_DATA_PATH = new File(AppContextHolder.getContext().getFilesDir(), "area").getPath();

    /**
     * 图片（截图）保存目录，取应用外部存储目录，系统会建好该目录
     */
    public static final String IMAGE_PATH = AppContextHolder.getContext().getExternalFilesDir("image").getAbsolutePath();
}
