/*
 * Keeps the login record as one JSON string in preferences under login_info and derives the
 * session state from it. isLogin checks for a non-empty token, and sign builds request signatures
 * from the saved user. clear removes the record and tells SessionStateManager of the logout, and
 * logout also wipes both cookie stores.
 */
package com.solvotro.common.controller.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.component.api.manager.ApiManager;
import com.solvotro.common.component.session.manager.SessionStateManager;
import com.solvotro.common.constant.AppConstants;
import com.solvotro.common.encrypt.SignUtils;
import com.solvotro.common.model.domain.login.LoginInfo;
import com.solvotro.common.ui.activity.web.MainWebActivity;
import com.solvotro.common.utils.CookieUtils;
import com.solvotro.common.utils.PreferenceUtils;
import com.tencent.smtt.sdk.CookieManager;

/**
 * 登录信息的保存、签名和退出
 */
public class LoginController {

    private static final String KEY_LOGIN_INFO = "login_info";

    public static boolean isLogin() {
        LoginInfo info = getLoginInfo();
        // A record without user info or with an empty token counts as logged out.
        return info != null && info.getUserInfo() != null && !TextUtils.isEmpty(info.getUserInfo().getToken());
    }

    public static LoginInfo getLoginInfo() {
        String json = PreferenceUtils.getString(KEY_LOGIN_INFO);
        return TextUtils.isEmpty(json) ? null : JSON.parseObject(json, LoginInfo.class);
    }

    public static void saveLoginInfo(LoginInfo loginInfo) {
        PreferenceUtils.put(KEY_LOGIN_INFO, JSON.toJSONString(loginInfo));
    }

    /**
     * 用服务器返回的用户信息更新登录信息
     */
    public static void updateUserInfo(JSONObject data) {
        LoginInfo loginInfo = new LoginInfo();
        // A new LoginInfo is built and saved, so the previous record is overwritten.
        loginInfo.setUserInfo(data.toJavaObject(LoginInfo.UserInfo.class));
        saveLoginInfo(loginInfo);
    }

    /**
     * 请求签名：token + 时间戳 + 用户 id + 盐
     */
    public static String sign(String timestamp) {
        LoginInfo.UserInfo user = getLoginInfo().getUserInfo();
        // Example: token "t", timestamp "100" and boId 7 give "t1007" followed by the salt, which
        // SignUtils hashes. This needs a saved login.
        return SignUtils.sign(user.getToken() + timestamp + user.getBoId() + AppConstants.SIGN_SALT);
    }

    /**
     * 清除登录信息；原来已登录的，需要提示用户
     */
    public static void clear() {
        // The check must come before the record is removed, or an earlier login could not be
        // detected for the tip.
        if (isLogin()) {
            AppConstants.needShowLogoutTip = true;
        }
        PreferenceUtils.remove(KEY_LOGIN_INFO);
        SessionStateManager.getInstance().onSessionChanged(false);
    }

    /**
     * 退出登录：清除登录信息和页面的 cookie
     */
    public static void logout(Context context) {
        clear();
        CookieUtils.clear();
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * 打开登录页（H5 页面，在主网页中打开）
     */
    public static void toLogin(Context context) {
        Intent intent = new Intent(context, MainWebActivity.class);
        intent.putExtra("Key_Web_Url", ApiManager.getInstance().getLoginUrl());
        context.startActivity(intent);
    }
}
