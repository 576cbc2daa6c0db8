package com.fenretro.temperaturepastelib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the thermometer SDK's stand-in: its clock text.
 */
public class TimeUtil {

    /**
     * Now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getTodayHMS() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
