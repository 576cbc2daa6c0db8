package com.fenretro.temperaturepastelib.minterface;

import com.fenretro.temperaturepastelib.device.bluetooth.BleBluetoothDevice;

/**
 * Part of the thermometer SDK's stand-in: what a scan reports.
 */
public interface IMlinkScanCallback {

    void faild(Object o);

    void findDevice(BleBluetoothDevice bleBluetoothDevice);

    void findPairedDevice(BleBluetoothDevice bleBluetoothDevice);
}
