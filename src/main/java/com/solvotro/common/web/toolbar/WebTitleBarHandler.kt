/*
 * Builds two toolbars for an H5 web page and picks which one sits in the lowest layer. attach
 * calls setupToolBars: MyToolBar gets a settings button that loads the settings URL and a left
 * label showing Bluetooth status that opens the device list, and SwitchScanMsgToolBar gets a
 * search-page link with its switch view hidden. onPageFinished then shows the search toolbar, the
 * home toolbar or neither, depending on the URL. The status text lives in the companion, so every
 * instance shares it.
 */
package com.solvotro.common.web.toolbar

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import com.solvotro.common.config.AppConfig
import com.solvotro.common.component.api.manager.ApiManager
import com.solvotro.common.ui.activity.bluetooth.BluetoothConnectListActivityV2
import com.solvotro.common.ui.view.MyToolBar
import com.solvotro.common.ui.view.SwitchScanMsgToolBar
import com.tencent.smtt.sdk.WebView

/**
 * H5界面处理Titlebar
 */

class WebTitleBarHandler : WebTitleBarBase() {

    /**
     * super.attach runs first because setupToolBars reads getActivity().
     */
    override fun attach(activity: Activity, webView: WebView, lowestLayer: FrameLayout) {
        super.attach(activity, webView, lowestLayer)
        setupToolBars()
    }

    private fun setupToolBars() {
        //首页、设置
        this.setMyToolBar(MyToolBar(this.getActivity()))
        this.getMyToolBar()?.apply {
            setRightText("设置")
        }
        this.getMyToolBar()?.setClickListener(object : MyToolBar.OnRightClickListener {

            override fun onRightClick() {
                //跳转设置页面
                getWebView()?.loadUrl(ApiManager.getInstance().getSettingUrl())

            }
        })

        //切换设备、开始扫码、结束扫码、搜索菜单栏
        setSwitchToolBar(SwitchScanMsgToolBar(this.getActivity()))
        // The switch button is hidden, so onSwitchClick is only reached if this view is made
        // visible again.
        getSwitchToolBar()?.switchView?.visibility = View.GONE
        getSwitchToolBar()?.setClickListener(object : SwitchScanMsgToolBar.OnToolBarClickListener {
            override fun onSwitchClick() {
                switchDevice()
            }

            override fun onSearchClick() {
                //空实现
            }

            override fun onSearchPageClick() {
                //跳转搜索页面
                getWebView()?.loadUrl(ApiManager.getInstance().getSearchUrl())
            }
        })

        //蓝牙连接状态
        getMyToolBar()?.setLeftText(if (TextUtils.isEmpty(leftMsg)) "蓝牙未连接" else leftMsg)
        getMyToolBar()?.setLeftClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                var context = getActivity()
                if (context != null) {
                    // Runs only while the handler still has an activity; a null activity makes the
                    // tap do nothing.
                    BluetoothConnectListActivityV2.start(context, true)
                }
            }
        })
    }

    /**
     * Stores the text in the shared leftMsg, so a toolbar built later starts with this status
     * instead of "蓝牙未连接".
     */
    override fun updateLeftMsg(msg: String) {
        super.updateLeftMsg(msg)
        leftMsg = msg;
        getMyToolBar()?.setLeftText(leftMsg)

    }

    /**
     * listMainTab[1] needs at least two entries in the list, or the lookup throws.
     */
    override fun onPageFinished(finishUrl: String, title: String) {
        super.onPageFinished(finishUrl, title)
        //搜索
        val searchUrl = AppConfig.getInstance().listMainTab[1]
        // The search check runs first, so a URL matching both patterns gets the search toolbar.
        // Other pages get no custom toolbar.
        if (finishUrl.contains(searchUrl)) {
            resetToolBar()
            getSwitchToolBar()?.apply {
                setTitle(title)
                // The lowest layer is emptied before the toolbar is added, so only one toolbar is
                // shown at a time.
                getLowestLayer()?.removeAllViews()
                getLowestLayer()?.addView(this)

            }
        } else if (finishUrl.contains(".solvotro.com/#/index/base")) {
            //首页
            getMyToolBar()?.apply {
                // Example: a URL containing ".solvotro.com/#/index/base" that lacks the search
                // entry gets MyToolBar, titled with the page title.
                setTitle(title)
                getLowestLayer()?.removeAllViews()
                getLowestLayer()?.addView(this)

            }
        } else {
            resetToolBar()
        }
    }

    companion object {
        /**
         * Starts empty; while it is empty, setupToolBars shows "蓝牙未连接".
         */
        var leftMsg: String = ""
    }

}
