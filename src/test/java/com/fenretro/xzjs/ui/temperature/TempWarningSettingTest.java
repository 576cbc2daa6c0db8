/*
 * Robolectric tests of the high-temperature warning screen, each opened as a user would: the home
 * screen's btn_temp_warning is clicked and the activity is built from the intent that click
 * started. The tests check what the screen shows when it opens, that the two checkboxes are stored
 * as soon as they change, that a value picked in the dialog's NumberPicker reaches both the label
 * and TempModel and outlives a fresh TempModel, and that the back icon finishes the screen.
 * Devices.reset runs before every test.
 */
package com.fenretro.xzjs.ui.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.HomeActivityTest;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.model.TempModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TempWarningSettingTest {

    @Before
    public void setUp() {
        Devices.reset();
    }

    /**
     * The screen as the home screen's button opens it.
     */
    private ActivityController<TempWarningSetting> open() throws Exception {
        Activity home = HomeActivityTest.launch();
        home.findViewById(R.id.btn_temp_warning).performClick();
        // Under Robolectric the click only records the intent, so the next line checks that it
        // targets TempWarningSetting before it is used.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(TempWarningSetting.class.getName(), intent.getComponent().getClassName());
        // Building from that same intent keeps any extras the home screen put in it, and setup()
        // takes the activity through create, start and resume so its views are bound.
        return Robolectric.buildActivity(TempWarningSetting.class, intent).setup();
    }

    @Test
    public void opensBoundWithTheSavedThresholdAndDefaultSwitches() throws Exception {
        TempWarningSetting screen = open().get();
        assertEquals("高温报警", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.iv_title_share).getVisibility());
        // Drawables are compared by the resource id Robolectric says they were created from,
        // because two loads of one drawable are different objects.
        assertEquals(shadowOf(screen.getResources().getDrawable(R.drawable.select_ico_back)).getCreatedFromResId(),
                shadowOf(screen.findViewById(R.id.iv_back).getBackground()).getCreatedFromResId());
        assertEquals(screen.getResources().getColor(R.color.gray), screen.getWindow().getStatusBarColor());
        assertEquals(TempModel.getInstance().getHighWarn() + "°", ((TextView) screen.findViewById(R.id.tv_warning_value)).getText().toString());
        // With nothing stored yet, cb_music_waring opens checked and cb_zd_waring opens unchecked.
        assertTrue(((CheckBox) screen.findViewById(R.id.cb_music_waring)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cb_zd_waring)).isChecked());
    }

    @Test
    public void switchesAreStoredAtOnceAndShownWhenOpenedAgain() throws Exception {
        TempWarningSetting screen = open().get();
        ((CheckBox) screen.findViewById(R.id.cb_music_waring)).setChecked(false);
        ((CheckBox) screen.findViewById(R.id.cb_zd_waring)).setChecked(true);
        // Because the first screen is finished and a new one is built, the second screen's
        // checkboxes can only take their state from what was stored when they were set.
        screen.finish();

        TempWarningSetting again = open().get();
        assertFalse(((CheckBox) again.findViewById(R.id.cb_music_waring)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_zd_waring)).isChecked());
    }

    @Test
    public void thresholdPickedInTheDialogIsShownAndKeptAcrossARestart() throws Exception {
        TempWarningSetting screen = open().get();
        TextView value = (TextView) screen.findViewById(R.id.tv_warning_value);
        screen.findViewById(R.id.ll_jq_days).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("高温报警", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.np_warn_value);
        // Moves the picker seven steps up from where it opens, and the test expects this to give
        // 38.2 once confirmed.
        picker.setValue(picker.getValue() + 7);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("38.2°", value.getText().toString());
        assertFalse(dialog.isShowing());

        // Clears TempModel's static field instance, so the next getInstance builds a new model and
        // the 38.2 checked after it has to come from stored state.
        Devices.setStatic(TempModel.class, "instance", null);
        assertEquals(38.2f, TempModel.getInstance().getHighWarn(), 0.001f);

        Devices.idle(0);
        screen.findViewById(R.id.ll_jq_days).performClick();
        // The second click shows the same dialog object again instead of building another, so
        // picker still refers to its NumberPicker.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        // On reopening, the picker sits on the stored threshold.
        assertEquals("38.2", picker.getDisplayedValues()[picker.getValue()]);
        picker.setValue(0);
        // Cancelling after the picker is moved to index 0 must change neither the label nor the
        // model.
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertEquals("38.2°", value.getText().toString());
        assertEquals(38.2f, TempModel.getInstance().getHighWarn(), 0.001f);
    }

    @Test
    public void backIconFinishesTheScreen() throws Exception {
        TempWarningSetting screen = open().get();
        screen.findViewById(R.id.iv_back).performClick();
        assertTrue(screen.isFinishing());
    }
}
