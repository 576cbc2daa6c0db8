package com.fenretro.xzjs.ui.bloodpressure.utils;

/**
 * The massager's GATT service and its characteristics: [0] takes the commands, [1] notifies.
 */
public class BleUUIDS {

    public static final String SM_PRIMARY_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String[] SM_CHARACTERS = {
            "0000fff2-0000-1000-8000-00805f9b34fb",
            "0000fff1-0000-1000-8000-00805f9b34fb"
    };
    /** The descriptor that turns a characteristic's notifications on at the device. */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
