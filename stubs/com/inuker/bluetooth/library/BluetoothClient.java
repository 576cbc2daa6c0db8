package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the search library's client, over the platform's LE scan. One search runs at a
 * time: a new one cancels the last. A search that runs its time out ends in onSearchStopped;
 * stopSearch ends it in onSearchCanceled. Each device is reported once a search.
 */
public class BluetoothClient {

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Search current;

    public BluetoothClient(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void search(SearchRequest request, SearchResponse response) {
        stopSearch();
        // Here all rounds run as one continuous LE scan lasting duration times rounds, unlike the
        // library, which runs each round as its own search in turn.
        current = new Search(response, request.getDuration() * Math.max(1, request.getTimes()));
        current.start();
    }

    public void stopSearch() {
        if (current != null) {
            Search search = current;
            current = null;
            search.end();
            search.response.onSearchCanceled();
        }
    }

    private class Search implements BluetoothAdapter.LeScanCallback, Runnable {
        private final SearchResponse response;
        private final int time;
        private final Set<String> found = new HashSet<>();

        Search(SearchResponse response, int time) {
            this.response = response;
            this.time = time;
        }

        void start() {
            response.onSearchStarted();
            adapter.startLeScan(this);
            handler.postDelayed(this, time);
        }

        void end() {
            handler.removeCallbacks(this);
            adapter.stopLeScan(this);
        }

        @Override
        public void run() {
            current = null;
            end();
            response.onSearchStopped();
        }

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (current == Search.this && found.add(device.getAddress())) {
                        response.onDeviceFounded(new SearchResult(device));
                    }
                }
            });
        }
    }
}
