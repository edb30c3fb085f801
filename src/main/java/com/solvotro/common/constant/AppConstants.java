package com.solvotro.common.constant;

import com.solvotro.base.util.AppContextHolder;

/**
 * 常量
 */
public class AppConstants {

    /**
     * 图片（截图）保存目录，取应用外部存储目录，系统会建好该目录
     */
    public static final String IMAGE_PATH = AppContextHolder.getContext().getExternalFilesDir("image").getAbsolutePath();
}
