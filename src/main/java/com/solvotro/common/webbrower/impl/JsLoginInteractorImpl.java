/*
 * Turns the page's login outcome into EventBus events. On success, the redirect address is stored
 * in a static field before the event is posted, so subscribers find it already set; a missing
 * redirectUrl leaves the field null.
 */
package com.solvotro.common.webbrower.impl;

import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.model.event.LoginCancelEvent;
import com.solvotro.common.model.event.LoginSuccessEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 页面的登录结果
 */
public class JsLoginInteractorImpl {

    /**
     * 登录成功后要打开的地址，空则回首页
     */
    public static String redirectUrl;

    static void loginSuccess(JSONObject data) {
        redirectUrl = data.getString("redirectUrl");
        EventBus.getDefault().post(new LoginSuccessEvent());
    }

    static void loginCancel() {
        EventBus.getDefault().post(new LoginCancelEvent());
    }
}
