package com.solvotro.common.controller.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.utils.PreferenceUtils;

/**
 * 登录状态与登录入口；登录页是 H5 页面，在主网页中打开
 */
public class LoginController {

    private static final String KEY_LOGIN_INFO = "login_info";

    /**
     * 保存的登录信息中有用户 token 即为已登录
     */
    public static boolean isLogin() {
        String json = PreferenceUtils.getString(KEY_LOGIN_INFO);
        JSONObject userInfo = TextUtils.isEmpty(json) ? null : JSON.parseObject(json).getJSONObject("userInfo");
        return userInfo != null && !TextUtils.isEmpty(userInfo.getString("token"));
    }

    public static void toLogin(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.solvotro.common.ui.activity.web.MainWebActivity");
        intent.putExtra("Key_Web_Url", ApiManager.getInstance().getLoginUrl());
        context.startActivity(intent);
    }
}
