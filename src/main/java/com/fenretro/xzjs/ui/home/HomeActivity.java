/*
 * Builds the launcher screen and wires its three buttons to the temperature-warning screen, the
 * program list and the massager screen. Each time the screen is created, it asks the thermometer
 * service singleton to start with the WD11 device key.
 */
package com.fenretro.xzjs.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.fenretro.xzjs.R;
import com.fenretro.xzjs.service.BlueConnectService;
import com.fenretro.xzjs.ui.massager.MassagerActivity;
import com.fenretro.xzjs.ui.massager.program.ProgramActivity;
import com.fenretro.xzjs.ui.temperature.TempWarningSetting;

/**
 * The launcher screen: it starts the thermometer service and opens each screen.
 */
public class HomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Runs on every onCreate, including after a rotation, so start is called again each time
        // the activity is recreated.
        BlueConnectService.getInstance().start("KEY_DEVICE_WD11");
        findViewById(R.id.btn_temp_warning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(HomeActivity.this, TempWarningSetting.class));
            }
        });
        findViewById(R.id.btn_massager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The massager button opens the program list, not the massager screen.
                startActivity(new Intent(HomeActivity.this, ProgramActivity.class));
            }
        });
        findViewById(R.id.btn_massager3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the massager screen directly, with EXTRA_SCREEN set to 3.
                startActivity(new Intent(HomeActivity.this, MassagerActivity.class).putExtra(MassagerActivity.EXTRA_SCREEN, 3));
            }
        });
    }
}
