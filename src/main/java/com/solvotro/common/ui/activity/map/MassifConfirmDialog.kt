/*
 * Confirmation dialog for a new plot: it shows area, address and position, and lets the user edit
 * the name. It then passes the name and area to a callback.
 */
package com.solvotro.common.ui.activity.map

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import com.solvotro.common.R

/**
 * 新建地块确认：显示面积、地址、位置，填写名称
 */
class MassifConfirmDialog(context: Context) : Dialog(context) {

    interface ConfirmCallback {
        fun onCancel()

        fun onConfirm(name: String, area: Double)
    }

    companion object {
        /** 地块配置接口给出的待建地块名称，作为名称的默认值 */
        private var config = ""

        /**
         * Shared by every dialog and read only in init, so it must be set before a dialog is
         * created; null becomes empty.
         */
        fun setConfig(value: String?) {
            config = value ?: ""
        }
    }

    private val etName: EditText
    private var area = 0.0
    private var callback: ConfirmCallback? = null

    init {
        setContentView(R.layout.dialog_massif_confirm)
        setCancelable(false)
        etName = findViewById(R.id.et_name)
        etName.setText(config)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { callback?.onCancel() }
        // Neither button closes the dialog here. The area sent is the last value given to setData,
        // or 0.0 if setData was never called.
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            callback?.onConfirm(etName.text.toString().trim(), area)
        }
    }

    fun setData(area: Double, address: String, position: String) {
        this.area = area
        findViewById<TextView>(R.id.tv_area).text = "$area 亩"
        findViewById<TextView>(R.id.tv_address).text = address
        findViewById<TextView>(R.id.tv_position).text = position
    }

    fun setCallback(callback: ConfirmCallback) {
        this.callback = callback
    }
}
