/*
 * Immutable event carrying a token, user id, mob_site value and domain from the page. Any of them
 * may be null, since the constructor stores them unchecked.
 */
package com.solvotro.common.model.domain.js;

/**
 * 页面登录后传来的 token（或外部站点的 mob_site）
 */
public class TokenModelEvent {
    private final String token;
    private final String userId;
    private final String mobSite;
    private final String domain;

    public TokenModelEvent(String token, String userId, String mobSite, String domain) {
        this.token = token;
        this.userId = userId;
        this.mobSite = mobSite;
        this.domain = domain;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getMobSite() {
        return mobSite;
    }

    public String getDomain() {
        return domain;
    }
}
