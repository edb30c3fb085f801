/*
 * Exercises the web home screen's main flows under Robolectric: the start page and per-page
 * toolbar and navigation state, back handling, login refresh and the expired-token notice, the
 * update dialog, setToken branches, login success and cancel routing, share validation, and the
 * develop-only dialog when the page gives no answer. Server state in WebRoutes is seeded before
 * opening, and login is saved locally through LoginController. Results are read from loaded URLs,
 * cookies, posted events, toasts and dialog texts. Helpers such as open, page, js, answer and
 * waitFor come from WebScreenTest.
 */
package com.solvotro.common.ui.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.WhichButton;
import com.afollestad.materialdialogs.actions.DialogActionExtKt;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvotro.common.R;
import com.solvotro.common.config.AppConfig;
import com.solvotro.common.controller.login.LoginController;
import com.solvotro.common.model.domain.login.LoginInfo;
import com.solvotro.common.model.event.RefreshTokenResultEvent;
import com.solvotro.common.model.event.RegisterFinishEvent;
import com.solvotro.common.utils.CookieUtils;
import com.solvotro.common.view.dialog.ShareHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.WebRoutes;

public class MainWebActivityTest extends WebScreenTest {

    /**
     * Registers a user in the test server's map, keyed by boId as a string, with the name and
     * token the server returns.
     */
    private static void user(long boId, String name, String token) {
        WebRoutes.users.put(String.valueOf(boId), data("boId", boId, "userName", name, "token", token));
    }

    /**
     * Saves a local login under a placeholder name, so a later name change shows the profile was
     * refreshed from the server.
     */
    private static void login(long boId, String token) {
        LoginInfo.UserInfo user = new LoginInfo.UserInfo();
        user.setBoId(boId);
        user.setUserName("旧名字");
        user.setToken(token);
        LoginInfo info = new LoginInfo();
        info.setUserInfo(user);
        LoginController.saveLoginInfo(info);
    }

    /**
     * Reads the message view of a MaterialDialog through the library's own view id.
     */
    private static String dialogText(MaterialDialog dialog) {
        return ((TextView) dialog.findViewById(com.afollestad.materialdialogs.R.id.md_text_message)).getText().toString();
    }

