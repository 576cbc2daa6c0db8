/*
 * Shows found massagers as a full-width white popup list. setDeviceList replaces all rows. A tap
 * dismisses the popup and then passes the tapped Device to the listener, if one is set.
 */
package com.fenretro.xzjs.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenretro.xzjs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The massagers found, one row each; tapping one closes the list and hands it on.
 */
public class MassagerDeviceListPopupWindow extends PopupWindow {

    private final Context context;
    private final ArrayAdapter<String> adapter;
    /**
     * Kept in step with adapter row for row, so a tapped position finds its Device.
     */
    private final List<Device> devices = new ArrayList<>();
    private OnDeviceClickListener listener;

    public MassagerDeviceListPopupWindow(Context context) {
        super(context);
        this.context = context;
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The device is read before dismiss and the listener runs after it, so the popup
                // is already closed when the listener acts.
                Device device = devices.get(position);
                dismiss();
                if (listener != null) {
                    listener.onDeviceClick(device);
                }
            }
        });
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Focusable, so the popup takes key events such as back while it shows.
        setFocusable(true);
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public void setDeviceList(List<Device> list) {
        // The given list's elements are copied in, so later changes to that list do not change the
        // rows.
        devices.clear();
        devices.addAll(list);
        adapter.clear();
        for (Device device : devices) {
            // A connected device shows its name, a space and the connected label; any other device
            // shows its name alone.
            adapter.add(device.isConnected() ? device.getName() + " " + context.getString(R.string.device_connected) : device.getName());
        }
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(Device device);
    }

    public static class Device {
        private String name;
        private String address;
        private boolean connected;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public boolean isConnected() {
            return connected;
        }

        public void setConnected(boolean connected) {
            this.connected = connected;
        }
    }
}
