/*
 * Sets an activity's status bar to the app's colorPrimaryDark color; the single shared instance
 * comes from getInstance.
 */
package com.solvotro.common.strategy.theme

import android.app.Activity
import androidx.core.content.ContextCompat
import com.solvotro.common.R

/**
 * 状态栏颜色与主题一致
 */
class ThemeCompat {

    fun applyStatusBar(activity: Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.colorPrimaryDark)
    }

    companion object {
        private val instance = ThemeCompat()

        fun getInstance(): ThemeCompat = instance
    }
}
