/*
 * Holds the session checks shared by both massager screens, plus the helpers they use. Each
 * subclass supplies open, openWithNoProgram and disconnectControl, so every test here runs once
 * per screen. Before each test, setUp resets the Devices helpers and makes the count-down and BLE
 * services bindable; writes then collects every command the screen sends, in order, and most
 * assertions read it. The helpers build on one another: click idles the looper, and connect
 * starts, scans, picks and accepts. setUpSession adds the power, AFFIX and echo notifies, and
 * running opens row 0 before all that. Pauses go out from their own thread, so
 * waitForThePauseThread polls in real time.
 */
package com.fenretro.xzjs.ui.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.bean.PositionBean;
import com.fenretro.xzjs.service.MyBleService;
import com.fenretro.xzjs.ui.massager.command.Command;
import com.fenretro.xzjs.ui.massager.help.MassagerHelpActivity;
import com.fenretro.xzjs.ui.massager.program.ProgramActivity;
import com.fenretro.xzjs.util.eventbus.EventBusEvent;
import com.fenretro.xzjs.util.eventbus.EventBusUtil;

import etaxi.com.taxilibrary.network.http.HttpService;
import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What both massager screens do in a session: MassagerFragment4 over MyBleService and
 * MassagerFragment3 over LeProxy. Each subclass opens its screen as the app does.
 */
public abstract class MassagerScreenTest {

    /**
     * The commands of the program in row 0, in the order the screen sends them; notifying them
     * back as echoes drives setup.
     */
    protected static final List<String> SHOULDER = Arrays.asList("A506000105", "A506010205", "A506020305");
    /**
     * Filled by Devices.recordWrites in send order, so after connect index 0 is CHECK_POWER.
     */
    protected List<String> writes;
    /**
     * The CountDownService instance that bindable returns, read through isStart and isPause.
     */
    protected CountDownService countDown;
    protected BluetoothDevice massager;
    /**
     * Set by open; tests drive the lifecycle through it with pause, stop and destroy, and
     * pickThroughTheName pauses and resumes it.
     */
    protected ActivityController<MassagerActivity> controller;
    protected Activity screen;
    /**
     * Set by connect and replaced on reconnect, so later notifies reach the current link.
     */
    protected BluetoothGatt gatt;

    @Before
    public void setUp() {
        Devices.reset();
        countDown = Devices.bindable(CountDownService.class);
        Devices.bindable(MyBleService.class);
        writes = Devices.recordWrites();
        // Every test's own massager is IM07-A1 at this address; other scanned devices differ in
        // name or address.
        massager = Devices.massager("IM07-A1", "AA:BB:CC:DD:EE:01");
    }

    protected static ListView list(Activity activity) {
        // Assumes the activity's layout root, the first child of android.R.id.content, is the
        // ListView; any other root throws ClassCastException here.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Opens the screen as the app does, with the program of that row of the list picked.
     */
    protected abstract void open(int row) throws Exception;

    /**
     * Opens the screen with no program picked.
     */
    protected abstract void openWithNoProgram() throws Exception;

    /**
     * The view that asks to disconnect.
     */
    protected abstract int disconnectControl();

    /**
     * Taps the program's name and picks the row in the list it opens for a result.
     */
    protected void pickThroughTheName(int row) {
        // Tapping the name must start the list for a result with request code 0x1000.
        click(R.id.tv_program);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(0x1000, request.requestCode);
        Activity programs = Robolectric.buildActivity(ProgramActivity.class, request.intent).setup().get();
        // Setting a calling activity makes the list see a caller, as it would when started for a
        // result.
        shadowOf(programs).setCallingActivity(new ComponentName(screen, MassagerActivity.class));
        // The screen is paused while the list is in front and resumed after the row is clicked,
        // matching the lifecycle when the list covers it; the list's result code must be 0x1001.
        controller.pause();
        list(programs).performItemClick(null, row, row);
        assertEquals(0x1001, shadowOf(programs).getResultCode());
        controller.resume();
        Devices.idle(0);
    }

    protected TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        // Idling after the click runs whatever the click posted to the main looper before the
        // caller asserts.
        Devices.idle(0);
    }

    protected String lastWrite() {
        // Throws IndexOutOfBoundsException when nothing has been written, so callers use it only
        // after a send.
        return writes.get(writes.size() - 1);
    }

