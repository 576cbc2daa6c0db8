/*
 * Routes the actions that LeProxy broadcasts to the massager presenter that was set last, calling
 * one presenter method per action. A single instance is kept, so registering and unregistering use
 * the same receiver object. setPresent replaces the target. Until it is called, or after it is set
 * to null, every broadcast is dropped.
 */
package com.fenretro.xzjs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;
import com.fenretro.xzjs.ui.massager.MassagerContract;

/**
 * Hands LeProxy's broadcasts (LeProxy.makeFilter) to the massager screen's presenter.
 */
public class BleConnectReceiver extends BroadcastReceiver {

    private static BleConnectReceiver instance;
    private MassagerContract.Presenter presenter;

    public static synchronized BleConnectReceiver getInstance() {
        if (instance == null) {
            instance = new BleConnectReceiver();
        }
        return instance;
    }

    public void setPresent(MassagerContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (presenter == null) {
            return;
        }
        // Read once for every action, but only the services-discovered case passes it on.
        String address = intent.getStringExtra(LeProxy.EXTRA_ADDRESS);
        switch (intent.getAction()) {
            case LeProxy.ACTION_GATT_SERVICES_DISCOVERED:
                presenter.onDeviceReady(address);
                break;
            case LeProxy.ACTION_GATT_DISCONNECTED:
                presenter.onDeviceDisconnected();
                break;
            case LeProxy.ACTION_CONNECT_ERROR:
                // A connect error reaches the presenter with no detail.
                presenter.onDeviceError(null);
                break;
            case LeProxy.ACTION_DATA_AVAILABLE:
                presenter.onDeviceData(intent.getStringExtra(LeProxy.EXTRA_DATA));
                break;
            case LeProxy.ACTION_BLUETOOTH_OFF:
                presenter.onBluetoothOff();
                break;
            // Other actions, such as ACTION_GATT_CONNECTED, which makeFilter also lists, are
            // ignored.
            default:
                break;
        }
    }
}
