/*
 * Drives Robolectric's Bluetooth shadows so tests can act as the massager. A test finds the device
 * with massager and scan, lets the app connect with acceptConnection, talks through notify and
 * ends with notifyDisconnection. The main looper runs after each step, so the app's callbacks have
 * run before the test checks anything. recordWrites collects what the app sends, and reset puts
 * back the static state that would otherwise carry over between tests.
 */
package com.fenretro.xzjs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.fenretro.temperaturepastelib.MlinkSDK;
import com.fenretro.xzjs.model.TempModel;
import com.fenretro.xzjs.receiver.BleConnectReceiver;
import com.fenretro.xzjs.service.BlueConnectService;
import com.fenretro.xzjs.ui.bloodpressure.ClientManager;
import com.fenretro.xzjs.ui.bloodpressure.utils.BleUUIDS;
import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;
import com.fenretro.xzjs.ui.massager.MassagerActivity;

import etaxi.com.taxilibrary.network.http.HttpService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import butterknife.internal.DebouncingOnClickListener;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Plays the devices for the tests: the phone's Bluetooth, massagers over GATT and the thermometer
 * SDK's simulation. reset() clears the app's singletons, which outlive a test.
 */
public final class Devices {

    private Devices() {
    }

    public static void reset() {
        // Each pair is a class and one of its static fields. Nulling each one drops the object
        // kept from the last test, including the MassagerFragment4 that MassagerActivity holds.
        for (Object[] field : new Object[][]{{LocalBroadcastManager.class, "mInstance"}, {EventBus.class, "defaultInstance"},
                {BlueConnectService.class, "connectService"}, {LeProxy.class, "instance"}, {BleConnectReceiver.class, "instance"},
                {MlinkSDK.class, "instance"}, {HttpService.class, "instance"}, {TempModel.class, "instance"}, {ClientManager.class, "client"},
                {MassagerActivity.class, "fragment4"}}) {
            setStatic((Class<?>) field[0], (String) field[1], null);
        }
        // A click's debounce is cleared by a post that a test may not run.
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        MyApplication.setIsMassagaRun(false);
        MyApplication.setIsClickForUser(false);
        // Bluetooth starts each test switched on; a test can turn it off itself.
        shadowOf(adapter()).setEnabled(true);
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared in that class itself. A missing or
            // renamed field fails the test with AssertionError.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The service as bindService hands it to the app, created now.
     */
    public static <T extends Service> T bindable(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<T> controller = Robolectric.buildService(type).create();
        Intent intent = new Intent(app, type);
        // Registers the created service's binder for this intent, so the app's bindService to that
        // component is answered with it. The service is created but never started.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * Every command written to a massager, in order, as hex text: MyBleService's BLE_WRITE and
     * LeProxy's ACTION_DATA_WRITE.
     */
    public static List<String> recordWrites() {
        // The list fills as broadcasts arrive. LocalBroadcastManager's sendBroadcast delivers
        // through the main looper, so read the list after idle. The receiver stays registered
        // until reset drops the manager.
        final List<String> writes = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A MyBleService write carries BLE_WRITE; anything else is taken as a LeProxy
                // write.
                writes.add(intent.hasExtra("BLE_WRITE") ? intent.getStringExtra("BLE_WRITE") : intent.getStringExtra(LeProxy.EXTRA_DATA));
            }
        };
        IntentFilter filter = new IntentFilter("BLE_WRITE");
        filter.addAction(LeProxy.ACTION_DATA_WRITE);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        return writes;
    }

    public static void idle(long millis) {
        // Runs main-looper tasks due within millis and moves the clock on; idle(0) runs only the
        // tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * A massager in range, with its name, ready to be found by a scan.
     */
    public static BluetoothDevice massager(String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Every LE scan running now sees the device.
     */
    public static void scan(BluetoothDevice device) {
        // The callbacks are copied first, since a callback may stop its scan and change the
        // shadow's list while it is walked. Each callback sees the device at -50 dBm with empty
        // scan data.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
        idle(0);
    }

    /**
     * The massager takes the connection the app asked for; its service is found and its
     * notifications go on.
     */
    public static BluetoothGatt acceptConnection(BluetoothDevice device) {
        // The app must already have called connectGatt for this device; the newest of its gatts is
        // the one that gets answered.
        BluetoothGatt gatt = latestGatt(device);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        // The primary service holds a writable characteristic at SM_CHARACTERS[0] and a notifying
        // one at [1]. The notifying one carries the client config descriptor that the app writes
        // to turn notifications on.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUUIDS.SM_PRIMARY_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUUIDS.SM_CHARACTERS[0]),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleUUIDS.SM_CHARACTERS[1]),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The connection is reported last, once discovery has a service to return and
        // notifications are allowed.
        shadow.notifyConnection(device.getAddress());
        idle(0);
        return gatt;
    }

    /**
     * The massager drops the link by itself.
     */
    public static void notifyDisconnection(BluetoothGatt gatt) {
        // Reported for the gatt's own device, so it ends the link the app holds.
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        idle(0);
    }

    private static BluetoothGatt latestGatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Throws IndexOutOfBoundsException when the device was never connected.
        return gatts.get(gatts.size() - 1);
    }

    /**
     * The massager tells the app something, hex text.
     */
    public static void notify(BluetoothGatt gatt, String hex) {
        BluetoothGattCharacteristic ch = gatt.getService(UUID.fromString(BleUUIDS.SM_PRIMARY_SERVICE))
                .getCharacteristic(UUID.fromString(BleUUIDS.SM_CHARACTERS[1]));
        // Spaces are allowed in hex, as in "B5 02 50"; they are dropped before conversion.
        byte[] bytes = DataUtil.hexToByteArray(hex.replace(" ", ""));
        ch.setValue(bytes);
        // Calls the app's GATT callback directly, as the device's notify would. The value is also
        // set on the characteristic for any code that reads it there.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, bytes);
        idle(0);
    }
}