    @Test
    public void startOpensHomeWithToolbarAndNavigation_elsewhereBackAndCloseShow_closeReturnsHome() {
        MainWebActivity activity = open(null);
        assertEquals(HOME, loaded(activity));
        page(activity, HOME, "首页");

        ViewGroup layer = activity.findViewById(R.id.ll_custom_tool_bar);
        // Home shows one custom toolbar whose three labels are connection status, title and
        // settings.
        assertEquals(1, layer.getChildCount());
        ViewGroup toolbar = (ViewGroup) layer.getChildAt(0);
        assertEquals("蓝牙未连接", ((TextView) toolbar.getChildAt(0)).getText().toString());
        assertEquals("首页", ((TextView) toolbar.getChildAt(1)).getText().toString());
        assertEquals("设置", ((TextView) toolbar.getChildAt(2)).getText().toString());
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(View.VISIBLE, nav.getVisibility());
        // Navigation item 0 is selected on home; after the message page is reported, the selection
        // follows to item 2.
        assertEquals(0, nav.getSelectedItemId());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_back).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_close).getVisibility());

        nav.findViewById(2).performClick(); // 消息
        assertEquals(H5 + "#/index/message", loaded(activity));
        page(activity, H5 + "#/index/message", "消息");
        assertEquals(2, nav.getSelectedItemId());

        page(activity, H5 + "#/goods/12", "详情");
        assertEquals(0, layer.getChildCount()); // no custom toolbar over the title bar
        assertEquals(View.GONE, nav.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_back).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_close).getVisibility());
        // Close loads HOME rather than stepping back through history.
        activity.findViewById(R.id.rl_close).performClick();
        assertEquals(HOME, loaded(activity));

        // a page named by the intent is opened instead of home; close goes home from there too
        MainWebActivity other = open(H5 + "#/goods/12");
        // A URL passed to open is loaded in place of HOME.
        assertEquals(H5 + "#/goods/12", loaded(other));
        page(other, H5 + "#/goods/12", "详情");
        other.findViewById(R.id.rl_close).performClick();
        assertEquals(HOME, loaded(other));
    }

    @Test
    public void backGoesToThePageFirst_homeNeedsTwoPresses_elsewhereWebGoesBack() {
        MainWebActivity activity = open(null);
        page(activity, HOME, "首页");

        // The page registers a back handler with callback id 7; the next back press is passed to
        // the page as backPress with m=7 and r=1, and the activity stays open.
        js(activity, "backPress", "7", null);
        activity.onBackPressed();
        JSONObject answer = answer(activity);
        assertEquals("backPress", answer.getString("cmd"));
        assertEquals("7", answer.getString("m"));
        assertEquals(1, answer.getIntValue("r"));
        assertFalse(activity.isFinishing());

        // The registration covers one press: the next back falls to the double-press exit, where a
        // toast comes first and the second press finishes.
        activity.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainWebActivity other = open(H5 + "#/goods/12");
        page(other, H5 + "#/goods/12", "详情");
        // With web history available, back on a non-home page calls goBack once and does not
        // finish.
        web(other).setCanGoBack(true);
        other.onBackPressed();
        assertEquals(1, web(other).getGoBackInvocations());
        assertFalse(other.isFinishing());
    }

    /**
     * A saved login is refreshed at start: the server's user name replaces the local one and the
     * token goes into ticketCookie. An expired token clears the login and shows a non-cancelable
     * notice.
     */
    @Test
    public void loggedInAtStartUserIsUpdated_answerMinus2ClearsLoginAndShowsNotice() throws Exception {
        user(1001, "张三", "tk-1001");
        login(1001, "tk-1001");
        open(null);
        waitFor(() -> "张三".equals(LoginController.getLoginInfo().getUserInfo().getUserName()));
        assertEquals("tk-1001", CookieUtils.getAll().get("ticketCookie"));

        // The server knows this user only with token tk-1001, so expired is rejected.
        login(1001, "expired");
        open(null);
        waitFor(() -> !LoginController.isLogin());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        waitFor(dialog::isShowing);
        assertEquals("登录已失效，请重新登录", dialogText(dialog));
        // Not cancelable, so the notice cannot be dismissed by back or an outside tap.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void newerVersionOpensUpdateDialog_manualCheckWithNoneSaysSo() throws Exception {
        // verId 2 counts as newer. The message is built from the prefix, verName, a newline and
        // desc, and confirming opens the APK URL with ACTION_VIEW.
        WebRoutes.newestVersion = data("verId", 2, "verName", "1.1", "url", "http://localhost:18080/app-1.1.apk", "desc", "修复问题");
        MainWebActivity activity = open(null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1\n修复问题", dialogText(dialog));
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://localhost:18080/app-1.1.apk", download.getDataString());

        // verId 1 is not newer, so a manual checkVersion only shows the up-to-date toast.
        WebRoutes.newestVersion = data("verId", 1, "verName", "1.0");
        // Resetting makes sure the wait cannot be met by an older toast.
        ShadowToast.reset();
        js(activity, "checkVersion", "1", null);
        waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * setToken has four outcomes. A valid token and userId signs in, sets the cookie, posts a true
     * result and then RegisterFinishEvent, and loads HOME. A wrong token posts false and leaves no
     * login. mobSite with domain writes the external cookie, and an empty payload reloads and
     * posts false.
     */
    @Test
    public void tokenFromPageSignsInAndReloadsHome_mobSiteAndEmptyBranches() throws Exception {
        user(1002, "李四", "tk-1002");
        MainWebActivity activity = open(H5 + "#/login");
        js(activity, "setToken", "1", data("token", "tk-1002", "userId", "1002"));
        waitFor(() -> HOME.equals(loaded(activity)));
        assertEquals("李四", LoginController.getLoginInfo().getUserInfo().getUserName());
        assertEquals("tk-1002", CookieUtils.getAll().get("ticketCookie"));
        assertTrue(((RefreshTokenResultEvent) events.get(0)).getResult());
        assertTrue(events.get(1) instanceof RegisterFinishEvent);

        events.clear();
        js(activity, "setToken", "2", data("token", "wrong", "userId", "1002"));
        waitFor(() -> !events.isEmpty());
        assertFalse(((RefreshTokenResultEvent) events.get(0)).getResult());
        assertFalse(LoginController.isLogin());

        events.clear();
        js(activity, "setToken", "3", data("mobSite", "ms-9", "domain", ".solvotro.com"));
        // Worked example: mobSite ms-9 and domain .solvotro.com give
        // mob_site=ms-9;domain=.solvotro.com;path=/.
        assertEquals("mob_site=ms-9;domain=.solvotro.com;path=/", CookieUtils.getAll().get("ticket_cookie_external"));
        assertTrue(((RefreshTokenResultEvent) events.get(0)).getResult());

        events.clear();
        int reloads = web(activity).getReloadInvocations();
        js(activity, "setToken", "4", data());
        assertEquals(reloads + 1, web(activity).getReloadInvocations());
        assertFalse(((RefreshTokenResultEvent) events.get(0)).getResult());
    }

    /**
     * loginSuccess loads HOME, or redirectUrl when one is given. loginCancel reloads the login
     * page; in develop it returns HOME, and on a screen started at login it also loads HOME.
     */
    @Test
    public void loginSuccessLoadsHomeOrRedirect_cancelReloadsOrReturnsHome() {
        MainWebActivity activity = open(null);
        page(activity, HOME, "首页");
        page(activity, H5 + "#/login", "登录");
        js(activity, "loginSuccess", "1", data());
        assertEquals(HOME, loaded(activity));

        js(activity, "loginSuccess", "2", data("redirectUrl", H5 + "#/order/3"));
        assertEquals(H5 + "#/order/3", loaded(activity));
        js(activity, "loginSuccess", "3", data());
        // The redirect is used once; the same call without one goes back to HOME.
        assertEquals(HOME, loaded(activity)); // the redirect is used once

        page(activity, H5 + "#/login", "登录");
        int reloads = web(activity).getReloadInvocations();
        js(activity, "loginCancel", "4", null);
        assertEquals(reloads + 1, web(activity).getReloadInvocations());

        // With develop on, cancel loads HOME instead of reloading.
        AppConfig.getInstance().develop = true;
        js(activity, "loginCancel", "5", null);
        assertEquals(HOME, loaded(activity));

        AppConfig.getInstance().develop = false;
        AppConfig.getInstance().centerApp = true;
        MainWebActivity started = open(H5 + "#/login"); // no home page loaded yet
        js(started, "loginCancel", "6", null);
        assertEquals(HOME, loaded(started));
    }

    /**
     * Share is refused if any of title, desc, imgUrl or link is missing, or if imgUrl does not
     * start with http. The refusal answers r=0 with the error under the caller's id and repeats it
     * as a toast. A valid share opens the dialog, and its result goes back under the same id.
     */
    @Test
    public void shareChecksEveryFieldAndAnswersThePage_validOneOpensDialogWhoseResultGoesBack() {
        MainWebActivity activity = open(null);
        JSONObject valid = data("title", "羊群", "desc", "今日出栏", "imgUrl", "http://h5.solvotro.com/a.png", "link", H5 + "#/s/1");
        for (String missing : new String[]{"title", "desc", "imgUrl", "link"}) {
            // Each round clones the valid payload so removing one field leaves the original
            // intact.
            JSONObject share = (JSONObject) valid.clone();
            share.remove(missing);
            js(activity, "jsShareNet", missing, share);
            JSONObject answer = answer(activity);
            assertEquals(missing, answer.getString("m"));
            assertEquals(0, answer.getIntValue("r"));
            assertEquals("分享参数错误，所有参数为必填项!", answer.getString("error"));
            assertEquals("分享参数错误，所有参数为必填项!", ShadowToast.getTextOfLatestToast());
        }
        JSONObject share = (JSONObject) valid.clone();
        // Only the scheme changes, so the http-prefix check alone fails.
        share.put("imgUrl", "ftp://h5.solvotro.com/a.png");
        js(activity, "jsShareNet", "5", share);
        assertEquals("分享参数错误，imgUrl参数必填以http开头!", answer(activity).getString("error"));

        js(activity, "jsShareNet", "6", valid);
        ShareHelper dialog = (ShareHelper) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup items = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup row = (ViewGroup) items.getChildAt(0);
        // The first item in the first row is the WeChat target.
        assertEquals("微信", ((TextView) row.getChildAt(0)).getText().toString());
        row.getChildAt(0).performClick();
        // Idling lets the share result posted to the main thread reach the page before the answer
        // is read.
        idle();
        JSONObject answer = answer(activity);
        assertEquals("6", answer.getString("m"));
        assertEquals("WEIXIN分享失败", answer.getString("error"));
        assertFalse(dialog.isShowing());
    }

    /**
     * In develop, a "null" reply from the page shows a reconnect dialog, and confirming it reloads
     * and loads HOME. Outside develop no dialog appears.
     */
    @Test
    public void noAnswerFromThePageShowsDialogInDevelop_confirmReloads() {
        AppConfig.getInstance().develop = true;
        MainWebActivity activity = open(null);
        js(activity, "backPress", "1", null);
        activity.onBackPressed();
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("null"); // the page has no appCallback
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("蓝牙连接异常，是否刷新连接状态？", dialogText(dialog));
        int reloads = web(activity).getReloadInvocations();
        DialogActionExtKt.getActionButton(dialog, WhichButton.POSITIVE).performClick();
        assertEquals(reloads + 1, web(activity).getReloadInvocations());
        assertEquals(HOME, loaded(activity));

        AppConfig.getInstance().develop = false; // production: nothing shown
        js(activity, "backPress", "2", null);
        activity.onBackPressed();
        web(activity).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        // The latest dialog is still the first one, so no new dialog was shown.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }
}
