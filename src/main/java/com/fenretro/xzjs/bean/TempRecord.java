package com.fenretro.xzjs.bean;

/**
 * One temperature and its time key, yyyyMMddHHmm as a number.
 */
public class TempRecord {

    private float temp;
    private long time;

    public float getTemp() {
        return temp;
    }

    public void setTemp(float temp) {
        this.temp = temp;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
