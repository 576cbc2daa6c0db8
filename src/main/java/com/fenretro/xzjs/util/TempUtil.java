package com.fenretro.xzjs.util;

public class TempUtil {

    /**
     * The thermometer's reading, such as "36.6", as a number; 0 when the text is no reading.
     */
    public static float isTemperatureMessage(String message) {
        try {
            return Float.parseFloat(message.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
