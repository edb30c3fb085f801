/*
 * Holds at most one session listener in a singleton and forwards login and logout notifications to
 * it. Setting a new listener replaces the old one, and with none set a notification is dropped.
 */
package com.solvotro.common.component.session.manager;

/**
 * 会话状态（登录、退出）变化的通知
 */
public class SessionStateManager {

    public interface OnSessionChangedListener {
        void onSessionChanged(boolean loggedIn);
    }

    private static final SessionStateManager instance = new SessionStateManager();

    private OnSessionChangedListener listener;

    public static SessionStateManager getInstance() {
        return instance;
    }

    public void setListener(OnSessionChangedListener listener) {
        this.listener = listener;
    }

    public void onSessionChanged(boolean loggedIn) {
        if (listener != null) {
            listener.onSessionChanged(loggedIn);
        }
    }
}
