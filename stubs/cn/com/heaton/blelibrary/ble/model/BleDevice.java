/*
 * Stand-in for the BLE library's BleDevice (cn.com.heaton.blelibrary): one reader, by address and name.
 */
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {

    private final String bleAddress;
    private final String bleName;
    private boolean connected;

    public BleDevice(String bleAddress, String bleName) {
        this.bleAddress = bleAddress;
        this.bleName = bleName;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
