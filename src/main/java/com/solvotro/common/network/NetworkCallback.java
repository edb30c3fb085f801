/*
 * Receives each parsed request result; HttpHelper calls it on the main thread.
 */
package com.solvotro.common.network;

public interface NetworkCallback {
    void networkCallBack(AsyncTaskMessage message);
}
