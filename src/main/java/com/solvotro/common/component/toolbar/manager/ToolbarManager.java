/*
 * Singleton front for a WebTitleBarHandler created in init, which receives page loads, the
 * Bluetooth device name and logouts. Each call is ignored before init or after release, and a new
 * init replaces the previous handler.
 */
package com.solvotro.common.component.toolbar.manager;

import android.app.Activity;
import android.widget.FrameLayout;

import com.solvotro.common.web.toolbar.WebTitleBarHandler;
import com.tencent.smtt.sdk.WebView;

/**
 * 顶部工具栏：页面变化、蓝牙名称、会话变化交给 WebTitleBarHandler
 */
public class ToolbarManager {

    private static final ToolbarManager instance = new ToolbarManager();

    private WebTitleBarHandler handler;

    public static ToolbarManager getInstance() {
        return instance;
    }

    public void init(Activity activity, WebView webView, FrameLayout toolBarLayer) {
        handler = new WebTitleBarHandler();
        handler.attach(activity, webView, toolBarLayer);
    }

    public void onPageChanged(String url, String title) {
        if (handler != null) {
            handler.onPageFinished(url, title);
        }
    }

    public void setBleName(String name) {
        if (handler != null) {
            handler.updateLeftMsg(name);
        }
    }

    /**
     * 退出登录后去掉工具栏，由下一个页面重新显示
     */
    public void onSessionChanged(boolean loggedIn) {
        // Only a logout resets the toolbar; a login notification does nothing here.
        if (handler != null && !loggedIn) {
            handler.resetToolBar();
        }
    }

    public void release() {
        handler = null;
    }
}
