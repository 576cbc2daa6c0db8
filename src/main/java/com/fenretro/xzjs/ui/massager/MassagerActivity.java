package com.fenretro.xzjs.ui.massager;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import etaxi.com.taxilibrary.activitys.BaseFragment;

/**
 * Hosts a massager screen: MassagerFragment4, over MyBleService, or MassagerFragment3, over
 * LeProxy, when EXTRA_SCREEN is 3. It creates the presenter and hands it to the screen.
 * MassagerFragment4 is made once while the app runs: its session, and its restore, outlive the
 * screen.
 */
public class MassagerActivity extends AppCompatActivity {

    public static final String EXTRA_SCREEN = "screen";
    private static MassagerFragment4 fragment4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MassagerContract.View view;
        if (getIntent().getIntExtra(EXTRA_SCREEN, 4) == 3) {
            view = new MassagerFragment3();
            view.setPresenter(new MassagerPresenter(view));
        } else {
            if (fragment4 == null) {
                fragment4 = new MassagerFragment4();
                fragment4.setPresenter(new MassagerPresenter(fragment4));
            }
            view = fragment4;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, (BaseFragment) view).commit();
    }

    public void onback() {
        finish();
    }
}
