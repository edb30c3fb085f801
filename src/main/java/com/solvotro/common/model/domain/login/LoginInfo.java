/*
 * Saved login record, serialized to JSON by LoginController. It holds one nested UserInfo with a
 * numeric user id, a user name and the token that isLogin tests and sign uses.
 */
package com.solvotro.common.model.domain.login;

/**
 * 登录信息
 */
public class LoginInfo {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public static class UserInfo {
        /**
         * A primitive long, so a reply without the id leaves 0.
         */
        private long boId; // 用户 id
        private String userName;
        private String token;

        public long getBoId() {
            return boId;
        }

        public void setBoId(long boId) {
            this.boId = boId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
