/*
 * One parsed reply: the same r and m, with data held by type in three holders, none of them null.
 */
package com.solvotro.common.network;

/**
 * 网络请求结果：同一个应答的 data 按对象、数组、字符串三种形式给出
 */
public class AsyncTaskMessage {
    public int requestCode;
    public IResponseObject result = new IResponseObject();
    public IResponseArray iResponseArray = new IResponseArray();
    public IResponseString iResponseString = new IResponseString();
}