    /**
     * Start, the massager found and picked from the list, connected and ready.
     */
    protected void connect() {
        // After one scan result the popup must be showing, and row 0 is the massager just found.
        click(R.id.ll_start);
        Devices.scan(massager);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
        Devices.idle(0);
        // Keeps the GATT returned by acceptConnection for later notifies.
        gatt = Devices.acceptConnection(massager);
    }

    /**
     * A session of the first program, set up: electrodes on, every command echoed.
     */
    protected void running() throws Exception {
        open(0);
        setUpSession();
    }

    /**
     * On the open screen: connected, electrodes on, every command of the first program echoed.
     */
    protected void setUpSession() {
        connect();
        // Power 64 leaves the third battery icon, as deviceNotifies… checks; AFFIX then triggers
        // the program, and echoing each command completes setup.
        Devices.notify(gatt, Command.POWER + "64");
        Devices.notify(gatt, Command.AFFIX);
        for (String command : SHOULDER) {
            Devices.notify(gatt, command);
        }
    }

    protected static int iconOf(ImageView view) {
        // Returns the resource id the drawable was created from, so icons compare against R.mipmap
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * In a running session: level 2, then paused, the pause sent.
     */
    protected void pauseAtLevelTwo() throws InterruptedException {
        // A fresh session starts at level 0, so two plus taps give 2; the tap on start then
        // pauses.
        click(R.id.iv_plus);
        click(R.id.iv_plus);
        click(R.id.ll_start);
        waitForThePauseThread();
    }

    /**
     * The pause goes out from a thread of its own: power 0, then PAUSE a second later.
     */
    protected void waitForThePauseThread() throws InterruptedException {
        // Waits in real time for up to 100 polls of 50 ms, about 5 s, idling the main looper each
        // time so work posted by the pause thread runs. It does not fail on timeout; callers
        // assert on lastWrite afterwards.
        for (int i = 0; i < 100 && !Command.PAUSE.equals(lastWrite()); i++) {
            Thread.sleep(50);
            Devices.idle(0);
        }
    }


    @Test
    public void startListsTheMassagersFoundOncePerNameAndPickingOneConnectsAndChecksTheElectrodes() throws Exception {
        // Four results arrive: two IM07-A1 at different addresses, one IM07-B2 and one Phone. The
        // list keeps one row per massager name and drops Phone, giving 2 rows.
        open(0);
        click(R.id.ll_start);
        Devices.scan(massager);
        Devices.scan(Devices.massager("IM07-A1", "AA:BB:CC:DD:EE:04"));
        Devices.scan(Devices.massager("IM07-B2", "AA:BB:CC:DD:EE:05"));
        Devices.scan(Devices.massager("Phone", "AA:BB:CC:DD:EE:06"));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView();
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 0, 0);
        Devices.idle(0);
        gatt = Devices.acceptConnection(massager);
        // After connecting, only CHECK_POWER has been written, and the save-log request is in
        // HttpService's request log.
        assertEquals(Arrays.asList(Command.CHECK_POWER), writes);
        assertEquals("设备已连接", text(R.id.tv_device_connect).getText().toString());
        assertTrue(HttpService.getInstance().getRequests().contains("massagerSaveLog category=1 nameFlag=1 refId=101"));
    }

    @Test
    public void plusAndMinusChangeTheLevelWithinItsRangeOncePerEcho() throws Exception {
        running();
        click(R.id.iv_plus);
        // From level 0 one plus sends wave power 1; two minus taps from 1 stop at 0 with wave
        // power 0 last, so 0 is the floor.
        assertEquals(Command.getWavePowerCommand(1), lastWrite());
        assertEquals("1", text(R.id.tv_level).getText().toString());
        assertTrue(screen.findViewById(R.id.iv_plus).isClickable());
        click(R.id.iv_sub);
        click(R.id.iv_sub);
        assertEquals("0", text(R.id.tv_level).getText().toString());
        assertEquals(Command.getWavePowerCommand(0), lastWrite());

        // An event coded 65559 carrying 39 puts the level at 39, and two plus taps stop at 40, the
        // top of the range. The level name follows the value, so 15 gives a different name.
        EventBusUtil.sendEvent(new EventBusEvent(65559, 39));
        Devices.idle(0);
        click(R.id.iv_plus);
        click(R.id.iv_plus);
        assertEquals("40", text(R.id.tv_level).getText().toString());
        assertEquals("极强", text(R.id.tv_level_name).getText().toString());
        EventBusUtil.sendEvent(new EventBusEvent(65559, 15));
        Devices.idle(0);
        assertEquals("舒适", text(R.id.tv_level_name).getText().toString());
    }

