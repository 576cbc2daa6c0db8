/*
 * Shows the massager's instructions as one padded text view, with no layout file.
 */
package com.fenretro.xzjs.ui.massager.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.fenretro.xzjs.R;

/**
 * How to use the massager.
 */
public class MassagerHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.massager_help_title);
        TextView textView = new TextView(this);
        // 16 dp in pixels: at a density of 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(R.string.massager_help);
        setContentView(textView);
    }
}
