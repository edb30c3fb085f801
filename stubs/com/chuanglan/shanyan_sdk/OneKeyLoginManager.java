/*
 * Stand-in for the Shanyan one-key login SDK (com.chuanglan.shanyan_sdk, not served): a carrier
 * sign-in service that cannot be reached here, so init and the phone pre-fetch report it unavailable.
 */
package com.chuanglan.shanyan_sdk;

import android.content.Context;

import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;

public class OneKeyLoginManager {

    /** 不是 1022（成功）：服务不可用 */
    private static final int CODE_UNAVAILABLE = 1023;

    private static final OneKeyLoginManager instance = new OneKeyLoginManager();

    public static OneKeyLoginManager getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey, InitListener listener) {
        listener.getInitStatus(CODE_UNAVAILABLE, "一键登录服务不可用");
    }

    public void getPhoneInfo(GetPhoneInfoListener listener) {
        listener.getPhoneInfoStatus(CODE_UNAVAILABLE, "一键登录服务不可用，无法预取号");
    }
}
