/*
 * One shared default Gson instance, reused instead of building new ones.
 */
package com.solvotro.common.utils;

import com.google.gson.Gson;

public class GsonUtils {

    public static final Gson gson = new Gson();
}
