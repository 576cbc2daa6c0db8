package com.fenretro.temperaturepastelib;

import com.fenretro.temperaturepastelib.db.WdtHistoryRec;
import com.fenretro.temperaturepastelib.device.bluetooth.BleBluetoothDevice;
import com.fenretro.temperaturepastelib.minterface.IMlinkScanCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the thermometer's SDK; the thermometer is a device. It simulates the
 * thermometers in range: a run adds them and sets each one's reading, battery voltage and stored
 * records, and the SDK answers from that state. A thermometer out of range answers "FF".
 */
public class MlinkSDK {

    private static MlinkSDK instance;
    private final List<Thermometer> thermometers = new ArrayList<>();
    private Thermometer selected;

    public static synchronized MlinkSDK getInstance() {
        if (instance == null) {
            instance = new MlinkSDK();
        }
        return instance;
    }

    /**
     * A simulated thermometer. "FE" as the reading means busy, "FF" failed.
     */
    public static class Thermometer {
        public final BleBluetoothDevice device;
        public volatile boolean inRange = true;
        public volatile String temp = "36.5";
        public volatile String batt = "3.2";
        public final List<WdtHistoryRec> records = new ArrayList<>();

        Thermometer(BleBluetoothDevice device) {
            this.device = device;
        }
    }

    public synchronized Thermometer addThermometer(String name, String mac) {
        Thermometer thermometer = new Thermometer(new BleBluetoothDevice(name, mac));
        thermometers.add(thermometer);
        return thermometer;
    }

    /**
     * Reports each thermometer in range to the callback.
     */
    public void startScanBluetooth(IMlinkScanCallback callback) {
        List<Thermometer> found = new ArrayList<>();
        synchronized (this) {
            for (Thermometer thermometer : thermometers) {
                if (thermometer.inRange) {
                    found.add(thermometer);
                }
            }
        }
        for (Thermometer thermometer : found) {
            callback.findDevice(thermometer.device);
        }
    }

    /**
     * Selects the thermometer of one of the names, each ended by ";". 0 when one in range is
     * selected, 1 when none is.
     */
    public synchronized int specifyDeviceName(String names) {
        for (String name : names.split(";")) {
            for (Thermometer thermometer : thermometers) {
                if (thermometer.inRange && thermometer.device.getmDeviceName().equals(name)) {
                    selected = thermometer;
                    return 0;
                }
            }
        }
        return 1;
    }

    public synchronized String getCurrentTemp(BleBluetoothDevice device) {
        Thermometer thermometer = reachable(device);
        return thermometer == null ? "FF" : thermometer.temp;
    }

    public synchronized String readBatt(BleBluetoothDevice device) {
        Thermometer thermometer = reachable(device);
        return thermometer == null ? "FF" : thermometer.batt;
    }

    /**
     * The records stored on the thermometer; null when it cannot be reached. now is the phone's
     * time, "yyyy-MM-dd HH:mm:ss".
     */
    public synchronized List<WdtHistoryRec> readSavedTempRec(BleBluetoothDevice device, String now) {
        Thermometer thermometer = reachable(device);
        return thermometer == null ? null : new ArrayList<>(thermometer.records);
    }

    private Thermometer reachable(BleBluetoothDevice device) {
        if (selected != null && selected.inRange && selected.device.getMac().equals(device.getMac())) {
            return selected;
        }
        return null;
    }
}
