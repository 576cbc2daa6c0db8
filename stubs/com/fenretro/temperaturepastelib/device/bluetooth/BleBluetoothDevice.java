package com.fenretro.temperaturepastelib.device.bluetooth;

/**
 * A thermometer as the SDK names it.
 */
public class BleBluetoothDevice {

    private String mDeviceName;
    private String mac;

    public BleBluetoothDevice(String deviceName, String mac) {
        this.mDeviceName = deviceName;
        this.mac = mac;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public String getMac() {
        return mac;
    }
}
