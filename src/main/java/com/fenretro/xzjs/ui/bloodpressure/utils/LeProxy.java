/*
 * Opens, tracks and closes GATT connections keyed by device address, and passes each connection
 * event, write result and notification to one Listener. connect records the new BluetoothGatt with
 * a connecting state. The GATT callback updates that state, starts service discovery once
 * connected and, for the massager type, turns the notify characteristic on. send and that
 * notification step share one queue: a queued write runs only while no write is outstanding, and
 * the next one starts on the main looper when the stack answers. A disconnect of any device
 * empties the whole queue.
 */
package com.fenretro.xzjs.ui.bloodpressure.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.fenretro.xzjs.MyApplication;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * GATT links to BLE devices by address. Writes go out one at a time, in order. Each event goes to
 * the listener; the shared instance (getInstance) sends them as local broadcasts of the actions
 * in makeFilter, with the address and data as extras, and also tells when the phone's Bluetooth
 * goes off.
 */
public class LeProxy {

    /**
     * All actions begin with ".LeProxy."; makeFilter leaves out ACTION_DATA_WRITE, so broadcast
     * receivers using that filter never see write results.
     */
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    /** Services found and notifications on: the device is ready. */
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_WRITE = ".LeProxy.ACTION_DATA_WRITE";
    public static final String ACTION_BLUETOOTH_OFF = ".LeProxy.ACTION_BLUETOOTH_OFF";
    public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    /**
     * The only type value that changes behaviour, in onServicesDiscovered.
     */
    public static final int TYPE_MASSAGER = 1;

    public interface Listener {
        /**
         * data is the hex of the bytes, without spaces, or their text when decoding is on.
         */
        void onEvent(String action, String address, String data);
    }

    /**
     * Created by getInstance. Proxies built directly with the public constructor share none of its
     * state.
     */
    private static LeProxy instance;
    private final Context context;
    private final BluetoothAdapter adapter;
    private final Listener listener;
    /**
     * Each address's current GATT; the callback ignores events from any GATT that is no longer in
     * this map.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * The last BluetoothProfile state reported for each address; an absent entry means
     * disconnected.
     */
    private final Map<String, Integer> states = new HashMap<>();
    /**
     * Pending writes, run in the order they were queued, one at a time.
     */
    private final LinkedList<Runnable> writes = new LinkedList<>();
    /**
     * Runs on the main looper, so each write started from a callback begins on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a write handed to the stack has not been answered; set and cleared under this
     * object's lock.
     */
    private boolean writing = false;
    private int type;
    private boolean decode;

    public static synchronized LeProxy getInstance() {
        if (instance == null) {
            // The application context, so neither the proxy nor its receiver holds an activity.
            final Context context = MyApplication.getmContext();
            instance = new LeProxy(context, new Listener() {
                @Override
                public void onEvent(String action, String address, String data) {
                    Intent intent = new Intent(action).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_DATA, data);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            });
            // Adapter state changes are system broadcasts, so this receiver is registered with the
            // context rather than locally, and is never unregistered.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    // Only the off state is reported; turning on and the states in between are
                    // ignored. The -1 default covers an intent without the extra.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                        instance.listener.onEvent(ACTION_BLUETOOTH_OFF, null, null);
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        return instance;
    }

    public LeProxy(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public static IntentFilter makeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GATT_CONNECTED);
        filter.addAction(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_CONNECT_ERROR);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        filter.addAction(ACTION_BLUETOOTH_OFF);
        return filter;
    }

    /**
     * Which device this proxy talks to: TYPE_MASSAGER turns the massager's notifications on.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * On: data received is handed on as UTF-8 text. Off: as hex.
     */
    public void setDecode(boolean decode) {
        this.decode = decode;
    }

