/*
 * Configures a WebView for the app's pages. setWebViewConfig turns on JavaScript, DOM storage and
 * file access and appends the package name to the user agent. setCookieConfig makes the shared
 * cookie manager accept first- and third-party cookies for this view, and setJSInterfaceConfig
 * exposes the bridge under AppJs.
 */
package com.solvotro.common.webbrower.impl;

import android.content.Context;

import com.solvotro.common.utils.LogUtils;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

/**
 * WebView 设置：js、存储、cookie 和 js 交互对象
 */
public class WebViewConfigInteractorImpl {

    private final WebView webview;
    private final Context mContext;

    public WebViewConfigInteractorImpl(WebView webview, Context mContext) {
        this.webview = webview;
        this.mContext = mContext;
    }

    public void setWebViewConfig() {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The package name follows the current agent after a space, so each call appends it once
        // more.
        settings.setUserAgentString(settings.getUserAgentString() + " " + mContext.getPackageName());
    }

    public void setCookieConfig(String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webview, true);
    }

    public void setJSInterfaceConfig(String url, JsWebViewInteractorImpl interactor) {
        LogUtils.log("js交互对象 " + JsWebViewInteractorImpl.JS_NAME + "：" + url);
        // A page sees the object only after a load that follows this call, so the call has to run
        // before the page is loaded.
        webview.addJavascriptInterface(interactor, JsWebViewInteractorImpl.JS_NAME);
    }
}
