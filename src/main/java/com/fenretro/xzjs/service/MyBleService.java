/*
 * Lets a bound screen scan for massagers, connect to one and write hex commands to it, and reports
 * each step back through local broadcasts. A screen binds, takes the service from LocalBinder,
 * calls startLeScan and then connect with a chosen address. connect stops the scan and keeps the
 * address, which send, sendComm, isConnect and onDestroy all use. Scan results and the 15-second
 * cutoff both run on the one handler, so the found set is only touched from that thread.
 * disconnect drops the link and stops the service, and onDestroy then closes the GATT.
 */
package com.fenretro.xzjs.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.fenretro.xzjs.ui.bloodpressure.utils.BleUUIDS;
import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The massager's link for MassagerFragment4: an LE scan for massagers (names with "IM07") and a
 * GATT link through its own LeProxy. It tells the screen by local broadcasts: DEVICE_SCAN (the
 * BluetoothDevice), SCAN_FAIL (none within SCAN_TIME), CONNECT_SUCCESS (the address),
 * GATT_SERVICE_DISCOVERED, BLE_WRITE and BLE_NOTIFY (hex without spaces) and CONNECT_FAIL.
 * It is a started service from a connect to a disconnect, so a screen's unbind keeps the link.
 */
public class MyBleService extends Service {

    /**
     * Scan length in milliseconds: 15 * 1000 = 15000, after which scanEnd runs.
     */
    private static final long SCAN_TIME = 15 * 1000;
    private final Handler handler = new Handler();
    /**
     * Addresses already reported in the current scan, so each massager is broadcast once however
     * often it advertises; cleared at each startLeScan.
     */
    private final Set<String> found = new HashSet<>();
    private BluetoothAdapter adapter;
    private LeProxy leProxy;
    /**
     * Null until the first connect, and not cleared here afterwards.
     */
    private String address;

    public class LocalBinder extends Binder {
        public MyBleService getService() {
            return MyBleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Uses its own LeProxy rather than the shared one, so events arrive here as listener calls
        // and are re-sent under this service's action names.
        leProxy = new LeProxy(this, new LeProxy.Listener() {
            @Override
            public void onEvent(String action, String eventAddress, String data) {
                switch (action) {
                    case LeProxy.ACTION_GATT_CONNECTED:
                        broadcast(new Intent("CONNECT_SUCCESS").putExtra("CONNECT_SUCCESS", eventAddress));
                        break;
                    case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                        broadcast(new Intent("GATT_SERVICE_DISCOVERED"));
                        break;
                    case LeProxy.ACTION_DATA_WRITE:
                        broadcast(new Intent("BLE_WRITE").putExtra("BLE_WRITE", data));
                        break;
                    case LeProxy.ACTION_DATA_AVAILABLE:
                        broadcast(new Intent("BLE_NOTIFY").putExtra("BLE_NOTIFY", data));
                        break;
                    // The screen sees a clean disconnect and a failed connect the same way, as
                    // CONNECT_FAIL.
                    case LeProxy.ACTION_GATT_DISCONNECTED:
                    case LeProxy.ACTION_CONNECT_ERROR:
                        broadcast(new Intent("CONNECT_FAIL"));
                        break;
                    default:
                        break;
                }
            }
        });
        // Without the massager type, service discovery would not turn notifications on, and no
        // BLE_NOTIFY would arrive.
        leProxy.setType(LeProxy.TYPE_MASSAGER);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean isConnect() {
        // True only when an address has been set and LeProxy's last recorded state for it is
        // connected; an address that was closed or never opened counts as not connected.
        return address != null && leProxy.getConnStatus(address) == BluetoothProfile.STATE_CONNECTED;
    }

    public void startLeScan() {
        // Stopping first drops any earlier cutoff, so a restarted scan gets the full 15 seconds.
        stopLeScan();
        found.clear();
        adapter.startLeScan(scanCallback);
        handler.postDelayed(scanEnd, SCAN_TIME);
    }

    private void stopLeScan() {
        handler.removeCallbacks(scanEnd);
        adapter.stopLeScan(scanCallback);
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The scan callback can arrive off the main thread; posting moves the name check and
            // the found set onto the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String name = device.getName();
                    // Unnamed devices are skipped, and add returns false for an address already
                    // seen in this scan.
                    if (name != null && name.contains("IM07") && found.add(device.getAddress())) {
                        broadcast(new Intent("DEVICE_SCAN").putExtra("DEVICE_SCAN", device));
                    }
                }
            });
        }
    };

    private final Runnable scanEnd = new Runnable() {
        @Override
        public void run() {
            adapter.stopLeScan(scanCallback);
            // Only a scan that found nothing reports failure; a scan with results just ends.
            if (found.isEmpty()) {
                broadcast(new Intent("SCAN_FAIL"));
            }
        }
    };

    public void connect(String address) {
        // Removes the pending cutoff too, so SCAN_FAIL cannot follow after a device has been
        // chosen.
        stopLeScan();
        this.address = address;
        // Repeated connects only send more start commands; a single stopSelf still stops the
        // service.
        startService(new Intent(this, MyBleService.class));
        // LeProxy closes any earlier GATT for this address first; false asks for a direct
        // connection rather than auto-connect.
        leProxy.connect(address, false);
    }

    public void disconnect(String address) {
        leProxy.disconnect(address);
        // The GATT is closed in onDestroy, once the service actually stops; a screen that is still
        // bound keeps the service alive until it unbinds.
        stopSelf();
    }

    /**
     * Sends one command, hex text (spaces are passed over).
     */
    public boolean send(String command) {
        if (address == null) {
            return false;
        }
        // Spaces are removed before DataUtil converts the hex, so "AA 01 ff" is handed over as
        // "AA01ff".
        byte[] data = DataUtil.hexToByteArray(command.replace(" ", ""));
        // The write goes to the command characteristic and expects the device's answer. True means
        // only that LeProxy queued it.
        return leProxy.send(address, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], data, false);
    }

    /**
     * Sends the commands in their order.
     */
    public boolean sendComm(List<String> commands) {
        // Stays true only if every command was queued. The non-short-circuit & means a refused
        // command does not stop the rest: with three commands where the second fails, all three
        // are tried and the result is false. An empty list returns true.
        boolean sent = true;
        for (String command : commands) {
            sent &= send(command);
        }
        return sent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the scan with the service, so neither the scan callback nor the cutoff runs
        // afterwards.
        stopLeScan();
        if (address != null) {
            // Calls close, not disconnect, so the GATT client is released and dropped from
            // LeProxy's maps.
            leProxy.close(address);
        }
    }
}
