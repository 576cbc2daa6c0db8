package com.fenretro.xzjs.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenretro.xzjs.bean.TempRecord;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The warning thresholds and the temperatures of each user, kept in the app's preferences. A
 * user's temperatures of one day are one list under "TEMP_<user>_<yyyyMMdd>", in time order, one
 * record per time key.
 */
public class TempModel {

    private static final float DEFAULT_HIGH_WARN = 37.5f;
    private static final float DEFAULT_LOW_WARN = 35.0f;
    private static TempModel instance;

    public static synchronized TempModel getInstance() {
        if (instance == null) {
            instance = new TempModel();
        }
        return instance;
    }

    /**
     * The user name under which a WD12 thermometer's temperatures are kept.
     */
    public static String getWd12Name() {
        return "WD12";
    }

    /**
     * Keeps the last raw data received, with what it is, for checking the device.
     */
    public static void saveTest(String title, String data) {
        PreferencesUtils.putString("TEMP_TEST", title + " " + data);
    }

    public float getHighWarn() {
        return Float.parseFloat(PreferencesUtils.getString("HIGH_WARN", String.valueOf(DEFAULT_HIGH_WARN)));
    }

    public void saveHighWarn(float highWarn) {
        PreferencesUtils.putString("HIGH_WARN", String.valueOf(highWarn));
    }

    public float getLowWarn() {
        return DEFAULT_LOW_WARN;
    }

    public void saveCurrentTemp(float temp, Date date, String user) {
        TempRecord record = new TempRecord();
        record.setTemp(temp);
        record.setTime(Long.parseLong(new SimpleDateFormat("yyyyMMddHHmm").format(date)));
        List<TempRecord> records = new ArrayList<>();
        records.add(record);
        saveHaveJustRecvHistoryTempList(records, date, user);
    }

    /**
     * Adds the records to the user's list of that day. A record whose time key is there already
     * replaces it.
     */
    public synchronized void saveHaveJustRecvHistoryTempList(List<TempRecord> records, Date day, String user) {
        String key = "TEMP_" + user + "_" + new SimpleDateFormat("yyyyMMdd").format(day);
        Gson gson = new Gson();
        List<TempRecord> saved = gson.fromJson(PreferencesUtils.getString(key, "[]"), new TypeToken<List<TempRecord>>() {
        }.getType());
        for (TempRecord record : records) {
            for (int i = saved.size() - 1; i >= 0; i--) {
                if (saved.get(i).getTime() == record.getTime()) {
                    saved.remove(i);
                }
            }
            saved.add(record);
        }
        Collections.sort(saved, new Comparator<TempRecord>() {
            @Override
            public int compare(TempRecord a, TempRecord b) {
                return Long.compare(a.getTime(), b.getTime());
            }
        });
        PreferencesUtils.putString(key, gson.toJson(saved));
    }
}
