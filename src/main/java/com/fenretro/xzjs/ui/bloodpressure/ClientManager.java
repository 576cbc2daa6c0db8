/*
 * Creates one BluetoothClient from the application context on first use and returns that same
 * client to every caller; the lock keeps concurrent first calls from making two.
 */
package com.fenretro.xzjs.ui.bloodpressure;

import com.fenretro.xzjs.MyApplication;
import com.inuker.bluetooth.library.BluetoothClient;

/**
 * The app's one search client.
 */
public class ClientManager {

    private static BluetoothClient client;

    public static synchronized BluetoothClient getClient() {
        if (client == null) {
            client = new BluetoothClient(MyApplication.getmContext());
        }
        return client;
    }
}
