/*
 * Drives the massager screen that opens from the home screen's massager button through the program
 * list, so the program arrives with the starting intent; with no program, the screen hands back to
 * home. It plugs into MassagerScreenTest's shared checks through the three overridden hooks. Its
 * own checks cover this screen's differences: after the electrodes report on, the whole program is
 * written at once, and an ERROR resends all of it. A missing echo ends the session after twenty
 * seconds, and a failed search shows a dialog. It also covers reopening during a paused session, a
 * pause that outlives the screen, and an init timeout that fires after the screen is destroyed.
 */
package com.fenretro.xzjs.ui.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.HomeActivityTest;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.service.MyBleService;
import com.fenretro.xzjs.ui.home.HomeActivity;
import com.fenretro.xzjs.ui.massager.command.Command;
import com.fenretro.xzjs.ui.massager.program.ProgramActivity;

import etaxi.com.taxilibrary.network.http.HttpService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * MassagerFragment4, over MyBleService, as the home screen's massager button opens it through the
 * program list.
 */
@RunWith(RobolectricTestRunner.class)
public class MassagerFragment4Test extends MassagerScreenTest {

    /**
     * Home, the massager button, a row of the program list, then the massager screen it opens.
     */
    @Override
    protected void open(int row) throws Exception {
        // The list activity is built from home's started intent and the row is clicked; the list
        // must finish itself, and the massager screen is built from the intent the list started.
        Activity home = HomeActivityTest.launch();
        home.findViewById(R.id.btn_massager).performClick();
        Activity programs = Robolectric.buildActivity(ProgramActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list(programs).performItemClick(null, row, row);
        assertTrue(programs.isFinishing());
        controller = Robolectric.buildActivity(MassagerActivity.class, shadowOf(programs).getNextStartedActivity()).setup();
        screen = controller.get();
        Devices.idle(0);
    }

    /**
     * The massager screen as something other than the program list opens it.
     */
    @Override
    protected void openWithNoProgram() {
        // Built without an intent, so the screen has no program.
        controller = Robolectric.buildActivity(MassagerActivity.class).setup();
        screen = controller.get();
        Devices.idle(0);
    }

    @Override
    protected int disconnectControl() {
        return R.id.tv_disconnect;
    }

    @Test
    public void pickedProgramIsShownAndTheNameOpensTheListForAnother() throws Exception {
        open(0);
        assertEquals("肩颈放松", text(R.id.tv_program).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_no_program).getVisibility());

        // Row 3 is picked through the name, and starting it records the massagerDiyAdd request in
        // HttpService's request log.
        pickThroughTheName(3);
        assertEquals("我的肩颈", text(R.id.tv_program).getText().toString());
        click(R.id.ll_start);
        assertTrue(HttpService.getInstance().getRequests().contains("massagerDiyAdd id=11"));
    }

