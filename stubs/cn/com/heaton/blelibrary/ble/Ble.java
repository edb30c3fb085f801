/*
 * Stand-in for the BLE library's Ble (cn.com.heaton.blelibrary), a device that cannot be had here:
 * there is no radio. Devices, connections and data reach it only from its host side
 * (hostFound / hostDisconnect / hostNotify), as an ear-tag reader in range would report them.
 */
package cn.com.heaton.blelibrary.ble;

import android.content.Context;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class Ble<T extends BleDevice> {

    public interface ScanCallback<T> {
        void onLeScan(T device);
    }

    public interface ConnectCallback<T> {
        void onConnectionChanged(T device);
    }

    public interface NotifyCallback<T> {
        void onChanged(T device, byte[] data);
    }

    private final List<T> connected = new ArrayList<>();
    private ScanCallback<T> scanCallback;
    private ConnectCallback<T> connectCallback;
    private NotifyCallback<T> notifyCallback;

    public static Ble<BleDevice> create(Context context) {
        return new Ble<>();
    }

    public synchronized List<T> getConnectedDevices() {
        return new ArrayList<>(connected);
    }

    public synchronized void startScan(ScanCallback<T> callback) {
        scanCallback = callback;
    }

    public synchronized void stopScan() {
        scanCallback = null;
    }

    public void connect(T device, ConnectCallback<T> callback) {
        synchronized (this) {
            connectCallback = callback;
            if (connected.contains(device)) {
                return;
            }
            device.setConnected(true);
            connected.add(device);
        }
        callback.onConnectionChanged(device);
    }

    public synchronized void setNotifyCallback(NotifyCallback<T> callback) {
        notifyCallback = callback;
    }

    /** Host side: a device in range answered the scan. */
    public void hostFound(T device) {
        ScanCallback<T> callback = scanCallback;
        if (callback != null) {
            callback.onLeScan(device);
        }
    }

    /** Host side: the link to a connected device dropped. */
    public void hostDisconnect(T device) {
        ConnectCallback<T> callback;
        synchronized (this) {
            if (!connected.remove(device)) {
                return;
            }
            device.setConnected(false);
            callback = connectCallback;
        }
        if (callback != null) {
            callback.onConnectionChanged(device);
        }
    }

    /** Host side: a connected device sent data. */
    public void hostNotify(T device, byte[] data) {
        NotifyCallback<T> callback = notifyCallback;
        if (callback != null && device.isConnected()) {
            callback.onChanged(device, data);
        }
    }
}
