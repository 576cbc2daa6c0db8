/*
 * Drives the massager screen that the home screen's second massager button starts directly, with
 * no program chosen, so a program has to be picked by tapping its name. It inherits every shared
 * session check from MassagerScreenTest through the three hooks it overrides. Its own checks show
 * how this screen differs: each setup command goes out only after the previous one is echoed, and
 * a failed search ends in a toast rather than a dialog. Losing Bluetooth or the link either
 * reconnects or resets to idle, depending on whether setup had finished. All device traffic goes
 * through the Devices helpers, and the inherited writes list records every command the screen
 * sends.
 */
package com.fenretro.xzjs.ui.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.HomeActivityTest;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.receiver.BleConnectReceiver;
import com.fenretro.xzjs.ui.massager.command.Command;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * MassagerFragment3, over LeProxy, as the home screen's second massager button opens it, with the
 * program picked through its name.
 */
@RunWith(RobolectricTestRunner.class)
public class MassagerFragment3Test extends MassagerScreenTest {

    /**
     * Follows the app's own path: it launches home, taps the second massager button and builds the
     * activity from the intent home started, so the screen gets exactly what home puts in it.
     * Idling the main looper afterwards lets posted start-up work run before any assertion.
     */
    @Override
    protected void openWithNoProgram() throws Exception {
        Activity home = HomeActivityTest.launch();
        home.findViewById(R.id.btn_massager3).performClick();
        controller = Robolectric.buildActivity(MassagerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        Devices.idle(0);
    }

    /**
     * The row is picked through the program name after opening, because this screen never receives
     * a program from home.
     */
    @Override
    protected void open(int row) throws Exception {
        openWithNoProgram();
        pickThroughTheName(row);
    }

    /**
     * This screen's disconnect control is an image view, where MassagerFragment4Test returns a
     * text view id.
     */
    @Override
    protected int disconnectControl() {
        return R.id.iv_disconnect;
    }

    @Test
    public void opensWithNoProgramAndTheNamePicksOne() throws Exception {
        openWithNoProgram();
        // Before any pick, the no-program panel shows and the name view carries its placeholder
        // text; tapping start then only raises the asserted toast.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_no_program).getVisibility());
        assertEquals("选择程序", text(R.id.tv_program).getText().toString());
        click(R.id.ll_start);
        assertEquals("请先选择程序", ShadowToast.getTextOfLatestToast());

        // Row 1 of the list is the program whose name is asserted next, and picking it hides the
        // no-program panel.
        open(1);
        assertEquals("腰背舒缓", text(R.id.tv_program).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_no_program).getVisibility());
    }

    @Test
    public void theLastUsedMassagerIsListedAsConnected() throws Exception {
        // Storing the massager's address under MASSAGER_LAST_DEVICE makes the list add the
        // connected suffix to that device's row, while a device at another address keeps its plain
        // name; rows follow scan order.
        PreferencesUtils.putString("MASSAGER_LAST_DEVICE", massager.getAddress());
        open(0);
        click(R.id.ll_start);
        Devices.scan(massager);
        Devices.scan(Devices.massager("IM07-B2", "AA:BB:CC:DD:EE:05"));
        // The scan list is the content view of the latest popup window, a ListView whose adapter
        // items are the row labels.
        ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(Arrays.asList("IM07-A1 （已连接）", "IM07-B2"), Arrays.asList(rows.getAdapter().getItem(0), rows.getAdapter().getItem(1)));
    }

    @Test
    public void setupSendsTheProgramOneCommandPerEchoAndTheLastEchoStartsTheSession() throws Exception {
        open(0);
        connect();
        // The power notify comes first, then AFFIX triggers the first program command after the
        // earlier CHECK_POWER.
        Devices.notify(gatt, Command.POWER + "64");
        Devices.notify(gatt, Command.AFFIX);
        // Trace: writes are CHECK_POWER then SHOULDER[0]; the echo of 0 writes 1 and the echo of 1
        // writes 2, so writes[1..3] equal SHOULDER while the countdown still waits.
        assertEquals(Arrays.asList(Command.CHECK_POWER, SHOULDER.get(0)), writes);
        Devices.notify(gatt, SHOULDER.get(0));
        Devices.notify(gatt, SHOULDER.get(1));
        assertEquals(SHOULDER, writes.subList(1, 4));
        assertFalse(countDown.isStart());
        // The echo of the last command sends nothing more (4 writes in all), shows the success
        // toast and starts the countdown.
        Devices.notify(gatt, SHOULDER.get(2));
        assertEquals(4, writes.size());
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
        assertTrue(countDown.isStart());
    }

