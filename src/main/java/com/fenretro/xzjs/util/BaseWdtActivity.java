package com.fenretro.xzjs.util;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the thermometer screens: once the content view is set, the screen colours its status
 * bar through setStatusBar.
 */
public class BaseWdtActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setStatusBar();
    }

    /**
     * The screen's own colouring goes in an override; the theme's colour stays otherwise.
     */
    protected void setStatusBar() {
    }
}