    public synchronized boolean connect(String address, boolean autoConnect) {
        // Closes any older GATT for this address first, so a reconnect never leaves two clients
        // for one device.
        close(address);
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(context, autoConnect, callback);
        // On a null GATT nothing is recorded, and the address still reads as disconnected.
        if (gatt == null) {
            return false;
        }
        gatts.put(address, gatt);
        // Stays connecting until the callback reports the real state.
        states.put(address, BluetoothProfile.STATE_CONNECTING);
        return true;
    }

    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = gatts.get(address);
        if (gatt != null) {
            // Only asks the stack to disconnect. The GATT stays in the map until close, and the
            // callback records and reports the disconnected state.
            gatt.disconnect();
        }
    }

    public synchronized void close(String address) {
        // Removing it before close means a late callback from this GATT fails the map check and is
        // dropped.
        BluetoothGatt gatt = gatts.remove(address);
        states.remove(address);
        if (gatt != null) {
            gatt.close();
        }
    }

    public synchronized int getConnStatus(String address) {
        Integer state = states.get(address);
        return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
    }

    public synchronized List<BluetoothDevice> getConnectedDevices() {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : states.entrySet()) {
            if (entry.getValue() == BluetoothProfile.STATE_CONNECTED) {
                // Only addresses whose recorded state is connected are listed, and each such
                // address has a GATT in gatts.
                devices.add(gatts.get(entry.getKey()).getDevice());
            }
        }
        return devices;
    }

    /**
     * Queues the data for the characteristic; noResponse writes it without the device's answer.
     * False when the device is not connected or has no such characteristic.
     */
    public boolean send(String address, String service, String characteristic, final byte[] data, boolean noResponse) {
        final BluetoothGatt gatt;
        synchronized (this) {
            // The lookup happens under the lock; the service and characteristic lookups then use
            // this GATT outside it.
            gatt = getConnStatus(address) == BluetoothProfile.STATE_CONNECTED ? gatts.get(address) : null;
        }
        BluetoothGattService gattService = gatt == null ? null : gatt.getService(UUID.fromString(service));
        final BluetoothGattCharacteristic ch = gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
        // One false covers three cases: not connected, no such service, or no such characteristic.
        if (ch == null) {
            return false;
        }
        final int writeType = noResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        queue(new Runnable() {
            @Override
            public void run() {
                // Value and type are set when the write runs, not when it is queued, so two queued
                // writes to the same characteristic each send their own data.
                ch.setValue(data);
                ch.setWriteType(writeType);
                // If the stack refuses the write, writing stays false and writeNext moves straight
                // on to the next runnable.
                writing = gatt.writeCharacteristic(ch);
            }
        });
        return true;
    }

    public boolean sendNoRsp(String address, String service, String characteristic, byte[] data) {
        return send(address, service, characteristic, data, true);
    }

    /**
     * A write sets writing to whether the stack took it.
     */
    private synchronized void queue(Runnable write) {
        writes.add(write);
        // If a write is outstanding, this one waits until the callback posts writeNext.
        if (!writing) {
            writeNext();
        }
    }

    /**
     * Starts the next write; a write the stack refuses is passed over.
     */
    private synchronized void writeNext() {
        // Clears the flag, then runs queued writes until one is taken or the queue is empty. For
        // example, with A, B and C queued and A refused, B runs in the same loop; if B is taken, C
        // waits for B's answer.
        writing = false;
        while (!writing && !writes.isEmpty()) {
            writes.poll().run();
        }
    }

    /**
     * The stack may answer a write before it returns: the next one starts after that.
     */
    private final Runnable writeNext = new Runnable() {
        @Override
        public void run() {
            writeNext();
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            synchronized (LeProxy.this) {
                // Events from a GATT that was closed or replaced are ignored.
                if (gatts.get(address) != gatt) {
                    return;
                }
                states.put(address, newState);
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                listener.onEvent(ACTION_GATT_CONNECTED, address, null);
                // Services are looked for only after the connected event; the ready event comes
                // when discovery ends.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (LeProxy.this) {
                    // The queue is shared by all addresses, so a disconnect drops every pending
                    // write, for any device.
                    writes.clear();
                    writing = false;
                }
                // GATT_SUCCESS marks a normal disconnect; any other status, including a first
                // connect that failed, is reported as a connect error.
                listener.onEvent(status == BluetoothGatt.GATT_SUCCESS ? ACTION_GATT_DISCONNECTED : ACTION_CONNECT_ERROR, address, null);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID.fromString(BleUUIDS.SM_PRIMARY_SERVICE));
            // SM_CHARACTERS[1] is the characteristic that notifies.
            BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(UUID.fromString(BleUUIDS.SM_CHARACTERS[1]));
            // setCharacteristicNotification only turns notifications on at the phone; the queued
            // descriptor write turns them on at the device.
            if (type == TYPE_MASSAGER && ch != null && gatt.setCharacteristicNotification(ch, true)) {
                final BluetoothGattDescriptor descriptor = ch.getDescriptor(UUID.fromString(BleUUIDS.CLIENT_CHARACTERISTIC_CONFIG));
                if (descriptor != null) {
                    queue(new Runnable() {
                        @Override
                        public void run() {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            writing = gatt.writeDescriptor(descriptor);
                        }
                    });
                }
            }
            // Sent whatever the discovery status, and whether or not the notification write was
            // queued. If that write was queued, it may still be pending.
            listener.onEvent(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress(), null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Reports the written value as hex whatever the status, then frees the queue.
            listener.onEvent(ACTION_DATA_WRITE, gatt.getDevice().getAddress(), DataUtil.byteArrayToHex(characteristic.getValue()));
            // This callback runs off the main thread; posting starts the next write on the main
            // looper.
            handler.post(writeNext);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Descriptor writes share the queue, so their answer also lets the next write start.
            handler.post(writeNext);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // For example, the bytes 65 and 66 become "AB" with decoding on, and DataUtil's hex
            // text with it off.
            String data = decode ? new String(value, StandardCharsets.UTF_8) : DataUtil.byteArrayToHex(value);
            listener.onEvent(ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), data);
        }
    };
}
