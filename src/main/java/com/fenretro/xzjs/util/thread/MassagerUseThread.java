package com.fenretro.xzjs.util.thread;

import com.fenretro.xzjs.ui.bloodpressure.utils.BleUUIDS;
import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;

/**
 * Sends a massage's use data, bytes as comma-separated numbers, to the massager at the address,
 * 20 bytes a write.
 */
public class MassagerUseThread extends Thread {

    private String data;
    private String address;

    public void setData(String data) {
        this.data = data;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Starts the sending once, whether the massager was connected by hand or by itself.
     */
    public void startSelf(boolean isAutoConnect) {
        if (getState() == State.NEW) {
            start();
        }
    }

    @Override
    public void run() {
        String[] values = data.split(",");
        for (int from = 0; from < values.length; from += 20) {
            byte[] packet = new byte[Math.min(20, values.length - from)];
            for (int i = 0; i < packet.length; i++) {
                packet[i] = (byte) Integer.parseInt(values[from + i].trim());
            }
            LeProxy.getInstance().send(address, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], packet, false);
        }
    }
}