    @Test
    public void withNoProgramTheScreenReturnsHome() {
        openWithNoProgram();
        // With no program, the screen starts home and finishes itself.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noMassagerWithinTheScanTimeShowsTheTimeoutDialog() throws Exception {
        open(0);
        click(R.id.ll_start);
        // Only a non-massager name is found, so after 15 seconds of idling the timeout dialog
        // shows the asserted message.
        Devices.scan(Devices.massager("Phone", "AA:BB:CC:DD:EE:02"));
        Devices.idle(15000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("未搜索到按摩仪，请确认按摩仪已开机", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void electrodesOnSendTheProgramAndTheLastEchoStartsTheSession() throws Exception {
        open(0);
        connect();
        Devices.notify(gatt, Command.POWER + "64");
        Devices.notify(gatt, Command.AFFIX);
        // Unlike MassagerFragment3, all three commands follow AFFIX before any echo; echoing them
        // all shows the toast and the level panel and starts the countdown.
        assertEquals(SHOULDER, writes.subList(1, 4));
        for (String command : SHOULDER) {
            Devices.notify(gatt, command);
        }
        assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_level).getVisibility());
        assertTrue(countDown.isStart());
        // For this program the display counts up: 65 s of idling reads 01:05.
        Devices.idle(65000);
        assertEquals("01:05", text(R.id.tv_countdown).getText().toString());
    }

    @Test
    public void noEchoWithinTwentySecondsEndsTheSession() throws Exception {
        open(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        // With no echo, the last program command is still the latest write at 19 s; at 20 s STOP
        // is sent and the screen returns to idle with the level panel hidden.
        Devices.idle(19000);
        assertEquals(SHOULDER.get(2), lastWrite());
        Devices.idle(1000);
        assertEquals(Command.STOP, lastWrite());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_start_use).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_level).getVisibility());
    }

    @Test
    public void anErrorSendsTheProgramAgain() throws Exception {
        open(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        Devices.notify(gatt, Command.ERROR);
        // writes[0] is CHECK_POWER and writes[1..3] the first send; ERROR repeats all three as
        // writes[4..6].
        assertEquals(SHOULDER, writes.subList(4, 7));
    }

    @Test
    public void openedAgainFromHomeDuringAPausedSessionShowsItAndTheMassagerStillReachesIt() throws Exception {
        open(0);
        // Clearing started services first leaves only those the session start launches:
        // MyBleService, then CountDownService, in that order.
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearStartedServices();
        setUpSession();
        List<String> started = new ArrayList<>();
        for (Intent intent : app.getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        assertEquals(Arrays.asList(MyBleService.class.getName(), CountDownService.class.getName()), started);
        // The session runs 3 s before pausing at level 2; leaving through the title's back control
        // and destroying the screen keeps the session, as the reopen below shows.
        Devices.idle(3000);
        pauseAtLevelTwo();
        click(R.id.iv_title_back);
        controller.pause().stop().destroy();

        int sent = writes.size();
        // Opening through the list again sends only level 2's wave power and refuses the new pick
        // with a toast. It restores the program, the level, the paused label and 00:03.
        open(0);
        assertEquals(Arrays.asList(Command.getWavePowerCommand(2)), writes.subList(sent, writes.size()));
        assertEquals("按摩进行中，不能更换程序", ShadowToast.getTextOfLatestToast());
        assertEquals("肩颈放松", text(R.id.tv_program).getText().toString());
        assertEquals("2", text(R.id.tv_level).getText().toString());
        assertEquals("继续", text(R.id.tv_start_use).getText().toString());
        assertEquals("00:03", text(R.id.tv_countdown).getText().toString());
        // The resume ramp ends on wave power 2. AFFIX then makes the screen send RESUME, and a
        // power notify still updates the battery icon, so the new screen receives the massager's
        // notifications.
        click(R.id.ll_start);
        Devices.idle(5000);
        assertEquals(Command.getWavePowerCommand(2), lastWrite());
        Devices.notify(gatt, Command.AFFIX);
        assertEquals(Command.RESUME, lastWrite());
        Devices.notify(gatt, Command.POWER + "46");
        assertEquals(R.mipmap.icon_battery_2, iconOf((ImageView) screen.findViewById(R.id.iv_battery)));
    }

    @Test
    public void leavingWithinTheSecondOfAPauseStillPausesAndFreesTheControl() throws Exception {
        running();
        View start = screen.findViewById(R.id.ll_start);
        // Pauses and destroys the screen at once, before the pause thread has sent PAUSE.
        click(R.id.ll_start);
        controller.pause().stop().destroy();
        waitForThePauseThread();
        // Up to 100 polls of 10 ms wait for start to become clickable again. PAUSE still goes out
        // and the control is freed even though the screen is gone.
        for (int i = 0; i < 100 && !start.isClickable(); i++) {
            Thread.sleep(10);
            Devices.idle(0);
        }
        assertEquals(Command.PAUSE, lastWrite());
        assertTrue(start.isClickable());
    }

    @Test
    public void theInitTimeoutEndsTheSessionAfterTheScreenAndTheLinkAreGone() throws Exception {
        open(0);
        connect();
        Devices.notify(gatt, Command.AFFIX);
        // The screen is destroyed and the link dropped after AFFIX; 20 s later the init timeout
        // has still ended the session.
        controller.pause().stop().destroy();
        Devices.notifyDisconnection(gatt);
        Devices.idle(20000);
        assertFalse(MyApplication.isMassagaRun());
    }
}
