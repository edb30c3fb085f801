/*
 * Plain web page screen built on BaseWebView. It loads the address passed in the Key_Web_Url extra
 * and binds the JS bridge objects to its webview. It closes itself through webViewFinish or when a
 * MainWebLoadUrlEvent arrives. Both bingerJsInteraceHander overloads do nothing here.
 */
package com.solvotro.common.ui.activity.web;

import android.content.Context;
import android.os.Bundle;

import com.solvotro.common.R;
import com.solvotro.common.model.event.MainWebLoadUrlEvent;
import com.solvotro.common.webbrower.BaseWebView;
import com.solvotro.common.webbrower.JSFunctionEnum;
import com.solvotro.common.webbrower.impl.JsWebViewInteractorImpl;
import com.solvotro.common.webbrower.impl.WebViewConfigInteractorImpl;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 普通网页：打开 Key_Web_Url
 */
public class WebViewActivity extends BaseWebView {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initTitleBar("");
        initComponent();
    }

    @Override
    protected void initViews() {
        findViews();
        binderJsInterace();
    }

    @Override
    protected void initData() {
        // A missing extra leaves url_load null; it is set before initWebView and showNetWorkState
        // run.
        url_load = getIntent().getStringExtra("Key_Web_Url");
        initWebView();
        showNetWorkState();
    }

    @Override
    public void binderJsInterace() {
        webViewConfigInteractor = new WebViewConfigInteractorImpl(webview, mContext);
        jsWebViewInteractor = new JsWebViewInteractorImpl(mContext, webview, this);
        // Registered as a lifecycle observer, so the JS interactor receives this activity's
        // lifecycle events.
        getLifecycle().addObserver(jsWebViewInteractor);
    }

    @Override
    public void webViewFinish() {
        finish();
    }

    @Override
    public void bingerJsInteraceHander(JSFunctionEnum jsf) {
        // 本页不处理退出登录
    }

    @Override
    public void bingerJsInteraceHander(String jsonData) {
        // 本页不提供分享
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * 页面要主页面加载地址：关闭本页，回到主页面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainWebLoadUrl(MainWebLoadUrlEvent event) {
        // EventBus delivers this on the main thread, and the page simply closes.
        finish();
    }
}