    @Test
    public void startControlPausesAndResumesWithARamp() throws Exception {
        running();
        EventBusUtil.sendEvent(new EventBusEvent(65559, 2));
        // After 3 s at level 2, pausing makes the pause thread send wave power 0 and then PAUSE,
        // and MASSAGER_PAUSE_TIME stores 3, the run time in seconds.
        Devices.idle(3000);
        click(R.id.ll_start);
        waitForThePauseThread();
        assertEquals(Arrays.asList(Command.getWavePowerCommand(0), Command.PAUSE), writes.subList(writes.size() - 2, writes.size()));
        assertTrue(countDown.isPause());
        assertEquals(3, PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
        assertEquals("继续", text(R.id.tv_start_use).getText().toString());

        int before = writes.size();
        // Resume trace over 5 s: wave power 0, RESUME, then one step per level to 1 and 2, ending
        // with a repeat of 2.
        click(R.id.ll_start);
        Devices.idle(5000);
        assertEquals(Arrays.asList(Command.getWavePowerCommand(0), Command.RESUME, Command.getWavePowerCommand(1),
                Command.getWavePowerCommand(2), Command.getWavePowerCommand(2)), writes.subList(before, writes.size()));
        assertFalse(countDown.isPause());
        assertEquals("2", text(R.id.tv_level).getText().toString());
    }

    @Test
    public void leavingDuringTheResumeRampStopsIt() throws Exception {
        running();
        pauseAtLevelTwo();
        // One second into the resume ramp the screen is destroyed, and the next 5 s add no writes.
        click(R.id.ll_start);
        Devices.idle(1000);
        controller.pause().stop().destroy();
        int sent = writes.size();
        Devices.idle(5000);
        assertEquals(sent, writes.size());
    }

    @Test
    public void deviceNotifiesSetTheBatteryPauseOnDropResumeOnAffixAndEndOnShutdown() throws Exception {
        running();
        ImageView battery = (ImageView) screen.findViewById(R.id.iv_battery);
        // After power 64 the icon is battery 3; 46 and 50 both give battery 2.
        assertEquals(R.mipmap.icon_battery_3, iconOf(battery));
        Devices.notify(gatt, Command.POWER + "46");
        assertEquals(R.mipmap.icon_battery_2, iconOf(battery));
        Devices.notify(gatt, Command.POWER + "50");
        assertEquals(R.mipmap.icon_battery_2, iconOf(battery));

        // DROP pauses through the pause thread and shows the electrode dialog; AFFIX then sends
        // RESUME at once, with no ramp.
        Devices.notify(gatt, Command.DROP);
        waitForThePauseThread();
        assertEquals(Command.PAUSE, lastWrite());
        assertTrue(countDown.isPause());
        assertEquals("电极片脱落，请贴好电极片", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Devices.notify(gatt, Command.AFFIX);
        assertEquals(Command.RESUME, lastWrite());
        assertFalse(countDown.isPause());

        // LOW_POWER alone sets the empty icon; SHUTDOWN shows its dialog and ends the session.
        Devices.notify(gatt, Command.LOW_POWER);
        assertEquals(R.mipmap.icon_battery_0, iconOf(battery));

        Devices.notify(gatt, Command.SHUTDOWN);
        assertEquals("按摩仪已关机", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(countDown.isStart());
        assertFalse(MyApplication.isMassagaRun());
    }

    @Test
    public void disconnectControlAsksThenStopsTheSession() throws Exception {
        running();
        // Each subclass supplies the control; confirming the dialog's positive button sends STOP,
        // stops the countdown and hides the control.
        click(disconnectControl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Devices.idle(0);
        assertEquals(Command.STOP, lastWrite());
        assertFalse(countDown.isStart());
        assertEquals(View.GONE, screen.findViewById(disconnectControl()).getVisibility());
    }

    @Test
    public void theCountdownsEndStopsADiyProgram() throws Exception {
        // Row 3 is a two-command program, and writes[1..2] are its commands.
        open(3);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        Devices.notify(gatt, "A506000105");
        assertEquals(Arrays.asList("A506000105", "A50601030A"), writes.subList(1, 3));
        Devices.notify(gatt, "A50601030A");
        // This program counts down: after 899 s the display reads 00:01, and at 900 s the session
        // ends and the start image returns.
        Devices.idle(899000);
        assertEquals("00:01", text(R.id.tv_countdown).getText().toString());
        Devices.idle(1000);
        assertFalse(countDown.isStart());
        assertFalse(MyApplication.isMassagaRun());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_start_use).getVisibility());
    }

    @Test
    public void anUnexpectedDropAfterSetupScansForTheSameMassagerAndReconnects() throws Exception {
        running();
        // After setup, a drop keeps the countdown running. A device with another name is passed
        // over, only the same massager is reconnected, and plus then sends wave power 1 again.
        Devices.notifyDisconnection(gatt);
        assertEquals("设备未连接", text(R.id.tv_device_connect).getText().toString());
        Devices.scan(Devices.massager("IM07-B2", "AA:BB:CC:DD:EE:03"));
        Devices.scan(massager);
        gatt = Devices.acceptConnection(massager);
        assertEquals("设备已连接", text(R.id.tv_device_connect).getText().toString());
        assertTrue(countDown.isStart());
        click(R.id.iv_plus);
        assertEquals(Command.getWavePowerCommand(1), lastWrite());
    }

    @Test
    public void eventsSelectAndStartSetAndStepTheLevelPauseResumeStopAndSendCommands() throws Exception {
        running();
        // Each event code is checked by its effect. 1048945 with 6 writes wave power 6, 1048946
        // with 4 shows level 4, and 65542 writes its string as is. 65561 pauses, 65568 resumes and
        // ramps back to level 4 within 6 s, and 65569 sends STOP.
        EventBusUtil.sendEvent(new EventBusEvent(1048945, 6));
        Devices.idle(0);
        assertEquals(Command.getWavePowerCommand(6), lastWrite());
        EventBusUtil.sendEvent(new EventBusEvent(1048946, 4));
        Devices.idle(0);
        assertEquals("4", text(R.id.tv_level).getText().toString());
        EventBusUtil.sendEvent(new EventBusEvent(65542, "A50700"));
        Devices.idle(0);
        assertEquals("A50700", lastWrite());
        EventBusUtil.sendEvent(new EventBusEvent(65561, null));
        waitForThePauseThread();
        assertTrue(countDown.isPause());
        EventBusUtil.sendEvent(new EventBusEvent(65568, null));
        Devices.idle(6000);
        assertFalse(countDown.isPause());
        assertEquals(Command.getWavePowerCommand(4), lastWrite());
        EventBusUtil.sendEvent(new EventBusEvent(65569, null));
        Devices.idle(0);
        assertEquals(Command.STOP, lastWrite());
        assertFalse(countDown.isStart());
    }

    private static EventBusEvent voiceStart() {
        // An event coded 65558 carrying a PositionBean parsed from JSON, with id 2, refId 102 and
        // the name of row 1's program.
        return new EventBusEvent(65558, new Gson().fromJson("{\"id\":2,\"refId\":102,\"name\":\"腰背舒缓\"}", PositionBean.class));
    }

    @Test
    public void selectAndStartEventStartsTheScanAtOnce() throws Exception {
        open(0);
        // Sent to an open screen, it selects the named program and starts exactly one LE scan.
        EventBusUtil.sendEvent(voiceStart());
        Devices.idle(0);
        assertEquals("腰背舒缓", text(R.id.tv_program).getText().toString());
        assertEquals(1, shadowOf(Devices.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void aVoiceStartWaitingWhenTheScreenOpensSelectsItsProgramAndScans() throws Exception {
        // Posted sticky before the screen exists, so the screen receives it on opening and acts as
        // if it had arrived while open.
        EventBusUtil.sendStickyEvent(voiceStart());
        openWithNoProgram();
        assertEquals("腰背舒缓", text(R.id.tv_program).getText().toString());
        assertEquals(1, shadowOf(Devices.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void helpOpensTheHelpScreenAndTheTitlesBackLeaves() throws Exception {
        open(0);
        // Help starts MassagerHelpActivity, and the title's back control finishes the screen.
        click(R.id.tv_help);
        assertEquals(MassagerHelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.iv_title_back);
        assertTrue(screen.isFinishing());
    }
}
