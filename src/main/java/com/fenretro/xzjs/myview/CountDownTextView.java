package com.fenretro.xzjs.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a session's time, given in seconds, as "mm:ss" ("h:mm:ss" from an hour on).
 */
public class CountDownTextView extends TextView {

    public CountDownTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(long seconds) {
        long hours = seconds / 3600, minutes = seconds % 3600 / 60;
        if (hours > 0) {
            setText(String.format("%d:%02d:%02d", hours, minutes, seconds % 60));
        } else {
            setText(String.format("%02d:%02d", minutes, seconds % 60));
        }
    }
}
