/*
 * Runs as a foreground service that scans for BLE thermometers through MlinkSDK and auto-connects
 * to the device last saved for the chosen style, WD11 or WD12. Control flows from onStartCommand
 * to initBlueTooth, then a scan, then connectedDeviceFind, which starts a temperature loop, a
 * battery loop and a history-read loop on mHandler. Results go to the UI as LocalBroadcasts on
 * "receiveMessage" and "searchDevice". Connect commands arrive on "connectBlueDevice". Alarms for
 * high temperature, low battery and disconnection use overlay dialogs, notifications and sounds.
 * The loops share deviceStyle, currentDevice, isFrist and one reused messageIntent, so a change to
 * any of these affects the next tick of every loop.
 */
package com.fenretro.xzjs.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.fenretro.temperaturepastelib.MlinkSDK;
import com.fenretro.temperaturepastelib.db.WdtHistoryRec;
import com.fenretro.temperaturepastelib.device.bluetooth.BleBluetoothDevice;
import com.fenretro.temperaturepastelib.minterface.IMlinkScanCallback;
import com.fenretro.temperaturepastelib.util.LogUtil;
import com.fenretro.temperaturepastelib.util.TimeUtil;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.bean.MessageType;
import com.fenretro.xzjs.bean.MyBleBluetoothDevice;
import com.fenretro.xzjs.bean.TempRecord;
import com.fenretro.xzjs.model.TempModel;
import com.fenretro.xzjs.ui.home.HomeActivity;
import com.fenretro.xzjs.util.MyLogUtil;
import com.fenretro.xzjs.util.TempUtil;

