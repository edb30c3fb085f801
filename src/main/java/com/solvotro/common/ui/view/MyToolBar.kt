/*
 * Home toolbar laid out in code as three text cells: left text, a centered title and right text,
 * each with its own setter. Clicks on the left cell take a plain View.OnClickListener. Clicks on
 * the right cell go to an OnRightClickListener.
 */
package com.solvotro.common.ui.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solvotro.common.R

/**
 * 首页工具栏：左侧蓝牙状态、标题、右侧按钮
 */
class MyToolBar(context: Context?) : LinearLayout(context) {

    interface OnRightClickListener {
        fun onRightClick()
    }

    private val leftView = TextView(context)
    private val titleView = TextView(context)
    private val rightView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
        // 12 dp converted by screen density, for example 36 px at density 3.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        for (view in arrayOf(leftView, titleView, rightView)) {
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.title_text))
            // Width 0 with weight 1 gives each cell a third of the row, whatever its text length.
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        titleView.gravity = Gravity.CENTER
        rightView.gravity = Gravity.END
    }

    fun setLeftText(text: String) {
        leftView.text = text
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setRightText(text: String) {
        rightView.text = text
    }

    fun setLeftClickListener(listener: View.OnClickListener) {
        leftView.setOnClickListener(listener)
    }

    fun setClickListener(listener: OnRightClickListener) {
        rightView.setOnClickListener { listener.onRightClick() }
    }
}
