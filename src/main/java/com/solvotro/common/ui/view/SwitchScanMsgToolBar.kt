/*
 * Toolbar built in code with three equal cells: a fixed switch-device text, a centered title and a
 * right-aligned search text. setClickListener routes the switch cell to onSwitchClick and the
 * search cell to onSearchPageClick. switchView is public, so other code can reach that cell
 * directly.
 */
package com.solvotro.common.ui.view

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.solvotro.common.R

/**
 * 切换设备、搜索工具栏
 */
class SwitchScanMsgToolBar(context: Context?) : LinearLayout(context) {

    interface OnToolBarClickListener {
        fun onSwitchClick()
        fun onSearchClick()
        fun onSearchPageClick()
    }

    val switchView = TextView(context)
    private val titleView = TextView(context)
    private val searchView = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary))
        // 12 dp in pixels, for example 24 px at density 2.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        switchView.text = "切换设备"
        searchView.text = "搜索"
        for (view in arrayOf(switchView, titleView, searchView)) {
            view.setTextColor(ContextCompat.getColor(getContext(), R.color.title_text))
            // Width 0 with weight 1 splits the row into equal thirds.
            addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        titleView.gravity = Gravity.CENTER
        searchView.gravity = Gravity.END
    }

    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setClickListener(listener: OnToolBarClickListener) {
        switchView.setOnClickListener { listener.onSwitchClick() }
        searchView.setOnClickListener { listener.onSearchPageClick() }
    }
}
