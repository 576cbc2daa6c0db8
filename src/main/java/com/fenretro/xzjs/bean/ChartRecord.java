package com.fenretro.xzjs.bean;

/**
 * One point of the temperature chart.
 */
public class ChartRecord {
}
