package com.fenretro.xzjs.ui.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.HomeActivityTest;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.service.MyBleService;
import com.fenretro.xzjs.ui.home.HomeActivity;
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
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MassagerFragment4Test {

    private static final List<String> SHOULDER = Arrays.asList("A506000105", "A506010205", "A506020305");
    private List<String> writes;
    private CountDownService countDown;
    private BluetoothDevice massager;
    private ActivityController<MassagerActivity> controller;
    private Activity screen;
    private BluetoothGatt gatt;

    @Before
    public void setUp() {
        Devices.reset();
        countDown = Devices.bindable(CountDownService.class);
        Devices.bindable(MyBleService.class);
        writes = Devices.recordWrites();
        massager = Devices.massager("IM07-A1", "AA:BB:CC:DD:EE:01");
    }

    private static ListView list(Activity activity) {
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Home, the massager button, a row of the program list, then the massager screen it opens.
     */
    private void pickProgram(int row) throws Exception {
        Activity home = HomeActivityTest.launch();
        home.findViewById(R.id.btn_massager).performClick();
        Activity programs = Robolectric.buildActivity(ProgramActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list(programs).performItemClick(null, row, row);
        assertTrue(programs.isFinishing());
        controller = Robolectric.buildActivity(MassagerActivity.class, shadowOf(programs).getNextStartedActivity()).setup();
        screen = controller.get();
        Devices.idle(0);
    }

    private TextView text(int id) {
        return (TextView) screen.findViewById(id);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Devices.idle(0);
    }

    private String lastWrite() {
        return writes.get(writes.size() - 1);
    }

    /**
     * Start, the massager found and picked from the list, connected and ready.
     */
    private void connect() {
        click(R.id.ll_start);
        Devices.scan(massager);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ListView) popup.getContentView()).performItemClick(null, 0, 0);
        Devices.idle(0);
        gatt = Devices.acceptConnection(massager);
    }

    /**
     * A session of the first program, set up: electrodes on, every command echoed.
     */
    private void running() throws Exception {
        pickProgram(0);
        connect();
        Devices.notify(gatt, Command.POWER + "64");
        Devices.notify(gatt, Command.AFFIX);
        for (String command : SHOULDER) {
            Devices.notify(gatt, command);
        }
    }

    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void waitForThePauseThread() throws InterruptedException {
        Thread.sleep(1300);
        Devices.idle(0);
    }

    @Test
    public void pickedProgramIsShownAndTheNameOpensTheListForAnother() throws Exception {
        pickProgram(0);
        assertEquals("肩颈放松", text(R.id.tv_program).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_no_program).getVisibility());

        click(R.id.tv_program);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(0x1000, request.requestCode);
        Activity programs = Robolectric.buildActivity(ProgramActivity.class, request.intent).setup().get();
        shadowOf(programs).setCallingActivity(new ComponentName(screen, MassagerActivity.class));
        controller.pause();
        list(programs).performItemClick(null, 3, 3);
        assertEquals(0x1001, shadowOf(programs).getResultCode());
        controller.resume();
        assertEquals("我的肩颈", text(R.id.tv_program).getText().toString());
    }

    @Test
    public void withNoProgramTheScreenReturnsHome() {
        Activity massager = Robolectric.buildActivity(MassagerActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(massager).getNextStartedActivity().getComponent().getClassName());
        assertTrue(massager.isFinishing());
    }

    @Test
    public void startListsTheMassagersFoundAndPickingOneConnectsAndChecksTheElectrodes() throws Exception {
        pickProgram(0);
        connect();
        assertEquals(Arrays.asList(Command.CHECK_POWER), writes);
        assertEquals("设备已连接", text(R.id.tv_device_connect).getText().toString());
        assertTrue(HttpService.getInstance().getRequests().contains("massagerSaveLog category=1 nameFlag=1 refId=101"));
    }

    @Test
    public void noMassagerWithinTheScanTimeShowsTheTimeoutDialog() throws Exception {
        pickProgram(0);
        click(R.id.ll_start);
        Devices.scan(Devices.massager("Phone", "AA:BB:CC:DD:EE:02"));
        Devices.idle(15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("未搜索到按摩仪，请确认按摩仪已开机", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void electrodesOnSendTheProgramAndTheLastEchoStartsTheSession() throws Exception {
        pickProgram(0);
        connect();
        Devices.notify(gatt, Command.POWER + "64");
        Devices.notify(gatt, Command.AFFIX);
        assertEquals(SHOULDER, writes.subList(1, 4));
        for (String command : SHOULDER) {
            Devices.notify(gatt, command);
        }
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_level).getVisibility());
        assertTrue(countDown.isStart());
        Devices.idle(65000);
        assertEquals("01:05", text(R.id.tv_countdown).getText().toString());
    }

    @Test
    public void noEchoWithinTwentySecondsEndsTheSession() throws Exception {
        pickProgram(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        Devices.idle(19000);
        assertEquals(SHOULDER.get(2), lastWrite());
        Devices.idle(1000);
        assertEquals(Command.STOP, lastWrite());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_start_use).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_level).getVisibility());
    }

    @Test
    public void anErrorSendsTheProgramAgain() throws Exception {
        pickProgram(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        Devices.notify(gatt, Command.ERROR);
        assertEquals(SHOULDER, writes.subList(4, 7));
    }

    @Test
    public void plusAndMinusChangeTheLevelWithinItsRangeOncePerEcho() throws Exception {
        running();
        click(R.id.iv_plus);
        assertEquals(Command.getWavePowerCommand(1), lastWrite());
        assertEquals("1", text(R.id.tv_level).getText().toString());
        assertTrue(screen.findViewById(R.id.iv_plus).isClickable());
        click(R.id.iv_sub);
        click(R.id.iv_sub);
        assertEquals("0", text(R.id.tv_level).getText().toString());
        assertEquals(Command.getWavePowerCommand(0), lastWrite());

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
        Devices.idle(3000);
        click(R.id.ll_start);
        waitForThePauseThread();
        assertEquals(Arrays.asList(Command.getWavePowerCommand(0), Command.PAUSE), writes.subList(writes.size() - 2, writes.size()));
        assertTrue(countDown.isPause());
        assertEquals(3, PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
        assertEquals("继续", text(R.id.tv_start_use).getText().toString());

        int before = writes.size();
        click(R.id.ll_start);
        Devices.idle(5000);
        assertEquals(Arrays.asList(Command.getWavePowerCommand(0), Command.RESUME, Command.getWavePowerCommand(1),
                Command.getWavePowerCommand(2), Command.getWavePowerCommand(2)), writes.subList(before, writes.size()));
        assertFalse(countDown.isPause());
        assertEquals("2", text(R.id.tv_level).getText().toString());
    }

    @Test
    public void deviceNotifiesSetTheBatteryPauseOnDropResumeOnAffixAndEndOnShutdown() throws Exception {
        running();
        ImageView battery = (ImageView) screen.findViewById(R.id.iv_battery);
        assertEquals(R.mipmap.icon_battery_3, iconOf(battery));
        Devices.notify(gatt, Command.POWER + "46");
        assertEquals(R.mipmap.icon_battery_2, iconOf(battery));
        Devices.notify(gatt, Command.POWER + "50");
        assertEquals(R.mipmap.icon_battery_2, iconOf(battery));

        Devices.notify(gatt, Command.DROP);
        waitForThePauseThread();
        assertEquals(Command.PAUSE, lastWrite());
        assertTrue(countDown.isPause());
        assertEquals("电极片脱落，请贴好电极片", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        Devices.notify(gatt, Command.AFFIX);
        assertEquals(Command.RESUME, lastWrite());
        assertFalse(countDown.isPause());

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
        click(R.id.tv_disconnect);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Devices.idle(0);
        assertEquals(Command.STOP, lastWrite());
        assertFalse(countDown.isStart());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_disconnect).getVisibility());
    }

    @Test
    public void theCountdownsEndStopsADiyProgram() throws Exception {
        pickProgram(3);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        assertEquals(Arrays.asList("A506000105", "A50601030A"), writes.subList(1, 3));
        Devices.notify(gatt, "A50601030A");
        assertTrue(HttpService.getInstance().getRequests().contains("massagerDiyAdd id=11"));
        Devices.idle(899000);
        assertEquals("00:01", text(R.id.tv_countdown).getText().toString());
        Devices.idle(1000);
        assertEquals(Command.STOP, lastWrite());
        assertFalse(countDown.isStart());
    }

    @Test
    public void anUnexpectedDropAfterSetupScansForTheSameMassagerAndReconnects() throws Exception {
        running();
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

    @Test
    public void selectAndStartEventStartsTheScanAtOnce() throws Exception {
        pickProgram(0);
        EventBusUtil.sendEvent(new EventBusEvent(65558, new com.google.gson.Gson().fromJson(
                "{\"id\":2,\"refId\":102,\"name\":\"腰背舒缓\"}", com.fenretro.xzjs.bean.PositionBean.class)));
        Devices.idle(0);
        assertEquals("腰背舒缓", text(R.id.tv_program).getText().toString());
        assertEquals(1, shadowOf(Devices.adapter()).getLeScanCallbacks().size());
    }

    @Test
    public void helpOpensTheHelpScreenAndTheTitlesBackLeaves() throws Exception {
        pickProgram(0);
        click(R.id.tv_help);
        assertEquals(MassagerHelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.iv_title_back);
        assertTrue(screen.isFinishing());
    }
}
