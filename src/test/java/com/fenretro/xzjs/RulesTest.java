/*
 * Checks single rules on their own: how TempModel merges a day's temperature records in
 * preferences, how Command turns DIY steps and power levels into hex strings, that LeProxy writes
 * nothing to a massager that is not connected, how CountDownTextView formats seconds, and where
 * TempWarnDialog starts its picker for a saved threshold. Each test resets devices first and reads
 * results straight from PreferencesUtils or the views.
 */
package com.fenretro.xzjs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.NumberPicker;

import com.fenretro.xzjs.bean.TempRecord;
import com.fenretro.xzjs.model.TempModel;
import com.fenretro.xzjs.myview.CountDownTextView;
import com.fenretro.xzjs.ui.bloodpressure.utils.BleUUIDS;
import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;
import com.fenretro.xzjs.ui.massager.command.Command;
import com.fenretro.xzjs.ui.view.TempWarnDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The rules the screens and the service rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Devices.reset();
    }

    /**
     * Sets only time and temperature, the two fields the history merge compares and stores.
     */
    private static TempRecord record(long time, float temp) {
        TempRecord record = new TempRecord();
        record.setTime(time);
        record.setTemp(temp);
        return record;
    }

    @Test
    public void aDaysTemperaturesKeepOneRecordPerTimeKeyInTimeOrder() {
        Date day = new Date();
        String key = new SimpleDateFormat("yyyyMMdd").format(day);
        // Times are yyyyMMddHHmm numbers: the day key followed by 2300 is 23:00 that day, and 0100
        // is 01:00.
        long late = Long.parseLong(key + "2300"), early = Long.parseLong(key + "0100");
        // The late record is listed first, so a saved order of early then late shows the merge
        // sorts by time.
        TempModel.getInstance().saveHaveJustRecvHistoryTempList(Arrays.asList(record(late, 36.5f), record(early, 36.6f)), day, "7");
        // A second save with the same time key replaces 36.5 by 37.1 rather than adding a record,
        // which keeps the size at 2.
        TempModel.getInstance().saveHaveJustRecvHistoryTempList(Arrays.asList(record(late, 37.1f)), day, "7");
        // Records are stored as Gson JSON under TEMP_, the user, an underscore and the yyyyMMdd
        // day; the user here is 7.
        List<TempRecord> saved = new Gson().fromJson(PreferencesUtils.getString("TEMP_7_" + key), new TypeToken<List<TempRecord>>() {
        }.getType());
        assertEquals(2, saved.size());
        assertEquals(early, saved.get(0).getTime());
        assertEquals(37.1f, saved.get(1).getTemp(), 0.001f);
        // Saving for user 7 writes nothing under the WD12 name's key for the same day.
        assertEquals("", PreferencesUtils.getString("TEMP_" + TempModel.getWd12Name() + "_" + key));
    }

    @Test
    public void diyStepsBecomeOneCommandEachAndAnUnknownProgramHasNone() {
        // Each DIY step gives its own command; the second step's 10 minutes show as hex 0A at its
        // end.
        assertEquals(Arrays.asList("A506000105", "A50601030A"), Command.getDiyCommByJson("[{\"mode\":1,\"min\":5},{\"mode\":3,\"min\":10}]"));
        // Power 40 ends the command in 28, which is 40 in hex.
        assertEquals("A50528", Command.getWavePowerCommand(40));
        // Program 99 has no local commands, giving an empty list rather than an exception.
        assertTrue(Command.getLocalComm(RuntimeEnvironment.getApplication(), 99).isEmpty());
    }

    @Test
    public void nothingIsSentToAMassagerThatIsNotConnected() {
        LeProxy proxy = LeProxy.getInstance();
        Devices.massager("IM07-A1", "AA:BB:CC:DD:EE:01");
        // connect accepting the address does not let writes through: send still returns false
        // while the massager is not connected.
        assertTrue(proxy.connect("AA:BB:CC:DD:EE:01", false));
        assertFalse(proxy.send("AA:BB:CC:DD:EE:01", BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], new byte[]{1}, false));
        // An address that was never asked to connect also fails on the write without response.
        assertFalse(proxy.sendNoRsp("AA:BB:CC:DD:EE:09", BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], new byte[]{1}));
    }

    @Test
    public void aSessionFromAnHourOnShowsItsHours() {
        CountDownTextView view = new CountDownTextView(RuntimeEnvironment.getApplication(), null);
        // 3725 s is 1 h 2 min 5 s, shown with the hour as 1:02:05; below an hour, 59 s shows as
        // minutes and seconds, 00:59.
        view.setValue(3725);
        assertEquals("1:02:05", view.getText().toString());
        view.setValue(59);
        assertEquals("00:59", view.getText().toString());
    }

    @Test
    public void aSavedThresholdOutsideTheDialogsRangeStartsItAtTheNearestEnd() {
        // 42.5 lies above the picker's top value, so the dialog starts at 40.0, its nearest end.
        TempModel.getInstance().saveHighWarn(42.5f);
        new TempWarnDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "高温报警").show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.np_warn_value);
        // The picker's value is an index into its displayed strings, so the string at that index
        // is what the user sees.
        assertEquals("40.0", picker.getDisplayedValues()[picker.getValue()]);
    }
}
