/*
 * Connects the shared Ble instance to EventBus and the ear-mark handler. init registers a notify
 * callback that turns each received packet into text. connect attaches one shared connection
 * callback, and it needs init to have run first, since it uses the stored instance.
 */
package com.solvotro.common.component.ble;

import android.text.TextUtils;

import com.solvotro.common.model.event.BleConnectChangeEvent;
import com.solvotro.common.model.event.BlueDeviceDisconnect;
import com.solvotro.common.webbrower.impl.SheepCodeUtils;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.StandardCharsets;

import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * 耳标阅读器：连接状态变化发事件，读到的数据即耳标码
 */
public class BleController {

    private static Ble<BleDevice> ble;

    private static final Ble.ConnectCallback<BleDevice> connectCallback = device -> {
        EventBus.getDefault().post(new BleConnectChangeEvent());
        if (!device.isConnected()) {
            EventBus.getDefault().post(new BlueDeviceDisconnect());
        }
    };

    public static void init(Ble<BleDevice> appBle) {
        ble = appBle;
        ble.setNotifyCallback((device, data) -> {
            // Bytes are decoded as US-ASCII and trimmed, so whitespace-only packets become empty
            // and are dropped.
            String earMark = new String(data, StandardCharsets.US_ASCII).trim();
            if (!TextUtils.isEmpty(earMark)) {
                SheepCodeUtils.onEarMark(earMark);
            }
        });
    }

    public static void connect(BleDevice device) {
        ble.connect(device, connectCallback);
    }
}
