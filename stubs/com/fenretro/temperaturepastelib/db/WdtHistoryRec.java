package com.fenretro.temperaturepastelib.db;

/**
 * Part of the thermometer SDK's stand-in. One record kept on the thermometer: its time on the
 * 12-hour clock ("hh:mm") and its reading.
 */
public class WdtHistoryRec {

    private String index;
    private String temprec;

    public WdtHistoryRec(String index, String temprec) {
        this.index = index;
        this.temprec = temprec;
    }

    public String getIndex() {
        return index;
    }

    public String getTemprec() {
        return temprec;
    }
}
