package com.fenretro.temperaturepastelib.minterface;

import com.fenretro.temperaturepastelib.device.bluetooth.BleBluetoothDevice;

public interface IMlinkScanCallback {

    void faild(Object o);

    void findDevice(BleBluetoothDevice bleBluetoothDevice);

    void findPairedDevice(BleBluetoothDevice bleBluetoothDevice);
}
