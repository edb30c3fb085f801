/*
 * Converts dp to whole pixels and tests whether an address starts with the API manager's home
 * address.
 */
package com.solvotro.common.utils;

import android.content.Context;

import com.solvotro.common.component.api.manager.ApiManager;

public class Utils {

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 1 dp at density 1.5 gives 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 是否首页
     */
    public static boolean isHomeUrl(String url) {
        return url != null && url.startsWith(ApiManager.getInstance().getHomeUrl());
    }
}
