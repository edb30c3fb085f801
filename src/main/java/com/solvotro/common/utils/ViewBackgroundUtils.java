/*
 * Builds a fresh GradientDrawable on every call and sets it as a view's background. It takes
 * either one corner radius and a fill colour, or per-corner radii with a stroke and a fill colour.
 */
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

    /**
     * 各角圆角不同的背景：radii 依次为左上、右上、右下、左下各两个值，可带描边
     */
    public static void setCornersBackground(View view, float[] radii, int strokeWidth, int strokeColor, int color) {
        GradientDrawable drawable = new GradientDrawable();
        // radii must hold eight values, an x and a y radius for each corner.
        drawable.setCornerRadii(radii);
        drawable.setStroke(strokeWidth, strokeColor);
        drawable.setColor(color);
        view.setBackground(drawable);
    }
}
