/*
 * Mutable bean for share content: body text, title, image address and target address. Each has a
 * getter and setter so it can be filled from JSON or by hand.
 */
package com.solvotro.common.model.domain.login;

/**
 * 公众平台分享内容
 */
public class SharePublicAccountModel {
    private String content;
    private String title;
    private String imgurl;
    private String url;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
