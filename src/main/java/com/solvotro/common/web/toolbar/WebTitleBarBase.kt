/*
 * Holds a web screen's toolbar layer. attach stores the activity, the page and the bottom frame,
 * setters add the two toolbars, and subclasses override the empty page hooks. Every reference
 * stays null until attach or its setter runs, which the nullable getters pass on to callers.
 */
package com.solvotro.common.web.toolbar

import android.app.Activity
import android.widget.FrameLayout
import com.solvotro.common.ui.activity.bluetooth.BluetoothConnectListActivityV2
import com.solvotro.common.ui.view.MyToolBar
import com.solvotro.common.ui.view.SwitchScanMsgToolBar
import com.tencent.smtt.sdk.WebView

/**
 * H5界面的工具栏层：持有页面、工具栏所在的底层布局和两个工具栏
 */
open class WebTitleBarBase {

    private var activity: Activity? = null
    private var webView: WebView? = null
    private var lowestLayer: FrameLayout? = null
    private var myToolBar: MyToolBar? = null
    private var switchToolBar: SwitchScanMsgToolBar? = null

    open fun attach(activity: Activity, webView: WebView, lowestLayer: FrameLayout) {
        this.activity = activity
        this.webView = webView
        this.lowestLayer = lowestLayer
    }

    open fun updateLeftMsg(msg: String) {
    }

    open fun onPageFinished(finishUrl: String, title: String) {
    }

    fun getActivity(): Activity? = activity

    fun getWebView(): WebView? = webView

    fun getLowestLayer(): FrameLayout? = lowestLayer

    fun getMyToolBar(): MyToolBar? = myToolBar

    fun setMyToolBar(toolBar: MyToolBar) {
        myToolBar = toolBar
    }

    fun getSwitchToolBar(): SwitchScanMsgToolBar? = switchToolBar

    fun setSwitchToolBar(toolBar: SwitchScanMsgToolBar) {
        switchToolBar = toolBar
    }

    /**
     * 切换蓝牙设备
     */
    fun switchDevice() {
        // Does nothing before attach, since the activity is still null.
        activity?.let { BluetoothConnectListActivityV2.start(it, true) }
    }

    /**
     * 移除当前显示的工具栏
     */
    fun resetToolBar() {
        // Clears the frame's child views but keeps the toolbar references set earlier.
        lowestLayer?.removeAllViews()
    }
}
