/*
 * Copies every saved cookie into the X5 CookieManager for one address, writing each as name=value,
 * for example ticketCookie=token. It then calls flush so the manager persists them.
 */
package com.solvotro.common.webbrower;

import android.text.TextUtils;

import com.solvotro.common.utils.CookieUtils;
import com.tencent.smtt.sdk.CookieManager;

import java.util.Map;

public class WebViewUtil {

    /**
     * 把保存的 cookie 同步到 WebView
     */
    public static void webviewSyncCookie(String url) {
        // A null or empty address is skipped, leaving the manager untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> cookie : CookieUtils.getAll().entrySet()) {
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        cookieManager.flush();
    }
}
