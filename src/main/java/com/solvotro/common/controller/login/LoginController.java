package com.solvotro.common.controller.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solvotro.base.util.AppContextHolder;
import com.solvotro.common.component.api.manager.ApiManager;

/**
 * 登录状态与登录入口；登录页是 H5 页面，在主网页中打开
 */
public class LoginController {

    private static final String PREF_LOGIN = "login";
    private static final String KEY_TOKEN = "token";

    public static boolean isLogin() {
        return !TextUtils.isEmpty(AppContextHolder.getContext()
                .getSharedPreferences(PREF_LOGIN, Context.MODE_PRIVATE).getString(KEY_TOKEN, null));
    }

    public static void toLogin(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.solvotro.common.ui.activity.web.MainWebActivity");
        intent.putExtra("Key_Web_Url", ApiManager.getInstance().getLoginUrl());
        context.startActivity(intent);
    }
}
