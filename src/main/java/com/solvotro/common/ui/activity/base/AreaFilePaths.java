package com.solvotro.common.ui.activity.base;

import com.solvotro.base.util.AppContextHolder;

import java.io.File;

/**
 * 区域文件的位置
 */
public class AreaFilePaths {

    /**
     * 旧的区域缓存文件
     */
    public static String AREA_CACHE_FILE = new File(AppContextHolder.getContext().getCacheDir(), "area_cache").getPath();

    /**
     * 区域压缩包解压目录
     */
    public static String AREA_EXTRACT_DIR = new File(AppContextHolder.getContext().getCacheDir(), "area_extract").getPath();
}
