/*
 * Drives BlueConnectService as the home screen starts it, against a WDT-11 thermometer from
 * MlinkSDK whose temp, batt, records and inRange fields each test sets to script its replies.
 * start launches the home activity, takes the service intent it started, creates the service with
 * two local-broadcast recorders and runs its start command; tests then let scheduled work run with
 * Devices.idle in milliseconds and inspect the recorded receiveMessage and searchDevice intents,
 * saved preferences, dialogs, notifications, toasts and private fields. save stores a thermometer
 * under a style key, and the service connects it once its scan finds it. The two recorded lists
 * and the controller belong to one test and grow for the life of its service.
 */
package com.fenretro.xzjs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.fenretro.temperaturepastelib.MlinkSDK;
import com.fenretro.temperaturepastelib.db.WdtHistoryRec;
import com.fenretro.xzjs.Devices;
import com.fenretro.xzjs.HomeActivityTest;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.bean.MessageType;
import com.fenretro.xzjs.bean.MyBleBluetoothDevice;
import com.fenretro.xzjs.bean.TempRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import etaxi.com.taxilibrary.network.http.HttpService;
import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BlueConnectServiceTest {

    /**
     * Preference keys for the two thermometer styles; the service also sends these strings as
     * KEY_DEVICE_STYLE and uses them as the extra names of the device.
     */
    private static final String WD11 = "KEY_DEVICE_WD11", WD12 = "KEY_DEVICE_WD12";
    /**
     * Every receiveMessage broadcast in arrival order; messagesOf filters it by type.
     */
    private final List<Intent> messages = new ArrayList<>();
    /**
     * Every searchDevice broadcast; with one thermometer present its size counts the scans.
     */
    private final List<Intent> found = new ArrayList<>();
    private Application app;
    private MlinkSDK.Thermometer thermometer;
    private ServiceController<BlueConnectService> controller;

    @Before
    public void setUp() {
        Devices.reset();
        app = RuntimeEnvironment.getApplication();
        // A fresh in-range thermometer the service's scan can find; tests change its fields to
        // script what it replies.
        thermometer = MlinkSDK.getInstance().addThermometer("WDT-11", "AA:BB:CC:DD:EE:11");
        // Every MediaPlayer reports a 1000 ms duration so the alarm sounds can be prepared and
        // started under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Overlay permission is granted by default so alarm dialogs can show; one test withdraws
        // it.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The service as the home screen starts it, with its broadcasts recorded.
     */
    private BlueConnectService start() throws Exception {
        // Launching the home screen is what starts the service, so the next started service is the
        // intent the app itself sends.
        HomeActivityTest.launch();
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(BlueConnectService.class, intent).create();
        // Receivers are registered before the start command so the first scan's broadcasts are
        // recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(record(messages), new IntentFilter("receiveMessage"));
        LocalBroadcastManager.getInstance(app).registerReceiver(record(found), new IntentFilter("searchDevice"));
        controller.startCommand(0, 1);
        Devices.idle(0);
        return controller.get();
    }

    private static BroadcastReceiver record(final List<Intent> into) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A copy is stored so the extras are read later as they were when received.
                into.add(new Intent(intent));
            }
        };
    }

    /**
     * Saves the thermometer as the app's device screen does: the String of its marshalled Parcel.
     */
    private static void save(String style, MlinkSDK.Thermometer thermometer) {
        // The marshalled bytes are stored as a String, the form the service reads back; recycle
        // returns the parcel once its bytes are taken.
        Parcel parcel = Parcel.obtain();
        new MyBleBluetoothDevice(thermometer.device).writeToParcel(parcel, 0);
        PreferencesUtils.putString(style, new String(parcel.marshall()));
        parcel.recycle();
    }

    private List<Intent> messagesOf(MessageType type) {
        List<Intent> of = new ArrayList<>();
        for (Intent intent : messages) {
            // Types travel as the enum's ordinal; -1 marks an intent with no type, which matches
            // none.
            if (intent.getIntExtra("KEY_MESSAGE_TYPE", -1) == type.ordinal()) {
                of.add(intent);
            }
        }
        return of;
    }

    private static Intent last(List<Intent> intents) {
        // Throws when nothing was recorded, so the test fails where the expected broadcast is
        // missing.
        return intents.get(intents.size() - 1);
    }

    private static List<TempRecord> saved(String user, Date day) {
        // A day with no saves reads as an empty JSON array and so gives an empty list, not null.
        String json = PreferencesUtils.getString("TEMP_" + user + "_" + new SimpleDateFormat("yyyyMMdd").format(day), "[]");
        return new Gson().fromJson(json, new TypeToken<List<TempRecord>>() {
        }.getType());
    }

    private static void inFront(boolean front) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = RuntimeEnvironment.getApplication().getPackageName();
        // The app's process is the only one listed, so FOREGROUND puts the app in front and
        // BACKGROUND behind for the service's checks.
        info.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the object's own class; a field declared in a superclass
        // would throw NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void startPostsTheForegroundNotificationAndBroadcastsEachThermometerFound() throws Exception {
        BlueConnectService service = start();
        // Null here, and a failure on the next line, would mean the service never went to the
        // foreground.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("智能体温计", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("体温监测服务运行中", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // The first searchDevice broadcast carries the thermometer as a Parcelable under
        // KEY_DEVICE, equal to a device wrapped from the same SDK device.
        MyBleBluetoothDevice device = found.get(0).getParcelableExtra("KEY_DEVICE");
        assertEquals("WDT-11", device.getmDeviceName());
        assertEquals(new MyBleBluetoothDevice(thermometer.device), device);
    }

    @Test
    public void savedThermometerIsConnectedWhenTheScanFindsIt() throws Exception {
        save(WD11, thermometer);
        start();
        // One 3 s period after start covers the scan, the connect and the first reading of the
        // saved WD11 device.
        Devices.idle(3000);
        Intent reading = last(messagesOf(MessageType.TEMPERATURE));
        assertEquals(WD11, reading.getStringExtra("KEY_DEVICE_STYLE"));
        assertEquals(new MyBleBluetoothDevice(thermometer.device), reading.getParcelableExtra(WD11));
    }

    @Test
    public void withOnlyWd12SavedTheStyleSwitchesToWd12() throws Exception {
        save(WD12, thermometer);
        BlueConnectService service = start();
        Devices.idle(3000);
        // deviceStyle is private, so it is read by reflection.
        assertEquals(WD12, field(service, "deviceStyle"));
        // As the code says, the saved WD12 device is not loaded on this switch: nothing connects.
        assertTrue(messagesOf(MessageType.TEMPERATURE).isEmpty());
    }

    @Test
    public void connectRequestConnectsAndAnUnselectableDeviceGivesAToast() throws Exception {
        start();
        Devices.idle(3000);
        // With nothing saved no device connects, so no reading arrives before the request below.
        assertTrue(messagesOf(MessageType.TEMPERATURE).isEmpty());

        // The request names its action as a String extra, while the service's own messages carry
        // the type as an ordinal.
        Intent request = new Intent("connectBlueDevice").putExtra("KEY_MESSAGE_TYPE", "CONNECT_BLE_BLUETOOTH")
                .putExtra("KEY_DEVICE_STYLE", WD11).putExtra(WD11, new MyBleBluetoothDevice(thermometer.device));
        LocalBroadcastManager.getInstance(app).sendBroadcast(request);
        Devices.idle(3000);
        // Exactly one reading after 3 s shows the request was answered once.
        assertEquals(1, messagesOf(MessageType.TEMPERATURE).size());

        // A second start (the home screen starts the service again) does not answer a request twice.
        controller.startCommand(0, 2);
        MlinkSDK.Thermometer away = MlinkSDK.getInstance().addThermometer("WDT-99", "AA:BB:CC:DD:EE:99");
        // Out of range, this device cannot be selected, which leads to the failure toast below.
        away.inRange = false;
        request.putExtra(WD11, new MyBleBluetoothDevice(away.device));
        LocalBroadcastManager.getInstance(app).sendBroadcast(request);
        Devices.idle(0);
        assertEquals("连接设备失败!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void readingsAreBroadcastEveryThreeSecondsAndSavedForTheUser() throws Exception {
        thermometer.temp = "36.6";
        save(WD11, thermometer);
        start();
        Devices.idle(3000);
        // The reply's string 36.6 arrives as a float extra.
        assertEquals(36.6f, last(messagesOf(MessageType.TEMPERATURE)).getFloatExtra("KEY_MESSAGE_TEMP", 0), 0.001f);
        Devices.idle(3000);
        // Another 3 s gives exactly one more broadcast, so a reading is asked every 3 s.
        assertEquals(2, messagesOf(MessageType.TEMPERATURE).size());

        thermometer.temp = "37.0";
        Devices.idle(3000);
        List<TempRecord> records = saved("1", new Date());
        assertEquals(1, records.size());
        // Only one record exists for user 1 today, and it holds 37.0, the latest reading.
        assertEquals(37.0f, records.get(0).getTemp(), 0.001f);

        // "FE" (busy) is asked again after 5 s, not 3 s.
        thermometer.temp = "FE";
        Devices.idle(3000);
        thermometer.temp = "36.8";
        Devices.idle(3000);
        // The FE reply was not broadcast, and 3 s later the next ask, due 5 s after FE, has not
        // come, so the count stays at the three earlier readings; the 2 s after that bring 36.8 as
        // the fourth.
        assertEquals(3, messagesOf(MessageType.TEMPERATURE).size());
        Devices.idle(2000);
        assertEquals(4, messagesOf(MessageType.TEMPERATURE).size());

        // A reply that is no reading is not broadcast, and the next one is asked for all the same.
        thermometer.temp = "--";
        Devices.idle(3000);
        thermometer.temp = "36.7";
        Devices.idle(3000);
        // The -- reply adds nothing, and the ask 3 s later brings 36.7 as the fifth reading.
        assertEquals(5, messagesOf(MessageType.TEMPERATURE).size());
    }

    @Test
    public void highTemperatureWarnsUntilTheDialogIsClosedThenKeepsQuietForAnHour() throws Exception {
        // warn_shoke turns on the vibration the isVibrating check below expects.
        PreferencesUtils.putBoolean("warn_shoke", true);
        final List<MediaPlayer> players = new ArrayList<>();
        // Keeps every MediaPlayer the service creates so the last one, the alarm sound, can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // 38.5 counts as high here, so the first reading raises the alarm.
        thermometer.temp = "38.5";
        save(WD11, thermometer);
        BlueConnectService service = start();
        Devices.idle(3000);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("高温报警", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // The warning uses notification id 100, the same id the disconnect notice uses when the
        // app is behind.
        Notification warning = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("当前体温：38.5℃", warning.extras.getString(Notification.EXTRA_TEXT));
        // The SMS request is recorded with the reading's value.
        assertTrue(HttpService.getInstance().getRequests().contains("tempHighSendSms temp=38.5"));
        MediaPlayer sound = players.get(players.size() - 1);
        // The sound is the raw hightempwarning resource, addressed by its android.resource URI.
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.hightempwarning)),
                shadowOf(sound).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(sound).getState());

        thermometer.temp = "36.5";
        Devices.idle(3000);
        // A normal reading closes the dialog without the user.
        assertFalse(dialog.isShowing());

        thermometer.temp = "38.6";
        Devices.idle(3000);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Devices.idle(0);
        // Confirming the dialog stores a nonzero warn_date1.
        assertTrue(PreferencesUtils.getLong("warn_date1", 0) > 0);
        Devices.idle(3000);
        // With 38.6 still read after the next period, no new dialog is made, the old one stays
        // closed and the SMS count stays at one, so confirming silenced both.
        assertNull(field(service, "alertDialog"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, HttpService.getInstance().getRequests().size());
    }

    @Test
    public void withoutTheOverlayPermissionTheAlarmsAskForItInANewTask() throws Exception {
        // Without leave to draw over other apps the service cannot show its dialogs, so it opens
        // the overlay settings screen instead.
        ShadowSettings.setCanDrawOverlays(false);
        thermometer.temp = "38.5";
        save(WD11, thermometer);
        start();
        // Drops the home activity's launch so the next started activity is the one the service
        // asks for.
        shadowOf(app).clearNextStartedActivities();
        Devices.idle(3000);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        // NEW_TASK is required to start an activity from a service context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        thermometer.inRange = false;
        // Fifty failed 3 s reads out of range reach the fiftieth failure, which reports the
        // disconnect.
        Devices.idle(50 * 3000);
        assertEquals(1, messagesOf(MessageType.DISCONNECT).size());
        ask = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ask.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // No AlertDialog was ever created, since both alarms took the permission path.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void batteryIsBroadcastAsAPercentStepAndLowBatteryWarnsUntilClosedOnce() throws Exception {
        // A reply of 3.2 is reported as sent and as the 60 percent step; 2.95 later gives 30 and
        // the low-battery dialog.
        thermometer.batt = "3.2";
        save(WD11, thermometer);
        start();
        Devices.idle(5000);
        Intent battery = last(messagesOf(MessageType.BATTERY));
        assertEquals("3.2", battery.getStringExtra("KEY_MESSAGE_POWER"));
        // The percent step goes out under a style-specific extra and is saved under the same key.
        assertEquals("60", battery.getStringExtra("BATTERY_WD11"));
        assertEquals("60", PreferencesUtils.getString("BATTERY_WD11"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        thermometer.batt = "2.95";
        // A full minute lets a later battery read see 2.95.
        Devices.idle(60000);
        assertEquals("30", PreferencesUtils.getString("BATTERY_WD11"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("低电量提醒", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Devices.idle(60000);
        // After confirming, a further minute at the same low level shows no dialog again.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /**
     * True only when exactly one record has this time, so both a missing and a duplicated record
     * fail.
     */
    private static boolean once(List<TempRecord> records, long time) {
        int count = 0;
        for (TempRecord record : records) {
            count += record.getTime() == time ? 1 : 0;
        }
        return count == 1;
    }

    @Test
    public void storedRecordsAreSplitIntoTodayAndYesterdayAndReadAgainEveryTwoMinutes() throws Exception {
        // The device keeps "hh:mm" on the 12-hour clock: 00:00 and 00:01 are earlier in this
        // half-day, 11:59 is in the one before. The minutes where that is not so are waited out.
        while (Arrays.asList("11:59", "00:00", "00:01").contains(new SimpleDateFormat("hh:mm").format(new Date()).replace("12:", "00:"))) {
            Thread.sleep(5000);
        }
        thermometer.records.add(new WdtHistoryRec("00:00", "36.4"));
        thermometer.records.add(new WdtHistoryRec("11:59", "36.9"));
        save(WD11, thermometer);
        start();
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String day = format.format(now);
        boolean morning = now.getHours() < 12;
        Date yesterday = new Date(now.getTime() - 24 * 3600 * 1000L);
        // In the morning, 00:00 is today at 0000 and 11:59 falls in the half-day before, yesterday
        // at 2359; in the afternoon, 00:00 is today at 1200 and 11:59 today at 1159.
        long first = Long.parseLong(day + (morning ? "0000" : "1200"));
        Date secondDay = morning ? yesterday : now;
        long second = Long.parseLong(format.format(secondDay) + (morning ? "2359" : "1159"));
        Devices.idle(3000);
        // The history is saved from another thread, so the test polls up to 300 times at 10 ms for
        // it.
        for (int i = 0; i < 300 && !once(saved("1", secondDay), second); i++) {
            Thread.sleep(10);
        }
        assertTrue(once(saved("1", now), first));
        assertTrue(once(saved("1", secondDay), second));
        // The read's thread schedules the next one after saving: give it the time to.
        Thread.sleep(300);

        final List<Thread> readOn = new ArrayList<>();
        // getIndex notes the thread that reads this record, to show the read runs off the main
        // thread.
        thermometer.records.add(new WdtHistoryRec("00:01", "36.5") {
            @Override
            public String getIndex() {
                readOn.add(Thread.currentThread());
                return super.getIndex();
            }
        });
        // Two minutes on, the next history read picks up the new 00:01 record.
        Devices.idle(120000);
        for (int i = 0; i < 300 && !once(saved("1", now), first + 1); i++) {
            Thread.sleep(10);
        }
        assertFalse(readOn.contains(Looper.getMainLooper().getThread()));
        // 00:01 is saved one minute after 00:00 as first + 1, and the records read before are
        // still saved once, not doubled by the second read.
        assertTrue(once(saved("1", now), first + 1));
        assertTrue(once(saved("1", now), first));
        assertTrue(once(saved("1", secondDay), second));
    }

    @Test
    public void fiftiethFailedReadReportsTheDisconnectInFrontAndBehindAndReadingsResume() throws Exception {
        save(WD11, thermometer);
        BlueConnectService service = start();
        Devices.idle(3000);
        thermometer.inRange = false;
        Devices.idle(49 * 3000);
        // Forty-nine failed reads send no disconnect; the next 3 s bring the fiftieth and one
        // DISCONNECT message.
        assertTrue(messagesOf(MessageType.DISCONNECT).isEmpty());
        Devices.idle(3000);
        assertEquals(1, messagesOf(MessageType.DISCONNECT).size());
        assertEquals("蓝牙断开提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The disconnect sound's player is held in a private field while it plays.
        MediaPlayer player = (MediaPlayer) field(service, "mediaPlayer");
        assertTrue(player.isPlaying());
        Devices.idle(2500);
        assertNotNull(field(service, "mediaPlayer"));
        Devices.idle(1000);
        // The player is cleared between 2.5 s and 3.5 s after the disconnect.
        assertNull(field(service, "mediaPlayer"));

        thermometer.inRange = true;
        int readings = messagesOf(MessageType.TEMPERATURE).size();
        Devices.idle(3000);
        // Back in range, readings resume on the next 3 s period with no new connect request.
        assertEquals(readings + 1, messagesOf(MessageType.TEMPERATURE).size());

        inFront(false);
        thermometer.inRange = false;
        Devices.idle(50 * 3000);
        assertEquals(2, messagesOf(MessageType.DISCONNECT).size());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        // Behind, the disconnect appears as the text of notification 100.
        assertEquals("蓝牙连接断开！", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scanAndReadingsRepeatInFrontAndBehindUntilTheServiceIsDestroyed() throws Exception {
        save(WD11, thermometer);
        start();
        Devices.idle(1000);
        // Two scans by 1 s after start, and a third within the next 130 s.
        assertEquals(2, found.size());
        Devices.idle(130000);
        assertEquals(3, found.size());

        inFront(false);
        Devices.idle(1000);
        // Going behind brings a scan within 1 s, and the next within 140 s.
        assertEquals(4, found.size());
        Devices.idle(140000);
        assertEquals(5, found.size());

        controller.destroy();
        int readings = messagesOf(MessageType.TEMPERATURE).size();
        inFront(true);
        Devices.idle(300000);
        // After destroy nothing repeats: coming to the front again brings neither scans nor
        // readings over 300 s.
        assertEquals(5, found.size());
        assertEquals(readings, messagesOf(MessageType.TEMPERATURE).size());
    }

    @Test
    public void stopStopsTheService() throws Exception {
        start();
        BlueConnectService.getInstance().stop();
        // stop on the instance from getInstance makes the app stop this service, which the shadow
        // records.
        assertEquals(BlueConnectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
