/*
 * Wraps a thermometer's name and mac so it can travel as a Parcel, and rebuilds the library device
 * from those two strings when asked. The constructor from a BleBluetoothDevice copies both values.
 * writeToParcel and the Parcel constructor must keep the same order, name then mac, or a read
 * swaps them. Identity rests on the mac alone, so two wraps of one thermometer with different
 * names are equal.
 */
package com.fenretro.xzjs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenretro.temperaturepastelib.device.bluetooth.BleBluetoothDevice;

/**
 * A thermometer that can travel in an Intent or be saved as its marshalled Parcel.
 */
public class MyBleBluetoothDevice implements Parcelable {

    private String mDeviceName;
    private String mac;

    public MyBleBluetoothDevice(BleBluetoothDevice device) {
        mDeviceName = device.getmDeviceName();
        mac = device.getMac();
    }

    /**
     * Reads in the order writeToParcel wrote: name first, then mac.
     */
    protected MyBleBluetoothDevice(Parcel in) {
        mDeviceName = in.readString();
        mac = in.readString();
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    /**
     * Each call builds a new library device from the two saved strings.
     */
    public BleBluetoothDevice getBluetoothDevice() {
        return new BleBluetoothDevice(mDeviceName, mac);
    }

    /**
     * The same thermometer: the same mac.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MyBleBluetoothDevice && mac != null && mac.equals(((MyBleBluetoothDevice) o).mac);
    }

    @Override
    public int hashCode() {
        // Keeps to equals by hashing only the mac, with 0 for a null mac.
        return mac == null ? 0 : mac.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDeviceName);
        dest.writeString(mac);
    }

    public static final Creator<MyBleBluetoothDevice> CREATOR = new Creator<MyBleBluetoothDevice>() {
        @Override
        public MyBleBluetoothDevice createFromParcel(Parcel in) {
            return new MyBleBluetoothDevice(in);
        }

        @Override
        public MyBleBluetoothDevice[] newArray(int size) {
            return new MyBleBluetoothDevice[size];
        }
    };
}
