/*
 * Stand-in for Umeng share's UMShareAPI (com.umeng.socialize, not served). No platform app is
 * installed here, so no share ever waits for an activity result.
 */
package com.umeng.socialize;

import android.content.Context;
import android.content.Intent;

public class UMShareAPI {

    private static final UMShareAPI instance = new UMShareAPI();

    public static UMShareAPI get(Context context) {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 没有等待结果的分享
    }

    public void release() {
        // 没有持有的分享
    }
}
