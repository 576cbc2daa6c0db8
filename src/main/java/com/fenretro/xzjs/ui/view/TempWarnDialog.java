/*
 * Builds the picker's 31 labels in onCreate and sets its position from TempModel in onStart, so
 * each showing starts from the value saved at that moment. The labels and the confirmed text both
 * come from value(), so they always match.
 */
package com.fenretro.xzjs.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenretro.xzjs.R;
import com.fenretro.xzjs.model.TempModel;

/**
 * Picks the high temperature warning, 37.0 to 40.0 in steps of 0.1, starting at the one saved.
 * Confirming hands the value on as text, such as "38.2"; cancelling changes nothing.
 */
public class TempWarnDialog extends Dialog {

    /**
     * Tenths of a degree: picker indexes 0 to 30 stand for 37.0 to 40.0.
     */
    private static final int MIN = 370, MAX = 400;
    private final String title;
    private ChooseDayNumDialog.OnBirthListener listener;
    private NumberPicker picker;

    public TempWarnDialog(Context context, String title) {
        super(context);
        this.title = title;
    }

    public void setBirthdayListener(ChooseDayNumDialog.OnBirthListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_temp_warn);
        ((TextView) findViewById(R.id.tv_dialog_title)).setText(title);
        String[] values = new String[MAX - MIN + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = value(i);
        }
        picker = (NumberPicker) findViewById(R.id.np_warn_value);
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        // No wrapping, so scrolling past 40.0 does not jump back to 37.0.
        picker.setWrapSelectorWheel(false);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onClick(value(picker.getValue()));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // For example 38.24 rounds to 382, which is index 12. A saved 41.0 is held to 400, index
        // 30, and anything under 37.0 goes to index 0.
        int saved = Math.round(TempModel.getInstance().getHighWarn() * 10);
        picker.setValue(Math.max(MIN, Math.min(MAX, saved)) - MIN);
    }

    private static String value(int index) {
        // Index 12 gives (370 + 12) / 10f = 38.2, shown as "38.2".
        return String.valueOf((MIN + index) / 10f);
    }
}
