/*
 * Stores the login token as the ticketCookie page cookie when logged in, then tells the session
 * manager the new state. The cookie is saved before listeners are notified, and logging out leaves
 * any earlier cookie in place.
 */
package com.solvotro.common.utils;

import com.solvotro.common.component.session.manager.SessionStateManager;
import com.solvotro.common.controller.login.LoginController;

public class SessionUtils {

    /**
     * 登录后重新设置会话：页面 cookie 用新的 token，通知会话变化
     */
    public static void reset() {
        boolean loggedIn = LoginController.isLogin();
        if (loggedIn) {
            CookieUtils.save("ticketCookie", LoginController.getLoginInfo().getUserInfo().getToken());
        }
        SessionStateManager.getInstance().onSessionChanged(loggedIn);
    }
}
