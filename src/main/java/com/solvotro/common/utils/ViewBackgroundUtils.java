package com.solvotro.common.utils;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * 代码设置的背景
 */
public class ViewBackgroundUtils {

    /**
     * 圆角纯色背景
     */
    public static void setRoundBackground(View view, int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        view.setBackground(drawable);
    }
}
