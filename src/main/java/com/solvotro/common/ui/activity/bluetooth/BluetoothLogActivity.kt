/*
 * Shows a read-only log screen: after the title bar is set, initComponent leads to initViews,
 * which fills a single TextView with the text from SheepCodeUtils.getLocalLog().
 */
package com.solvotro.common.ui.activity.bluetooth

import android.os.Bundle
import android.widget.TextView
import com.solvotro.common.R
import com.solvotro.common.ui.activity.BaseActivity
import com.solvotro.common.webbrower.impl.SheepCodeUtils

/**
 * H5耳标交互日志
 */
class BluetoothLogActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_log)

        initTitleBar("H5耳标交互日志")

        initComponent()

    }

    override fun initViews() {
        var tvLog = findViewById<TextView>(R.id.tvLog)

        // The log is read once, when the screen is built, so entries added while it stays open do
        // not appear until it is reopened.
        tvLog.setText(SheepCodeUtils.getLocalLog())

    }

    override fun initData() {

    }

    override fun setListener() {

    }


}
