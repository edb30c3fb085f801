/*
 * Extends the base application by creating the shared Ble instance at startup and passing it to
 * BleController, after the base onCreate has set the global Context.
 */
package com.solvotro.common;

import com.solvotro.base.BaseApplication;
import com.solvotro.common.component.ble.BleController;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

public class CommonApplication extends BaseApplication {

    /**
     * 蓝牙（耳标阅读器）
     */
    public static Ble<BleDevice> appBle;

    @Override
    public void onCreate() {
        super.onCreate();
        appBle = Ble.create(this);
        BleController.init(appBle);
    }
}
