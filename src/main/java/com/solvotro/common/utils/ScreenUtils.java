/*
 * Reads the current display width in pixels from the holder context's resources.
 */
package com.solvotro.common.utils;

import com.solvotro.base.util.AppContextHolder;

public class ScreenUtils {

    /**
     * 屏幕宽度（像素）
     */
    public static int getScreenWidth() {
        return AppContextHolder.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
