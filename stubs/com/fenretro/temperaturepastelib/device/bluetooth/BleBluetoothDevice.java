package com.fenretro.temperaturepastelib.device.bluetooth;

/**
 * Part of the thermometer SDK's stand-in: a thermometer as the SDK names it.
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