    @Test
    public void anErrorSendsTheFirstCommandAgain() throws Exception {
        open(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        Devices.notify(gatt, SHOULDER.get(0));
        // ERROR restarts from the first command rather than the one just echoed: SHOULDER[0] goes
        // out again, and its next echo continues with SHOULDER[1].
        Devices.notify(gatt, Command.ERROR);
        assertEquals(SHOULDER.get(0), lastWrite());
        Devices.notify(gatt, SHOULDER.get(0));
        assertEquals(SHOULDER.get(1), lastWrite());
    }

    @Test
    public void aSearchThatFindsNoMassagerSaysSo() throws Exception {
        open(0);
        click(R.id.ll_start);
        // The only device found has a non-massager name, so after 20 seconds of idling the search
        // ends with a toast and the LE scan callback is removed.
        Devices.scan(Devices.massager("Phone", "AA:BB:CC:DD:EE:02"));
        Devices.idle(20000);
        assertEquals("未找到按摩仪", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void besideAnotherReceiverTheScreenOpensAndRegistersItsReceiverOnce() throws Exception {
        // An unrelated receiver is registered first on the "connectBlueDevice" action, so the
        // manager already holds an entry before the screen opens twice.
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(app);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("connectBlueDevice"));
        openWithNoProgram();
        openWithNoProgram();
        // LocalBroadcastManager keeps receivers in its private mReceivers map from receiver to
        // filters. Reading it by reflection shows the BleConnectReceiver singleton holds one
        // filter after two opens, not two.
        Field field = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        field.setAccessible(true);
        assertEquals(1, ((Map<BroadcastReceiver, List<IntentFilter>>) field.get(manager)).get(BleConnectReceiver.getInstance()).size());
    }

    @Test
    public void bluetoothTurnedOffDropsTheSessionToReconnecting() throws Exception {
        running();
        // A STATE_OFF broadcast after setup leaves the session unlinked: the status reads not
        // connected and an LE scan is active again to find the massager.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Devices.idle(0);
        assertEquals("设备未连接", text(R.id.tv_device_connect).getText().toString());
        assertFalse(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bluetoothTurnedOffBeforeSetupResetsToIdleAndTheNextStartChecksTheElectrodes() throws Exception {
        open(0);
        connect();
        // Here Bluetooth goes off before any echo and the link then drops. The screen returns to
        // idle with the start image shown, no scan running and isMassagaRun false.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Devices.notifyDisconnection(gatt);
        assertEquals("设备未连接", text(R.id.tv_device_connect).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_start_use).getVisibility());
        assertTrue(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(MyApplication.isMassagaRun());

        // Counting writes first isolates what the next connect sends: only CHECK_POWER, so the
        // electrode check is repeated rather than setup resumed.
        int sent = writes.size();
        connect();
        assertEquals(Arrays.asList(Command.CHECK_POWER), writes.subList(sent, writes.size()));
    }

    @Test
    public void aLinkFailedBeforeSetupIsFoundAgainAndChecksTheElectrodesAgain() throws Exception {
        open(0);
        connect();
        // Calls the captured GATT callback with status 8 and STATE_DISCONNECTED to simulate a
        // failed link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        Devices.idle(0);
        int sent = writes.size();
        // Before setup, the screen's own new scan finds the massager, and on reconnect only the
        // electrode check is sent.
        Devices.scan(massager);
        Devices.acceptConnection(massager);
        assertEquals(Arrays.asList(Command.CHECK_POWER), writes.subList(sent, writes.size()));
    }

    @Test
    public void aFailedLinkAfterSetupReconnectsAndWithNoMassagerInTimeResetsToIdle() throws Exception {
        running();
        // After setup, the same failure shows not connected but keeps the session, and a scan plus
        // an accepted connection restores the connected status.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        Devices.idle(0);
        assertEquals("设备未连接", text(R.id.tv_device_connect).getText().toString());
        Devices.scan(massager);
        gatt = Devices.acceptConnection(massager);
        assertEquals("设备已连接", text(R.id.tv_device_connect).getText().toString());

        // On a second failure with no massager found, the reset has not happened after 13 s of
        // idling but has after 14 s. By then the start image returns, the countdown shows --:--,
        // scanning stops, the session flags clear, and the next connect checks the electrodes
        // again.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        Devices.idle(13000);
        assertEquals(View.GONE, screen.findViewById(R.id.iv_start_use).getVisibility());
        Devices.idle(1000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_start_use).getVisibility());
        assertEquals("--:--", text(R.id.tv_countdown).getText().toString());
        assertTrue(shadowOf(Devices.adapter()).getLeScanCallbacks().isEmpty());
        assertFalse(countDown.isStart());
        assertFalse(MyApplication.isMassagaRun());
        int sent = writes.size();
        connect();
        assertEquals(Arrays.asList(Command.CHECK_POWER), writes.subList(sent, writes.size()));
    }

    @Test
    public void openedAgainDuringASessionRestoresTheProgramLevelAndPause() throws Exception {
        // Pauses at level 2 and then destroys the screen; no bound service connections remain, so
        // destroy unbinds what the screen bound.
        running();
        pauseAtLevelTwo();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        int sent = writes.size();
        // Reopening without a pick restores the running session's program, level 2, the paused
        // start label and the disconnect control, and sends only level 2's wave power command.
        openWithNoProgram();
        Devices.idle(0);
        assertEquals("肩颈放松", text(R.id.tv_program).getText().toString());
        assertEquals("2", text(R.id.tv_level).getText().toString());
        assertEquals("继续", text(R.id.tv_start_use).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_disconnect).getVisibility());
        assertEquals(Arrays.asList(Command.getWavePowerCommand(2)), writes.subList(sent, writes.size()));

        // Resuming ramps back up within 5 s, ends on level 2's wave power command and leaves the
        // countdown unpaused.
        click(R.id.ll_start);
        Devices.idle(5000);
        assertEquals(Command.getWavePowerCommand(2), lastWrite());
        assertFalse(countDown.isPause());
    }
}
