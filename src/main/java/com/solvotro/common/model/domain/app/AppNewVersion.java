/*
 * Plain bean for a version reply: numeric verId, display verName, download url and desc text. Each
 * has a getter and setter so a JSON parser can fill it.
 */
package com.solvotro.common.model.domain.app;

/**
 * 服务器上的最新版本
 */
public class AppNewVersion {
    private int verId;
    private String verName;
    private String url; // 下载地址
    private String desc;

    public int getVerId() {
        return verId;
    }

    public void setVerId(int verId) {
        this.verId = verId;
    }

    public String getVerName() {
        return verName;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
