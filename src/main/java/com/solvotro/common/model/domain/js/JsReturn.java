/*
 * Mutable reply sent back to the web page. cmd and m echo the request, r carries the outcome,
 * errorCode and error describe a failure, and data holds any payload object.
 */
package com.solvotro.common.model.domain.js;

/**
 * 回调页面的结果：r 为 1 成功、0 失败
 */
public class JsReturn {
    private String cmd;
    private String m; // 页面请求的消息号
    /**
     * Defaults to 0, the failure value, until set.
     */
    private int r;
    private int errorCode;
    private String error;
    private Object data;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
