/*
 * Writes error lines to Android's log, under the tag xzjs unless another tag is given.
 */
package com.fenretro.xzjs.util;

import android.util.Log;

public class MyLogUtil {

    private static final String TAG = "xzjs";

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