import etaxi.com.taxilibrary.DeviceInfo;
import etaxi.com.taxilibrary.bean.ResponseCommonParamsBean;
import etaxi.com.taxilibrary.model.FamilyUserCache;
import etaxi.com.taxilibrary.network.biz.NetworkCallback;
import etaxi.com.taxilibrary.network.http.HttpService;
import etaxi.com.taxilibrary.utils.basic.ParcelableUtil;
import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;
import etaxi.com.taxilibrary.utils.basic.ToastUtils;
import etaxi.com.taxilibrary.utils.basic.VibratorUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class BlueConnectService extends Service{
    private final static int TODAY_HISOTRY_REC = 1;                              //当前保存的历史记录的标志位
    private final static int YESTERDAY_HISTORY_REC = 2;
    private final static int CONNECTFAILTIMES = 50;                              //连接的最大失败次数
    private final static String TAG ="BlueConnectService";
    private final static int MORNING = 1;                                        //上午
    private final static int AFTERNOON = 2;                                      //下午
    private static int times = 0;
    /**
     * Static count of plays left for an alarm sound. The disconnect path and checkTempisNeedWarner
     * reload it from WARNING_TIMES, and the disconnect player's completion listener counts it
     * down.
     */
    private static int playtimes = 0;
    private Runnable historyListRunnable;
    private float lastCurrentTemp = 0;                                           //上一次的温度，用于防止温度重复添加
    private long lastCurrentTempTime = 0;                                        //上一次的温度的添加时间
    /**
     * Starts true and is cleared only when the user closes the low-battery dialog. After that, the
     * battery loop never shows the dialog again for this service instance.
     */
    private boolean isShowLowPower = true;
    /**
     * Compared with deviceStyle on each start, so switching between WD11 and WD12 re-arms
     * auto-connect through isFrist.
     */
    private String lastDeviceStyle = "";                                         //上一次连接的设备类型
    private MediaPlayer mediaPlayer;
    AlertDialog alertDialog;
    AlertDialog alertDialogBluth;                                                //断开连接的
    AlertDialog battDialogBluth;
    NotificationManager manager;
    /**
     * While true, the next scan hit equal to lastDevice calls connectedDeviceFind. It is set false
     * on a successful connect, and back to true on any "FF" temperature reply or a style change.
     */
    private boolean isFrist = true;                                              //判断是否是第一次连接
    private MyBleBluetoothDevice lastDevice;                                     //上次直接连接的设备
    private MyBleBluetoothDevice currentDevice;                                  //当前连接的设备
    /**
     * Reset by any temperature reply other than "FF" or "FE". The disconnect alarm fires only when
     * this equals CONNECTFAILTIMES exactly, so a run of failures raises one alarm.
     */
    private int iConnectFailConter = 0;                                          //连接失败的次数
    private int iReadHistoryRecTimes = 0;                                        //获取历史数据的次数
    /**
     * Set false after the first good reading of the service's life and never set back, so later
     * history reads depend on isConnect alone.
     */
    private boolean bNeedReadHistoryFlag = true;                                 //是否需要获取历史数据（false - 当前表中已经不需要获取数据，直接获取电量和当前体温）
    private boolean isConnect = false;
    /**
     * Built without a Looper argument, so it is bound to the thread that constructs the service.
     * The temperature, battery and history loops all post here, which lets connectedDeviceFind
     * stop all of them with one removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    private Context mContext;
    /**
     * One Intent reused for every "receiveMessage" broadcast. Extras are added and never removed,
     * so a later message still carries keys set by earlier ones; a BATTERY message still holds the
     * last KEY_MESSAGE_TEMP. Receivers must branch on KEY_MESSAGE_TYPE.
     */
    private Intent messageIntent = new Intent("receiveMessage");
    private String commandtype;
    /**
     * Serves both as the preferences key of the saved device and as the extra key of the device
     * parcelable. onStartCommand, initBlueTooth, setDeviceStyle and the receiver all write it, and
     * the loops read it on every tick, so a change reaches loops that are already running.
     */
    private String deviceStyle;
    private ActivityManager activityManager;
    private String packageName;

    private  static  BlueConnectService connectService;                          //定一个服务

    private String Babyname;

    /**
     * Returns the same Intent that start and stop use.
     */
    public Intent getIntent() {
        return intent;
    }

    //统一管理Intent跳转
    private Intent intent = new Intent(MyApplication.getmContext(), BlueConnectService.class);
    /**
     * Puts the style under KEY_DEVICE, which onStartCommand reads. Each call delivers another
     * onStartCommand to the running service, so initBlueTooth runs again and a new scan starts.
     */
    public void start(String  drviceStyle) {

        if (intent !=null){
            MyLogUtil.e("启动服务1");
            intent.putExtra("KEY_DEVICE",drviceStyle);
            MyApplication.getmContext().startService(intent);
        }
    }


    /**
     * Stopping with the same component intent leads the system to call onDestroy, which ends all
     * handler loops.
     */
    public void stop() {
        if (intent !=null){
            MyApplication.getmContext().stopService(intent);
        }
    }

    /**
     * Lazily creates one object with the plain constructor under a class lock. That object only
     * serves start, stop and getIntent; the system runs its own instance, whose fields such as
     * deviceStyle and the handlers are separate from this one.
     */
    public static BlueConnectService getInstance() {
        if (connectService == null) {
            synchronized (BlueConnectService.class) {
                if (connectService == null) {

                    connectService = new BlueConnectService();

                }
            }
        }
        return connectService;
    }


    /**
     * onBind returns null, so no client ever receives this binder.
     */
    public class LocalBinder extends Binder {
        BlueConnectService getService() {
            return BlueConnectService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.e(TAG, "onCreate");
        // The service's own context, used later for broadcasts, dialogs and media. It is set here
        // so it exists before any start runs the loops.
        mContext = this;
    }
    /**
     * onStartCommand overwrites deviceStyle on every start, so a value set here lasts only until
     * the next start.
     */
    public void setDeviceStyle(String deviceStyleType){
        deviceStyle = deviceStyleType;
    }

    /**
     * Chooses the saved device to auto-connect to, re-registers the command receiver, and caches
     * the ActivityManager and package name that isAppOnForeground needs. It then starts an
     * MlinkSDK scan. Example: with only a WD12 device saved and WD11 requested, the style switches
     * to WD12.
     */
    private void initBlueTooth() {
        MyLogUtil.e("启动服务initBlueTooth");
        String deviceStr =  PreferencesUtils.getString(deviceStyle,null);
        String wd11DeviceStr =  PreferencesUtils.getString("KEY_DEVICE_WD11");
        String wd12DeviceStr =  PreferencesUtils.getString("KEY_DEVICE_WD12");
        // Only WD12 is saved. The device saved for the requested style is loaded if there is one;
        // otherwise a WD11 request becomes WD12. In that switch case lastDevice is not reloaded,
        // so it keeps its earlier value, which is null on the first start.
        if(TextUtils.isEmpty(wd11DeviceStr) && !TextUtils.isEmpty(wd12DeviceStr)){
            if(!TextUtils.isEmpty(deviceStr)){
                lastDevice = ParcelableUtil.unmarshall(deviceStr.getBytes(), MyBleBluetoothDevice.CREATOR);
            }else {
                if(deviceStyle.equals("KEY_DEVICE_WD11")){//只保存了WD12，切换到WD12
                    deviceStyle = "KEY_DEVICE_WD12";
                }
            }
        }else if(!TextUtils.isEmpty(wd11DeviceStr) && TextUtils.isEmpty(wd12DeviceStr)){
            if(!TextUtils.isEmpty(deviceStr)){
                lastDevice = ParcelableUtil.unmarshall(deviceStr.getBytes(), MyBleBluetoothDevice.CREATOR);
            }else {
                if(deviceStyle.equals("KEY_DEVICE_WD12")){//只保存了WD11，切换到WD11
                    deviceStyle = "KEY_DEVICE_WD11";
                }
            }
        }else if(!TextUtils.isEmpty(deviceStr)){
            lastDevice = ParcelableUtil.unmarshall(deviceStr.getBytes(), MyBleBluetoothDevice.CREATOR);
        }
        // Each start comes here: the receiver is registered once.
        LocalBroadcastManager.getInstance(BlueConnectService.this).unregisterReceiver(receiverSendToDevice);
        LocalBroadcastManager.getInstance(BlueConnectService.this).registerReceiver(receiverSendToDevice, new IntentFilter("connectBlueDevice"));

        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        packageName = getPackageName();
        try {
            // Each found device is broadcast as "searchDevice" for the UI list. If the SDK throws
            // while starting the scan, the stack trace is printed and initBlueTooth returns
            // normally.
            MlinkSDK.getInstance().startScanBluetooth(new IMlinkScanCallback() {
                @Override
                public void faild(Object o) {
                }
                @Override
                public void findDevice(BleBluetoothDevice bleBluetoothDevice) {
                    LogUtil.d(TAG, "BlueConnectService BleBluetoothDevice:name=" + bleBluetoothDevice.getmDeviceName() + " ,mac=" + bleBluetoothDevice.getMac());
                    //发送广播,通知当前页面添加设备
                    Intent searchedDeviceIntent = new Intent("searchDevice");
                    MyBleBluetoothDevice device = new MyBleBluetoothDevice(bleBluetoothDevice);
                    searchedDeviceIntent.putExtra("KEY_DEVICE", device);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(searchedDeviceIntent);
                    if (lastDevice != null) {
                        MyLogUtil.e(deviceStyle + "  上次的设备   " + lastDevice.getmDeviceName() + "       扫描到的设备   " + device.getmDeviceName());
                        // The isFrist check keeps repeated scan hits for the same device from
                        // restarting the loops once it is connected.
                        if (lastDevice.equals(device) && isFrist) {
                            connectedDeviceFind(bleBluetoothDevice);
                        }
                    }
                }

                @Override
                public void findPairedDevice(BleBluetoothDevice bleBluetoothDevice) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Handles "connectBlueDevice" broadcasts. The device parcelable is read from the extra named
     * by the sent style string. It overwrites deviceStyle, so running loops switch to the sender's
     * style on their next tick. Only CONNECT_BLE_BLUETOOTH acts; the two READ_ commands only log.
     */
    private BroadcastReceiver receiverSendToDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                commandtype = intent.getExtras().getString("KEY_MESSAGE_TYPE");
                deviceStyle = intent.getStringExtra("KEY_DEVICE_STYLE");
                MyBleBluetoothDevice blebluetoothdevice = intent.getExtras().getParcelable(deviceStyle);
                final BleBluetoothDevice bleluetoothdevice = blebluetoothdevice.getBluetoothDevice();
                switch (commandtype) {

                    case "CONNECT_BLE_BLUETOOTH": {
                        LogUtil.e(TAG, "BlueConnectService CONNECT_BLE_BLUETOOTH");
                        connectedDeviceFind(bleluetoothdevice);
                    }
                    break;
                    case "READ_CURRENT_TEMP": {
                        LogUtil.e(TAG, "BlueConnectService READ_CURRENT_TEMP");
                    }
                    break;
                    case "READ_SAVED_TEMP_REC": {
                        LogUtil.e(TAG, "BlueConnectService READ_SAVED_TEMP_REC");
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Asks the SDK to target the device by its name plus ";". On code 0 it clears all pending
     * mHandler work, then starts the temperature loop after 3 s, the battery loop after 5 s, and
     * builds the history runnable. Any other code shows a toast and leaves loops that are already
     * running untouched.
     */
    private void connectedDeviceFind(final BleBluetoothDevice bleBluetoothDevice) {
        int code = MlinkSDK.getInstance().specifyDeviceName(bleBluetoothDevice.getmDeviceName()+";");//特定连接
        if (code == 0) {
            // Clearing isFrist stops scan callbacks from reconnecting. Clearing isConnect makes
            // the first good reading trigger a history read.
            isFrist = false;
            isConnect = false;
            currentDevice = new MyBleBluetoothDevice(bleBluetoothDevice);
            // Clearing everything first means a reconnect does not leave the previous device's
            // loops running beside the new ones.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Until DeviceInfo.isLogin is true, the loop only re-checks every 3 s and
                    // makes no SDK call.
                    if (!DeviceInfo.isLogin){
                        mHandler.postDelayed(this, 3000L);
                    }else{
                        String tempStr = MlinkSDK.getInstance().getCurrentTemp(bleBluetoothDevice);
                        LogUtil.e(TAG, "getCurrentTemp temp=" + tempStr);
                        // An "FF" reply re-arms auto-connect, so the next scan hit on lastDevice
                        // restarts the loops, and counts toward the disconnect limit.
                        if ("FF".equals(tempStr)) {
                            if (!isFrist) {
                                isFrist = true;
                            }
                            iConnectFailConter++;
                            MyLogUtil.e("失败次数    " + iConnectFailConter);
                            // Each "FF" re-polls after 3 s, so 50 consecutive "FF" replies, about
                            // 150 s plus SDK call time, reach the limit. At the 51st and later
                            // replies the equality fails and the loop only re-polls.
                            if (iConnectFailConter == CONNECTFAILTIMES) {
                                isConnect = false;
                                MyLogUtil.e("失败次数1111  " + iConnectFailConter);

                                //发送广播，告诉UI页面提示用户设备被断开连接
                                messageIntent.putExtra("KEY_DEVICE_STYLE", deviceStyle);
                                messageIntent.putExtra("KEY_MESSAGE_TYPE", MessageType.DISCONNECT.ordinal());
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                                mHandler.postDelayed(this, 3000L);

                                String bluetoothonoff = "开";
                                if (!TextUtils.isEmpty(bluetoothonoff)) {
                                    if ("开".equals(bluetoothonoff)) {

                                        // playtimes comes from the first character of
                                        // WARNING_TIMES, or is 3 when the value is empty. A value
                                        // beginning with "5" gives 5; a non-digit first character
                                        // makes parseInt throw inside this runnable.
                                        String warningtimes = PreferencesUtils.getString("WARNING_TIMES");
                                        if (TextUtils.isEmpty(warningtimes)){
                                            playtimes = 3;
                                        }else {
                                            String times = warningtimes.substring(0, 1);
                                            playtimes=Integer.parseInt(times);
                                        }

                                        // With the app in the background the alarm is a
                                        // notification with the bledisconnect sound. In the
                                        // foreground it is the dialog plus a looping MediaPlayer.
                                        if (!isAppOnForeground()) {//收到了报警信息，但用户当前是后台运行
                                            //发送通知

                                            MyLogUtil.e("蓝牙断开1");
                                            sendNotification(" 智能体温计-示例应用", " 智能体温计-示例应用", "蓝牙连接断开！", R.raw.bledisconnect);
                                        } else {
                                            MyLogUtil.e("蓝牙断开2");
                                            showBluetoothDisconnetDialog();
                                            // The completion listener replays until playtimes
                                            // reaches 0. With 3, the sound plays three times in
                                            // all and the player is released. dismissAlertDialog
                                            // and checkTempisNeedWarner can stop and release the
                                            // shared mediaPlayer sooner.
                                            mediaPlayer = MediaPlayer.create(mContext, R.raw.bledisconnect);
                                            mediaPlayer.start();
                                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                                @Override
                                                public void onCompletion(MediaPlayer arg0) {
                                                    try {
                                                        playtimes--;
                                                        if (playtimes>0){
                                                            mediaPlayer.start();
                                                        }else {
                                                            mediaPlayer.stop();
                                                            mediaPlayer.release();
                                                            mediaPlayer = null;
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                            mediaPlayer.stop();
                                            mediaPlayer.release();
                                            mediaPlayer = null;
                                        }
                                    }
                                }

                            } else {
                                mHandler.postDelayed(this, 3000L);
                            }
                        } else if ("FE".equals(tempStr)) {
                            // "FE" re-polls after 5 s and touches neither the failure count nor
                            // isFrist.
                            mHandler.postDelayed(this, 5000L);
                        } else {
                            iConnectFailConter = 0;
                            // A history read is posted once per connection: on the first good
                            // reading after connectedDeviceFind or after the failure limit, both
                            // of which clear isConnect, and on the service's very first reading
                            // through bNeedReadHistoryFlag.
                            if (!isConnect || bNeedReadHistoryFlag) {
                                bNeedReadHistoryFlag = false;
                                isConnect = true;
                                mHandler.post(historyListRunnable);//获取历史信息
                            }
                            //解析温度  判断温度
                            float temp = TempUtil.isTemperatureMessage(tempStr);
                            // Only a positive reading is broadcast; any reply is asked again in 3 s.
                            if (temp > 0) {
                                float converttemp = 0;
                                // WD11 readings pass through the high-temperature alarm check,
                                // which returns the value unchanged. WD12 readings skip alarms
                                // entirely.
                                if(deviceStyle.equals("KEY_DEVICE_WD11")){
                                    converttemp = checkTempisNeedWarner(temp);
                                }else {
                                    converttemp = temp;
                                }
                                MyLogUtil.e(TAG,deviceStyle + "  name   "+currentDevice.getmDeviceName()+"      converttemp="+converttemp);
                                // The device goes under the key named by deviceStyle, with the
                                // TEMPERATURE ordinal, the value and the style, all on the shared
                                // messageIntent.
                                messageIntent.putExtra(deviceStyle,currentDevice);
                                messageIntent.putExtra("KEY_MESSAGE_TYPE",MessageType.TEMPERATURE.ordinal());
                                messageIntent.putExtra("KEY_MESSAGE_TEMP", converttemp);
                                messageIntent.putExtra("KEY_DEVICE_STYLE", deviceStyle);
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);

                                Date date = new Date();
                                // The minute stamp yyyyMMddHHmm is compared as a long. A reading
                                // is saved only when its value or minute differs from the last
                                // one: 37.2 twice within 10:41 saves once, and 37.2 again at 10:42
                                // saves again.
                                SimpleDateFormat df_01 = new SimpleDateFormat("yyyyMMddHHmm");
                                String currenttime_01 = df_01.format(date);
                                long lcurrenttime_01 = Long.parseLong(currenttime_01);
                                if (lastCurrentTemp != converttemp || lastCurrentTempTime != lcurrenttime_01) {
                                    // WD11 saves under the last user's id and WD12 under
                                    // TempModel.getWd12Name(). The id check gates both saves and
                                    // the notification cancel.
                                    Babyname= FamilyUserCache.getInstance().getLastUser().getId()+"";
                                    if(!TextUtils.isEmpty(Babyname)){
                                        if(deviceStyle.equals("KEY_DEVICE_WD11")){
                                            TempModel.getInstance().saveCurrentTemp(converttemp,date,Babyname);

                                        }else {
                                            TempModel.getInstance().saveCurrentTemp(converttemp,date,TempModel.getWd12Name());
                                        }
                                        if(manager == null){
                                            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                        }
                                        // A WD11 reading at or above the high limit keeps its alarm.
                                        if (!deviceStyle.equals("KEY_DEVICE_WD11") || converttemp < TempModel.getInstance().getHighWarn()) {
                                            manager.cancelAll();
                                        }
                                    }
                                    // These update even when the id check skipped the save, so
                                    // de-duplication moves on regardless.
                                    lastCurrentTemp = converttemp;
                                    lastCurrentTempTime = lcurrenttime_01;
                                }
                            }
                            mHandler.postDelayed(this, 3000L);
                        }
                    }
                }
            }, 3000L);
            // The battery loop also waits for login, and its first read comes 2 s after the
            // temperature loop's first tick.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!DeviceInfo.isLogin){
                        mHandler.postDelayed(this, 3000L);
                    }else{

                        String batt = MlinkSDK.getInstance().readBatt(bleBluetoothDevice);
                        MyLogUtil.e(TAG,deviceStyle + "         readBatt batt="+batt);
                        // An "FF" reply retries after 3 s. Any other reply is mapped to a
                        // percentage and read again after 60 s.
                        if("FF".equals(batt)){
                            mHandler.postDelayed(this, 3000L);
                        }else {
                            // The reading is mapped by thresholds: 3.2 is below 3.3 but at least
                            // 3.1, so it gives "60"; 2.55 gives "1"; below 2.5 gives "0". Text
                            // that does not parse as a double throws here.
                            double power = Double.parseDouble(batt);
                            if (power >= 3.5) {
                                batt = "100";
                            } else if (power >= 3.3) {
                                batt = "80";
                            } else if (power >= 3.1) {
                                batt = "60";
                            } else if (power >= 3.0) {
                                batt = "40";
                            } else if (power >= 2.9) {
                                batt = "30";
                            } else if (power >= 2.8) {
                                batt = "20";
                            } else if (power >= 2.7) {
                                batt = "10";
                            } else if (power >= 2.6) {
                                batt = "5";
                            } else if (power >= 2.5) {
                                batt = "1";
                            } else {
                                batt = "0";
                            }
                            // At 40 or below, meaning readings under 3.1, the low-battery dialog
                            // shows unless the user closed it earlier.
                            if (Integer.parseInt(batt)<=40){
                                if(isShowLowPower){
                                    showBattAlertDialog();
                                }
                            }
                            String batteryTag ="";
                            // The percentage is stored only when the device saved for this style
                            // has the same name as currentDevice. Otherwise batteryTag stays empty
                            // and nothing is persisted.
                            String deviceStr =  PreferencesUtils.getString(deviceStyle,null);
                            if (!TextUtils.isEmpty(deviceStr)){
                                MyBleBluetoothDevice device = ParcelableUtil.unmarshall(deviceStr.getBytes(), MyBleBluetoothDevice.CREATOR);
                                if (device.getmDeviceName().equals(currentDevice.getmDeviceName())){

                                    if(deviceStyle.equals("KEY_DEVICE_WD11")){
                                        batteryTag = "BATTERY_WD11";
                                    }else {
                                        batteryTag = "BATTERY_WD12";
                                    }
                                    PreferencesUtils.putString(batteryTag,batt);
                                }
                            }

                            // Removing this runnable before re-posting keeps at most one pending
                            // copy of the battery loop.
                            mHandler.removeCallbacks(this);
                            messageIntent.putExtra("KEY_DEVICE_STYLE", deviceStyle);
                            messageIntent.putExtra("KEY_MESSAGE_TYPE", MessageType.BATTERY.ordinal());
                            // KEY_MESSAGE_POWER carries the raw reading as text, while the mapped
                            // percentage goes under BATTERY_WD11 or BATTERY_WD12.
                            messageIntent.putExtra("KEY_MESSAGE_POWER", power + "");
                            messageIntent.putExtra(batteryTag, batt);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(messageIntent);
                            mHandler.postDelayed(this, 60000L);//1分钟后重新获取电量
                        }
                    }
                }
            }, 5000L);

            // Assigned synchronously here, before the temperature loop's first tick 3 s later, so
            // the post of historyListRunnable there always finds this connection's runnable.
            historyListRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each run does the history read on a new thread, and the thread posts this
                    // runnable again, so each later read gets its own thread too.
                    new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            MyLogUtil.e(TAG,"开始获取历史数据");
                            // If not logged in, the history read is retried after 3 s on mHandler.
                            if (!DeviceInfo.isLogin){
                                MyLogUtil.e(TAG,"readSavedTempRec未登录");
                                mHandler.postDelayed(historyListRunnable, 3000L);
                            }else{
                                //获取历史数据
                                Date date = new Date();
                                // The current time, formatted, is passed to the SDK as the
                                // reference point for the saved records.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String timepoint = formatter.format(date);
                                List<WdtHistoryRec> list = MlinkSDK.getInstance().readSavedTempRec(bleBluetoothDevice,timepoint);
                                if (list!=null && list.size()>0){
                                    MyLogUtil.e(TAG,"readSavedTempRec");
                                    MyLogUtil.e(TAG,"readSavedTempRec"+list.size());
                                    MyLogUtil.e(TAG,"readSavedTempRec"+new Gson().toJson(list));
                                    // The raw list is saved through saveTest. newList drops
                                    // records whose temprec equals "45.5" and feeds only the
                                    // second saveTest; the conversion below walks the full list.
                                    TempModel.saveTest("原始"+TimeUtil.getTodayHMS(),new Gson().toJson(list));//保存原始数据
                                    List<WdtHistoryRec> newList = new ArrayList<>();
                                    for (int i=0;i<list.size();i++){
                                        String temprec = list.get(i).getTemprec();
                                        if (!temprec.equals("45.5")){
                                            newList.add(list.get(i));
                                        }
                                    }
                                    if (newList.size()!=0){
                                        MyLogUtil.e(TAG,"readSavedTempRecnewList"+new Gson().toJson(newList));
                                        TempModel.saveTest("筛选后"+TimeUtil.getTodayHMS(),new Gson().toJson(newList));//保存筛选后数据
                                    }
                                    LogUtil.e(TAG,"readSavedTempRec"+list.get(list.size()-1).getTemprec());

                                    List<TempRecord> recordList_today = new ArrayList<TempRecord>();//今天的数据
                                    List<TempRecord> recordList_yesterday = new ArrayList<TempRecord>();//昨天的数据
                                    int iTodayOrYesterday = 0;                                          //当前是保存到今天的还是保存到昨天的也是以12点为分隔线。1表示今天的，2表示的昨天的
                                    SimpleDateFormat df_hourminutes_12_system = new SimpleDateFormat("hh:mm");
                                    SimpleDateFormat df_hourminutes_24_system = new SimpleDateFormat("HH:mm");
                                    SimpleDateFormat df_yearmonthday = new SimpleDateFormat("yyyyMMdd");
                                    // "hh" gives hours 01 to 12, and hour 12 is rewritten to 00,
                                    // so the clock index runs from 0000 to 1159 and compares
                                    // numerically with record indices. 12:10 becomes "00:10",
                                    // which is 10; 14:30 becomes "02:30", which is 230.
                                    String currenttime_index = df_hourminutes_12_system.format(date);   //当前时间，时分
                                    if (Integer.parseInt(currenttime_index.substring(0,2)) >= 12){
                                        String strMinute = currenttime_index.substring(currenttime_index.length()-2,currenttime_index.length());//获取分钟
                                        currenttime_index = "00" + ":" + strMinute;//把12:10转换成00:10
                                    }
                                    int iMorningOrAfternoon; //上午下午(1-上午 2-下午)
                                    // Morning or afternoon is decided from the 24-hour hour of the
                                    // same date.
                                    if (date.getHours()<12){
                                        iMorningOrAfternoon = MORNING;
                                    }else {
                                        iMorningOrAfternoon = AFTERNOON;
                                    }

                                    String strNewTimeIndex = "";                                        //转换后的时间字符串
                                    int iCurrentTime = 0;
                                    Date date_today_file_name = null;          //用于当保存数据时作为只用的参数
                                    Date date_yesterday_file_name = null;      //昨天的时间，用于当保存数据时作为只用的参数
                                    currenttime_index = currenttime_index.replace(":","");
                                    // "0000" leaves iCurrentTime at 0, so no record index is lower
                                    // than it.
                                    if(!currenttime_index.equals("0000")){
                                        iCurrentTime = Integer.parseInt(currenttime_index);                 //时间转换成数字用于比较
                                    }
                                    int iIndex = 0;                           //历史数据的时间
                                    // Each record's "hh:mm" index becomes a full yyyyMMddHHmm time
                                    // by comparing it with the current 12-hour index, then goes
                                    // into the today or yesterday list.
                                    for (int i = 0;i < list.size();i++){
                                        WdtHistoryRec rec = list.get(i);
                                        TempRecord record = new TempRecord();
                                        String strIndex = rec.getIndex().replace(":","");     //去掉时分的：符号
                                        if(!strIndex.equals("0000")){
                                            iIndex = Integer.parseInt(strIndex);        //时间转换成数字用于比较
                                        }else {
                                            iIndex = 0;//0000转换后为0
                                        }
                                        // An index earlier than now belongs to the current
                                        // half-day. In the morning it is today plus the index. In
                                        // the afternoon 12 h are added: at 14:30 (230), "01:15"
                                        // (115) parses as 01:15 today and becomes 13:15.
                                        if (iIndex < iCurrentTime){
                                            if (iMorningOrAfternoon == MORNING){
                                                String strHourMinutes = rec.getIndex().replace(":","");
                                                String strYearMonthDay = df_yearmonthday.format(date);
                                                strNewTimeIndex = strYearMonthDay + strHourMinutes;
                                                iTodayOrYesterday = TODAY_HISOTRY_REC;
                                                date_today_file_name = date;//获取的都是今天的数据
                                            }else if (iMorningOrAfternoon == AFTERNOON){
                                                //下午的记录需要加上12小时
                                                String strYearMonthDay = df_yearmonthday.format(date);
                                                String strYearMonthDayHourMinutes = strYearMonthDay + " " + rec.getIndex();
                                                SimpleDateFormat df_yearmonthdayhourminutes = new SimpleDateFormat("yyyyMMdd HH:mm");
                                                Date date_before = null;
                                                try {
                                                    date_before = df_yearmonthdayhourminutes.parse(strYearMonthDayHourMinutes);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }

                                                Calendar c = new GregorianCalendar();
                                                c.setTime(date_before);
                                                c.add(Calendar.HOUR, 12);
                                                Date date_add_twelve = c.getTime();
                                                String strHourMinutes = df_hourminutes_24_system.format(date_add_twelve);
                                                strHourMinutes = strHourMinutes.replace(":","");
                                                strNewTimeIndex = strYearMonthDay + strHourMinutes;
                                                iTodayOrYesterday = TODAY_HISOTRY_REC;
                                                date_today_file_name = date_add_twelve;//获取的都是今天的数据
                                                // Only records within 5 of the current index are
                                                // logged.
                                                if (iIndex>iCurrentTime-5){
                                                    LogUtil.d(TAG, strNewTimeIndex);
                                                }
                                            }
                                        }else {
                                            // A record whose index equals the current one is
                                            // dropped.
                                            if (iIndex == iCurrentTime){
                                                continue;
                                            }else if (iIndex > iCurrentTime){
                                                if (iMorningOrAfternoon == MORNING){
                                                    String strYearMonthDay = df_yearmonthday.format(date);
                                                    String strYearMonthDayHourMinutes = strYearMonthDay + " " + rec.getIndex();
                                                    SimpleDateFormat df_yearmonthdayhourminutes = new SimpleDateFormat("yyyyMMdd hh:mm");
                                                    Date date_after = null;
                                                    try {
                                                        date_after = df_yearmonthdayhourminutes.parse(strYearMonthDayHourMinutes);//转过来的都是上午
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    Calendar c = new GregorianCalendar();
                                                    c.setTime(date_after);
                                                    c.add(Calendar.HOUR, -12); //往前12小时，也就是昨天的时间
                                                    Date date_before_twelve = c.getTime();
                                                    String strHourMinutes = df_hourminutes_24_system.format(date_before_twelve);
                                                    strHourMinutes = strHourMinutes.replace(":","");
                                                    strYearMonthDay = df_yearmonthday.format(date_before_twelve);
                                                    strNewTimeIndex = strYearMonthDay + strHourMinutes;
                                                    iTodayOrYesterday = YESTERDAY_HISTORY_REC;
                                                    date_yesterday_file_name = date_before_twelve;
                                                }else if (iMorningOrAfternoon == AFTERNOON){
                                                    String strHourMinutes = rec.getIndex().replace(":","");
                                                    String strYearMonthDay = df_yearmonthday.format(date);
                                                    strNewTimeIndex = strYearMonthDay + strHourMinutes;
                                                    iTodayOrYesterday = TODAY_HISOTRY_REC;
                                                    date_today_file_name = date;      //今天的时间，用于当保存数据时作为只用的参数
                                                }
                                            }
                                        }
                                        // Negative results from isTemperatureMessage are skipped;
                                        // zero is kept.
                                        float temp = TempUtil.isTemperatureMessage(rec.getTemprec());
                                        if(temp < 0){
                                            continue;
                                        }
                                            float convertemp = checkHistoryTempValue(temp);
                                            record.setTemp(convertemp);
                                            record.setTime(Long.parseLong(strNewTimeIndex));
                                            // date_today_file_name and date_yesterday_file_name
                                            // keep the Date set by the last record of their kind,
                                            // and that Date is passed with the whole list when it
                                            // is saved.
                                            if(iTodayOrYesterday == TODAY_HISOTRY_REC){
                                                recordList_today.add(record);
                                            }else if(iTodayOrYesterday == YESTERDAY_HISTORY_REC){
                                                recordList_yesterday.add(record);
                                            }
                                    }
                                    // WD12 saves today's list under getWd12Name whether or not
                                    // there is a user id. WD11 saves only when the id string is
                                    // non-empty.
                                    if(recordList_today != null && recordList_today.size() > 0){
                                        Babyname= FamilyUserCache.getInstance().getLastUser().getId()+"";
                                        if(deviceStyle.equals("KEY_DEVICE_WD12")){
                                            MyLogUtil.e("保存到历史数据       recordList_today       "+ recordList_today.size());
                                            TempModel.getInstance().saveHaveJustRecvHistoryTempList(recordList_today,date_today_file_name,TempModel.getWd12Name());//保存到没有保存的数据中
                                        }
                                        MyLogUtil.e("用户id --->   "+Babyname);
                                        if(TextUtils.isEmpty(Babyname)){
                                            MyLogUtil.e("recordList_today没有宝宝信息，则不保存");
                                        }else {
                                           if(deviceStyle.equals("KEY_DEVICE_WD11")){
                                               TempModel.getInstance().saveHaveJustRecvHistoryTempList(recordList_today,date_today_file_name,Babyname);//保存到没有保存的数据中
                                           }
                                        }
                                    }
                                    if(recordList_yesterday != null && recordList_yesterday.size() > 0){
                                        if(deviceStyle.equals("KEY_DEVICE_WD12")){
                                            MyLogUtil.e("保存到历史数据     recordList_yesterday         "+recordList_yesterday.size());
                                            TempModel.getInstance().saveHaveJustRecvHistoryTempList(recordList_yesterday,date_yesterday_file_name,TempModel.getWd12Name());//保存到没有保存的数据中
                                        }
                                        Babyname= FamilyUserCache.getInstance().getLastUser().getId()+"";
                                        if(TextUtils.isEmpty(Babyname)){
                                            MyLogUtil.e("recordList_yesterday没有宝宝信息，则不保存");
                                            // Returning here also skips the re-post at the end, so
                                            // this run schedules no further history read.
                                            return;
                                        }else {
                                            if(deviceStyle.equals("KEY_DEVICE_WD11")){
                                                TempModel.getInstance().saveHaveJustRecvHistoryTempList(recordList_yesterday,date_yesterday_file_name,Babyname);//保存到没有保存的数据中

                                            }
                                        }
                                    }
                                    // After records are read, the next read comes in 2 min. A null
                                    // or empty list retries after 60 s.
                                    mHandler.postDelayed(historyListRunnable, 120000L);//获取历史数据成功，2分钟后重新获取历史数据,及时更新曲线图
                                }else{
                                    MyLogUtil.e(TAG,"readSavedTempRec获得历史数据失败");
                                    mHandler.postDelayed(historyListRunnable, 60000L);
                                }
                            }
                        }
                    }.start();

                }
            };
        } else {
            ToastUtils.showLong("连接设备失败!");
        }
    }

    /**
     * Resolves the style: no intent or extra, or an unknown value, gives WD11. A START_STICKY
     * restart delivers a null intent and so also uses WD11.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MyLogUtil.e("onStartCommand");
        String device =null;
        if (intent!=null){
            device = intent.getStringExtra("KEY_DEVICE");
        }
        if(device == null){
            deviceStyle = "KEY_DEVICE_WD11";//默认选择WD11
        }else {
            if (device.equals("KEY_DEVICE_WD11")) {
                deviceStyle = "KEY_DEVICE_WD11";
            } else if (device.equals("KEY_DEVICE_WD12")) {
                deviceStyle = "KEY_DEVICE_WD12";
            } else {
                deviceStyle = "KEY_DEVICE_WD11";
            }
        }
        if(!lastDeviceStyle.equals(deviceStyle)){
            isFrist = true;//下次重新连接
        }
        lastDeviceStyle = deviceStyle;
        //设置前台服务
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        // The ongoing, no-clear flags replace the builder's auto-cancel. Id 12346 differs from the
        // alarm id 100, so alarm notifications never replace this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        Notification noti = new Notification.Builder(this) .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.notify_msg))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).setAutoCancel(true).build();
        noti.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        // The service becomes foreground before scanning begins in initBlueTooth.
        startForeground(12346, noti);
        initBlueTooth();
        // The rescan loops need what initBlueTooth sets; a later start does not post them twice.
        mHandler_foreground.removeCallbacks(runnable_foreground);
        mHandler_foreground.post(runnable_foreground);
        mHandler_background.removeCallbacks(runnable_background);
        mHandler_background.post(runnable_background);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // isStop stops the tickers from scheduling scans, and clearing all five handlers ends
        // every loop. The command receiver is unregistered.
        super.onDestroy();
        System.out.println("终止服务");
        isStop = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverSendToDevice);
        mHandler.removeCallbacksAndMessages(null);
        mHandler_foreground.removeCallbacksAndMessages(null);
        mHandler_background.removeCallbacksAndMessages(null);
        mHandler_foreground_scan.removeCallbacksAndMessages(null);
        mHandler_background_scan.removeCallbacksAndMessages(null);
        MyLogUtil.e(TAG, "onDestroy");
    }

    /**
     * Reloads playtimes, then raises the high-temperature alarm when the reading is at least the
     * high limit and the user has not closed the alarm within the last hour. The reading is
     * returned unchanged.
     */
    private float checkTempisNeedWarner(float temp) {
        float high = TempModel.getInstance().getHighWarn();
        TempModel.getInstance().getLowWarn();
        String warningtimes = PreferencesUtils.getString("WARNING_TIMES");
        if (TextUtils.isEmpty(warningtimes)){
            playtimes = 3;
        }else {
            String times = warningtimes.substring(0, 1);
            playtimes=Integer.parseInt(times);
        }
        //高温告警，一小时内关闭过提醒则不再提醒
        if (temp >= high && (new Date().getTime() - PreferencesUtils.getLong("warn_date"+FamilyUserCache.getInstance().getLastUser().getId(), 0)) / 1000 > 60 * 60) {
            showWarnAlertDialog(temp);

            if(PreferencesUtils.getBoolean("warn_shoke",false)){
                VibratorUtil.Vibrate(mContext, new long[]{1500, 1000, 1500}, false);
            }
            String contentStr = getResources().getString(R.string.notify_msg_now_temp);
            String currentTempStr = String.valueOf(temp);
            contentStr = contentStr + currentTempStr;
            contentStr = contentStr + "℃";
            sendNotification(getResources().getString(R.string.app_name), getResources().getString(R.string.app_name),
                    contentStr, R.raw.hightempwarning);
        } else {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            dismissAlertDialog();
        }
        return temp;
    }
    /**
     * Returns the value unchanged; the results of the two getter calls are not used.
     */
    private float checkHistoryTempValue(float temp) {
        TempModel.getInstance().getHighWarn();
        TempModel.getInstance().getLowWarn();
        return temp;
    }

    /**
     * All four handlers are bound to the constructing thread. Two tick to watch foreground state,
     * and two schedule scans.
     */
    private Handler mHandler_foreground = new Handler();
    private Handler mHandler_background = new Handler();
    private Handler mHandler_foreground_scan = new Handler();
    private Handler mHandler_background_scan = new Handler();

    /**
     * Set only in onDestroy; it stops the tickers from starting new scans.
     */
    private boolean isStop = false;

    /**
     * Edge flags: each lets its ticker schedule a scan only once per entry into foreground or
     * background.
     */
    private boolean bFirstForeground = true;
    private boolean bFirstBackground = true;

    /**
     * Every 500 ms it checks foreground state. On entering the foreground it schedules the
     * foreground scan once, 100 ms later, and the flag is re-armed when the app leaves. It keeps
     * re-posting itself after isStop until onDestroy clears its handler.
     */
    Runnable runnable_foreground = new Runnable() {
        @Override
        public void run() {
                if (!isStop) {
                    if (isAppOnForeground()) {
                        if (bFirstForeground) {
                            bFirstForeground = false;
                            mHandler_foreground_scan.postDelayed(runnable_foreground_scan, 100);
                        }
                    } else {
                        bFirstForeground = true;
                    }
                }
                mHandler_foreground.postDelayed(this, 500L);
            }
    };
    /**
     * While the app is in the foreground it scans and repeats every 130,000 ms (2 min 10 s). Once
     * the app is not in the foreground it stops re-posting.
     */
    Runnable runnable_foreground_scan = new Runnable() {
        @Override
        public void run() {
            if (!isAppOnForeground()) {
                mHandler_foreground_scan.removeCallbacks(runnable_foreground_scan);
            } else {
                System.out.println("前台开始扫描.....");
                startScan();
                mHandler_foreground_scan.postDelayed(runnable_foreground_scan, 1000 * 60 * 2 + 1000 * 10);
            }
        }
    };
    /**
     * The background mirror of runnable_foreground. On entering the background it schedules the
     * background scan once, 100 ms later.
     */
    Runnable runnable_background = new Runnable() {
        @Override
        public void run() {
            if (!isStop) {
                if (!isAppOnForeground()) {
                    if (bFirstBackground) {
                        bFirstBackground = false;
                        mHandler_background_scan.postDelayed(runnable_background_scan, 100);
                    }
                } else {
                    bFirstBackground = true;
                }
            }
            mHandler_background.postDelayed(this, 500L);
        }
    };
    /**
     * While in the background it scans every 140,000 ms (2 min 20 s). It re-posts itself on
     * mHandler_foreground_scan, which onDestroy also clears.
     */
    Runnable runnable_background_scan = new Runnable() {
        @Override
        public void run() {
            if (isAppOnForeground()) {
                mHandler_background_scan.removeCallbacks(runnable_background_scan);
            } else {
                System.out.println("后台开始扫描.....");
                startScan();
                mHandler_foreground_scan.postDelayed(runnable_background_scan, 1000 * 60 * 2 + 1000 * 20);
            }
        }
    };
    /**
     * Returns true only if a running process named after this package has IMPORTANCE_FOREGROUND; a
     * null list gives false. It depends on activityManager and packageName, which initBlueTooth
     * sets.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        boolean isForeGround = false;
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName)
                        && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isForeGround = true;
                    break;
                }
            }
        }
        return isForeGround;
    }

    /**
     * Uses the same callback as initBlueTooth's scan, so every periodic scan can auto-connect to
     * lastDevice while isFrist is true.
     */
    private void startScan() {
        try {
            MlinkSDK.getInstance().startScanBluetooth(new IMlinkScanCallback() {
                @Override
                public void faild(Object o) {

                }
                @Override
                public void findDevice(BleBluetoothDevice bleBluetoothDevice) {
                    LogUtil.d(TAG, "BlueConnectService BleBluetoothDevice:name=" + bleBluetoothDevice.getmDeviceName() + " ,mac=" + bleBluetoothDevice.getMac());
                    //发送广播,通知当前页面添加设备
                    Intent searchedDeviceIntent = new Intent("searchDevice");
                    MyBleBluetoothDevice device = new MyBleBluetoothDevice(bleBluetoothDevice);
                    searchedDeviceIntent.putExtra("KEY_DEVICE", device);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(searchedDeviceIntent);
                    if (lastDevice != null && lastDevice.equals(device) && isFrist) {
                        connectedDeviceFind(bleBluetoothDevice);
                    }
                }

                @Override
                public void findPairedDevice(BleBluetoothDevice bleBluetoothDevice) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @param ticker      tickertext
     * @param contenttile 标题
     * @param contenttext 内容
     * @param filename    提示音资源id
     */
    public void sendNotification(String ticker, String contenttile, String contenttext,int filename) {
        // The second assignment to flags replaces FLAG_ONGOING_EVENT, leaving the notification
        // auto-cancel only. The fixed notifyId means each alarm replaces the previous alarm
        // notification. The sound is played separately unless warn_music is false; it defaults to
        // true.
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        Intent notificationIntent = new Intent(mContext, HomeActivity.class);
        // 参数一：上下文 参数二  PendingIntent 的请求码，我们通常都会传 0
        // 参数三：Intent对象 这就是点击通知后我们需要跳转的界面
        // 参数四：标记位。通常我们都会传 0
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher)//小图标
                .setTicker(ticker)
                .setContentTitle(contenttile)//标题
                .setContentText(contenttext)
                .setContentIntent(pendingIntent);
        Notification mNotification = mBuilder.build();
        mNotification.flags = Notification.FLAG_ONGOING_EVENT;
        mNotification.defaults = Notification.DEFAULT_VIBRATE;//默认震动效果
        mNotification.tickerText = ticker;
        mNotification.when = System.currentTimeMillis();
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        manager.notify(notifyId, mNotification);

        //播放提示音
        if(PreferencesUtils.getBoolean("warn_music",true)){
            playSound(filename);
        }
    }
    /**
     * One id shared by every alarm notification.
     */
    int notifyId = 100;

    /**
     * 播放提示音
     * @param filename
     */
    public void playSound(int filename) {
        // Builds an android.resource URI from the package name and raw resource id. The Ringtone
        // plays once per call, unlike the looping disconnect MediaPlayer.
        String uri = "android.resource://" + mContext.getPackageName() + "/" + filename;
        Uri no = Uri.parse(uri);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), no);
        r.play();
    }

    /**
     * 显示告警对话框
     */
    public void showWarnAlertDialog(float temp) {
        // The dialog is built only while the field is null, and the SMS request is sent only then.
        // Repeated high readings while it exists send none; after a close, the next alarm rebuilds
        // it and sends again. The callbacks ignore the result.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.warning))
                    .setMessage(getResources().getString(R.string.warning_msg))
                    .setPositiveButton(getResources().getString(R.string.warning_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The field is nulled first so the next alarm rebuilds the dialog. The
                            // stored close time starts the one-hour suppression checked in
                            // checkTempisNeedWarner.
                            alertDialog = null;
                            dismissAlertDialog();
                            PreferencesUtils.putLong("warn_date"+FamilyUserCache.getInstance().getLastUser().getId(), new Date().getTime());
                        }
                    }).create();
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(false);
            // An overlay window type is needed because the service has no activity window to
            // attach the dialog to.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            //发送短信内容
            HttpService.getInstance().tempHighSendSms(temp, new NetworkCallback() {
                @Override
                public void onResponse(Object object, ResponseCommonParamsBean commonParams) {
                }

                @Override
                public void onErrorResponse(ResponseCommonParamsBean commonParams) {
                }

                @Override
                public void onErrorNetwork(String error) {
                }
            });
        }
        // On Android 8.0 and later without overlay permission, the settings screen opens instead.
        // The dialog stays built but unshown, so no SMS is sent while it remains.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 8.0及以上的系统需要向用户申请悬浮窗权限。
            if (!Settings.canDrawOverlays(mContext)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                if (!alertDialog.isShowing()) {
                    alertDialog.show();
                }
            }
        } else {
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }
    /**
     * 低电量提示框
     */
    public void showBattAlertDialog() {
        // Built once. Closing it clears isShowLowPower, so it never shows again for this instance.
        // It plays no sound and posts no notification.
        if (battDialogBluth == null) {
            battDialogBluth = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.warning_batt))
                    .setMessage(getResources().getString(R.string.warning_batt_msg))
                    .setPositiveButton(getResources().getString(R.string.warning_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            battDialogBluth = null;
                            isShowLowPower = false;
                            dismissAlertDialog();
                        }
                    }).create();
            battDialogBluth.setCancelable(false);
            battDialogBluth.setCanceledOnTouchOutside(false);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                battDialogBluth.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                battDialogBluth.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // 8.0及以上的系统需要向用户申请悬浮窗权限。
            if (!Settings.canDrawOverlays(mContext)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }else {
                if (!battDialogBluth.isShowing()) {
                    battDialogBluth.show();
                }
            }
        } else {
            if (!battDialogBluth.isShowing()) {
                battDialogBluth.show();
            }
        }
    }
    /**
     * 显示断开连接提示的对话框
     */
    public void showBluetoothDisconnetDialog() {
        // Built once and reused. Its close button runs dismissAlertDialog, which also stops the
        // disconnect sound while this dialog still reports showing.
        if (alertDialogBluth == null) {
            alertDialogBluth = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.bluetoothdisconnectalarm))
                    .setMessage(getResources().getString(R.string.warning_blutooth))
                    .setPositiveButton(getResources().getString(R.string.warning_close), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dismissAlertDialog();
                        }
                    }).create();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                alertDialogBluth.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialogBluth.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
        }
        // This dialog is shown on every call, and unlike the other two it stays cancelable by back
        // or an outside touch. Without the overlay permission it asks for that, as they do.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && !Settings.canDrawOverlays(mContext)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            alertDialogBluth.show();
        }
    }
    /**
     * 取消显示对话框
     */
    public void dismissAlertDialog() {
        // Dismisses the high-temperature and disconnect dialogs. The media player is stopped only
        // in the disconnect branch, and only while it is playing; the battery dialog is left
        // alone.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (alertDialogBluth != null && alertDialogBluth.isShowing()) {
            alertDialogBluth.dismiss();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
