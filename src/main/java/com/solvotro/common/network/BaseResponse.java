package com.solvotro.common.network;

/**
 * 服务器应答 {r, m, data}：r 为 0 表示成功，m 为消息
 */
public class BaseResponse {
    public int r;
    public String m;
}
