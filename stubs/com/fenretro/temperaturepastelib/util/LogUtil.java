package com.fenretro.temperaturepastelib.util;

import android.util.Log;

/**
 * Part of the thermometer SDK's stand-in: its log, to the platform's.
 */
public class LogUtil {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
