package com.solvotro.base.util;

import android.content.Context;

/**
 * 全局 Context 持有者，由 Application 在 onCreate 中初始化
 */
public class AppContextHolder {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
