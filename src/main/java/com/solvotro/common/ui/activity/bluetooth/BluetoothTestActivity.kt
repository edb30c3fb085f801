/*
 * Lists ear tags reported over Bluetooth for testing. The activity registers with EventBus in
 * onCreate and unregisters in onDestroy; while registered, onBleReadEvent throttles incoming
 * BleReadEvents and passes each accepted tag through addScanLog, which timestamps it, hides the
 * empty-state tip and adds a new TextView at the top of ll_info. A BlueDeviceDisconnect event
 * opens a dialog that can only be closed by ending the activity.
 */
package com.solvotro.common.ui.activity.bluetooth

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solvotro.common.R
import com.solvotro.common.model.event.BleReadEvent
import com.solvotro.common.model.event.BlueDeviceDisconnect
import com.solvotro.common.ui.activity.BaseActivity
import com.solvotro.common.utils.Utils
import com.solvotro.common.utils.dialog.DialogHelper
import java.text.SimpleDateFormat
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BluetoothTestActivity : BaseActivity() {
    /**
     * Every accepted entry is added here; 20 is only the starting capacity, not a limit.
     */
    private val messageList: ArrayList<String> = ArrayList(20)
    /**
     * Starts at 0, so the first event always passes the one-second check.
     */
    private var lastRequestTime: Long = 0 //上次请求时间


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth_test)

        initTitleBar("测试蓝牙连接")

        EventBus.getDefault().register(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this)
    }

    /**
     * sdk拿到扫描到的信息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleReadEvent(event: BleReadEvent?) {
        if(event==null){
            return
        }
        // Events within one second of the last accepted one are dropped. Example: accepted at 5000
        // ms, then 5800 is dropped (800 < 1000) and 6000 is accepted (1000 is not < 1000).
        if ((System.currentTimeMillis() - lastRequestTime) < 1000) {
            return
        }
        lastRequestTime = System.currentTimeMillis()
        addScanLog(event.getEarMark())

    }

    @SuppressLint("SimpleDateFormat")
    private fun addScanLog(msg:String){
        val date = Date(System.currentTimeMillis())
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val time = f.format(date)
        val data = time + "\n" + "扫描到耳标：" + msg

        messageList.add(data)
        if (messageList.size > 0) {
            if (findViewById<TextView>(R.id.tv_tips).visibility == View.VISIBLE) {
                findViewById<TextView>(R.id.tv_tips).visibility = View.GONE

            }
        }
        // The list is only used for the size check; the text on screen comes from the views added
        // here.
        addInfoView(data)

    }
    private fun addInfoView(info:String) {
        val textView = TextView(mContext)
        textView.setText(info)
        textView.setTextSize(15F)
        var params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = Utils.dp2px(mContext, 10F)
        textView.layoutParams = params
        val ll_info = findViewById<LinearLayout>(R.id.ll_info)
        // Index 0 puts each new entry above the older ones, so the newest tag is shown first.
        ll_info.addView(textView, 0);
    }

    /**
     * 连接断开
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBlueDeviceDisconnect(event:BlueDeviceDisconnect?) {

        // Not cancelable, so the only way out is the button, which calls finish().
        DialogHelper.createDialog(mContext, "设备连接状态发生变化，请重新进入本页面", "确定", "", { finish() }, null)
            .title(R.string.dialog_title, null)
            .cancelable(false)
            .show()
    }

    override fun initData() {

    }

    override fun initViews() {


    }

    override fun setListener() {

    }


}
