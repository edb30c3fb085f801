/*
 * Stores the application as a static Context and hands it to AppContextHolder, so both are set
 * once onCreate has run.
 */
package com.solvotro.base;

import android.app.Application;
import android.content.Context;

import com.solvotro.base.util.AppContextHolder;

/**
 * 基础 Application：保存全局 Context
 */
public class BaseApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AppContextHolder.init(this);
    }
}
