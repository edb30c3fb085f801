/*
 * Lists nearby BLE devices while a scan runs and connects to the one tapped. initData starts the
 * scan, and each device found is added once, on the UI thread. A list row's index maps straight
 * onto devices, and onDestroy stops the scan. start opens the page and can ask it to close itself
 * after connecting.
 */
package com.solvotro.common.ui.activity.bluetooth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.solvotro.common.CommonApplication
import com.solvotro.common.R
import com.solvotro.common.component.ble.BleController
import com.solvotro.common.ui.activity.BaseActivity
import cn.com.heaton.blelibrary.ble.model.BleDevice

/**
 * 蓝牙设备列表：扫描到的设备，点击连接
 */
class BluetoothConnectListActivityV2 : BaseActivity() {

    /**
     * Kept in the same order as the adapter rows, so a row position indexes this list.
     */
    private val devices = ArrayList<BleDevice>()
    private lateinit var lvDevices: ListView
    private lateinit var adapter: ArrayAdapter<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_connect_list)
        initTitleBar("连接蓝牙设备")
        initComponent()
    }

    override fun onDestroy() {
        super.onDestroy()
        CommonApplication.appBle.stopScan()
    }

    override fun initViews() {
        lvDevices = findViewById(R.id.lv_devices)
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList())
        lvDevices.adapter = adapter
    }

    override fun setListener() {
        lvDevices.setOnItemClickListener { _, _, position, _ ->
            BleController.connect(devices[position])
            // True only when the launcher passed true through start; otherwise the page stays open
            // after connecting.
            if (intent.getBooleanExtra(KEY_FINISH_AFTER_CONNECT, false)) {
                finish()
            }
        }
    }

    override fun initData() {
        CommonApplication.appBle.startScan { device: BleDevice ->
            runOnUiThread {
                // Devices are matched by address, so repeated scan reports of one device add a
                // single row.
                if (devices.none { it.bleAddress == device.bleAddress }) {
                    devices.add(device)
                    adapter.add(device.bleName + "\n" + device.bleAddress)
                }
            }
        }
    }

    companion object {
        private const val KEY_FINISH_AFTER_CONNECT = "finish_after_connect"

        @JvmStatic
        fun start(context: Context, finishAfterConnect: Boolean) {
            context.startActivity(Intent(context, BluetoothConnectListActivityV2::class.java)
                .putExtra(KEY_FINISH_AFTER_CONNECT, finishAfterConnect))
        }
    }
}
