/*
 * Runs the massager control screen over Bluetooth LE: a program chosen through EventBus events
 * becomes a list of hex commands, a scan finds a device whose name contains "IM07", and LeProxy
 * connects to it. The MassagerContract.View callbacks then drive setup in order: onConnect calls
 * checkPower, initDevice sends the electrode check, the electrodes-attached reply sends the first
 * program command, sendNext sends each next one as the previous is echoed, and the echo of the
 * last starts CountDownService. A shared set of boolean flags decides how pauses, drops, errors
 * and disconnects are handled. setUse2Pause and resume ramp the intensity back up after a pause.
 * Program, device and level are kept in preferences so a rebound service can restore a running
 * session.
 */
package com.fenretro.xzjs.ui.massager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.OnClick;

import com.ble.api.DataUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.littlejie.circleprogress.DialProgress;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.bean.PositionBean;
import com.fenretro.xzjs.myview.CountDownTextView;
import com.fenretro.xzjs.receiver.BleConnectReceiver;
import com.fenretro.xzjs.ui.bloodpressure.ClientManager;
import com.fenretro.xzjs.ui.bloodpressure.utils.BleUUIDS;
import com.fenretro.xzjs.ui.bloodpressure.utils.LeProxy;
import com.fenretro.xzjs.ui.massager.command.Command;
import com.fenretro.xzjs.ui.massager.help.MassagerHelpActivity;
import com.fenretro.xzjs.ui.massager.model.DIYProgramBean;
import com.fenretro.xzjs.ui.massager.model.ProgramBean;
import com.fenretro.xzjs.ui.massager.program.ProgramActivity;
import com.fenretro.xzjs.ui.view.MassagerDeviceListPopupWindow;
import com.fenretro.xzjs.util.MyLogUtil;
import com.fenretro.xzjs.util.eventbus.EventBusEvent;
import com.fenretro.xzjs.util.eventbus.EventBusUtil;
import com.fenretro.xzjs.util.thread.MassagerUseThread;

import etaxi.com.taxilibrary.activitys.BaseFragment;
import etaxi.com.taxilibrary.utils.basic.LogUtil;
import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;
import etaxi.com.taxilibrary.utils.basic.ToastUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MassagerFragment3 extends BaseFragment implements MassagerContract.View {
    /**
     * Request code for ProgramActivity, which the program label's click handler starts through the
     * host activity with startActivityForResult.
     */
    private int REQUEST_CODE = 0x1000;
    private int RESULT_CODE = 0x1001;
    private CountDownTextView countDownTextView;
    private LinearLayout llNoProgram;
    private LinearLayout mLlTime, mLlLevel, mLlStar;

    /**
     * Target intensity. The buttons step it by one, minus only while it is above 0 and plus only
     * while it is below 40. Each change is saved under MASSAGER_LAST_LEVEL. During a ramp it is
     * the level the ramp climbs to, and nowLevel holds the level reached so far.
     */
    private int level = 0;
    private int category = 0;
    private int nameFlag = 0;
    private int refId = 0;
    /**
     * Program length in seconds for a DIY program, or -1 for a stored program. onDataRead starts
     * the countdown with this length, or with none when it is -1.
     */
    private int time = -1;

    /**
     * Scan limit in milliseconds; the tick handler compares scanCount * 1000 against it.
     */
    private int SCAN_TIME = 15000;
    private int scanCount = 0;
    /**
     * Ticks posted by scanRunnable. Each message adds one second to scanCount, and scanTimeOut runs
     * once the seconds reach SCAN_TIME, in milliseconds: after 15 posts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                scanCount++;
                if (scanCount * 1000 >= SCAN_TIME) {
                    scanTimeOut();
                }

            }
        }
    };

    private CountDownTimer scanTimer = new CountDownTimer(SCAN_TIME, SCAN_TIME) {
        @Override
        public void onTick(long l) {
            scanTimeOut();
        }

        @Override
        public void onFinish() {
            scanTimeOut();
        }
    };

    /**
     * Tick loop: each run sends message 0 to handler and reposts itself one second later, so it
     * keeps going until a path calls handler.removeCallbacks(scanRunnable). scanTimeOut, a device
     * pick, closing the list, onConnectDevice, the countdown end and onDestroy all do this, and
     * each also zeroes scanCount so the next loop counts from 0.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Stops every scan source and closes the device list. The session and the connection UI are
     * reset to idle only when the scan was an automatic reconnect. A scan the user started just
     * ends with the "not found" toast.
     */
    private void scanTimeOut() {
        // Setting this flag sends a later onError into its first branch, which decides between
        // reconnect and reset, rather than the retry-with-scan branch used before setup.
        isScanTimeOut = true;
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mDeviceListPopupWindow.dismiss();
        dismissProgressDialog();
        ToastUtils.show(MyApplication.getmContext().getResources().getString(R.string.not_found_massager));
        if (isAutoConnect) {
            MyLogUtil.e("未扫描到设备---> " + isAutoConnect);
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            if (mTvDeviceConnect != null) {
                mTvDeviceConnect.setText(connectErrStr);
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }
            mIvDisconnect.setVisibility(View.GONE);
            isConnect = false;
            setUse2Pause(false);
            // As in onError's full reset, the session ends here, so the next start sets up anew.
            isUse = false;
            isInit = false;
            isCheckPower = false;
            countDownService.stop();
            MyApplication.setIsMassagaRun(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
        }
    }

    private DialProgress mDialProgress;
    private TextView mTvLevel, mTvLevelName, mTvDeviceConnect;
    private TextView mTvStartUse;
    private ImageView mIvSub, mIvPlus, mIvDisconnect, mIvPlay, mIvBattery, mIvStartUse;
    private TextView mTvBattery;
    private LinearLayout mLlBatteryDeviceState;
    private MassagerContract.Presenter mPresenter;

    /**
     * Shared LeProxy instance, switched to the massager type in onCreate; every connect, send,
     * status query and disconnect here goes through it.
     */
    private LeProxy mLeProxy;
    /**
     * Address that send and disconnect target. It starts as the saved device and is replaced by
     * onConnectDevice and sendTest.
     */
    private String address;

    /**
     * Last program name, stored program id and device address, read from preferences in
     * onViewCreated; autoConnect re-reads lastDevice before scanning for it.
     */
    private int lastId;
    private String lastProgram;
    private String lastDevice;

    private BluetoothAdapter mBluetoothAdapter;
    private int status;
    private MassagerUseThread useThread;
    private Thread testThread;
    private TextView tvProgram, tvTest;

    private MassagerDeviceListPopupWindow mDeviceListPopupWindow;

    /**
     * Built once in initView and shown when the device reports the electrodes off; the isShowing
     * check in onDataRead keeps repeated reports from stacking dialogs.
     */
    private AlertDialog powerDialog;

    /**
     * Null until the binding connects, which is why several paths check it before calling into it.
     */
    private CountDownService countDownService;
    /**
     * Restores a session when the bound service is already counting and the device is still
     * connected, which covers a screen rebuilt while a program runs. It repeats the restore done
     * in onViewCreated for the case where the service was not yet bound at that point.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            countDownService = ((CountDownService.CountDownBinder) service).getService();
            if (countDownService.isStart() && isConnect) {
                onProgramSelected(true);
                tvProgram.setText(lastProgram);
                // 10001 marks a DIY program whose steps were saved as JSON, and 10002 a stored
                // program saved by id. selectDiyProgram and selectDefaultProgram write these
                // markers.
                if (lastUse == 10001) {
                    String json = PreferencesUtils.getString("MASSAGER_LAST_IINFOS");
                    getCommByJson(json);
                    getTimeByJson(json);
                } else if (lastUse == 10002) {
                    getCommById(lastId);
                }
                // isFirst stays true during this restore, so setUse2Pause and the AFFIX handling
                // skip pause, resume and ramp commands to a device that is already running, and
                // only the labels change. It is cleared after onLevelChange has resent the saved
                // level.
                isFirst = true;
                level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
                isUse = true;
                address = lastDevice;
                setClickEnable(true);
                // The pause state comes from the service. A paused countdown shows the remaining
                // time saved under MASSAGER_PAUSE_TIME instead of a live value.
                isPause = countDownService.isPause();
                if (isPause) {
                    countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
                }
                mTvDeviceConnect.setText(connectStr);
                mIvDisconnect.setVisibility(View.VISIBLE);
                isCheckPower = true;
                mLlLevel.setVisibility(View.VISIBLE);
                mIvStartUse.setVisibility(View.GONE);
                isInit = true;
                setUse2Pause(!isPause);
                onLevelChange();
                isFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Status and button labels, loaded from resources in onCreate so they exist before any view or
     * callback uses them.
     */
    private String connectStr, connectErrStr, tipsPause, startUse, continueStr;

    @Override
    protected int getContentViewId() {
        return R.layout.fragment_massager;
    }

    @Override
    protected int getTitleStringId() {
        return R.string.massager_title;
    }

    @Override
    protected boolean lightTheme() {
        return false;
    }

    @Override
    protected void initView(View mRootView) {
        tvTest = (TextView) mRootView.findViewById(R.id.tv_test);
        mRootView.findViewById(R.id.iv_title_back).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.tv_help).setVisibility(View.VISIBLE);
        tvProgram = (TextView) mRootView.findViewById(R.id.tv_program);
        // Opening the program list also sets MASSAGE_USE_4, which onViewCreated reads to hide the
        // guide layout. The activity is started from the host, so the result returns there with
        // REQUEST_CODE.
        tvProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
                Intent intent = new Intent(mContext, ProgramActivity.class);
                mContext.startActivityForResult(intent, REQUEST_CODE);
            }
        });
        countDownTextView = (CountDownTextView) mRootView.findViewById(R.id.tv_countdown);
        mDialProgress = (DialProgress) mRootView.findViewById(R.id.dial_progress);
        mDialProgress.setDial(true);
        mTvLevelName = (TextView) mRootView.findViewById(R.id.tv_level_name);
        mTvLevel = (TextView) mRootView.findViewById(R.id.tv_level);
        mIvSub = (ImageView) mRootView.findViewById(R.id.iv_sub);
        mIvPlus = (ImageView) mRootView.findViewById(R.id.iv_plus);
        mIvBattery = (ImageView) mRootView.findViewById(R.id.iv_battery);
        mTvBattery = (TextView) mRootView.findViewById(R.id.tv_power);
        mIvDisconnect = (ImageView) mRootView.findViewById(R.id.iv_disconnect);
        mIvStartUse = (ImageView) mRootView.findViewById(R.id.iv_start_use);

        mLlBatteryDeviceState = (LinearLayout) mRootView.findViewById(R.id.ll_battery_device_state);
        mLlTime = (LinearLayout) mRootView.findViewById(R.id.ll_time);
        mLlLevel = (LinearLayout) mRootView.findViewById(R.id.ll_level);
        llNoProgram = (LinearLayout) mRootView.findViewById(R.id.ll_no_program);
        mLlStar = (LinearLayout) mRootView.findViewById(R.id.ll_start);
        mIvPlay = (ImageView) mRootView.findViewById(R.id.iv_play);
        mTvStartUse = (TextView) mRootView.findViewById(R.id.tv_start_use);
        mTvDeviceConnect = (TextView) mRootView.findViewById(R.id.tv_device_connect);
        // Starts in the no-program layout; onResume switches to the controls once isSelectProgram
        // is set.
        onProgramSelected(false);
        powerDialog = new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.tips_title)).setMessage(getResources().getString(R.string.massge_device_drop)).setPositiveButton(getResources().getString(R.string.ok), null).create();
        initPopupWindow();
    }

    /**
     * Swaps between the controls and the no-program placeholder. The battery row becomes INVISIBLE
     * rather than GONE, so it keeps its space in the layout while the other views collapse.
     */
    private void onProgramSelected(boolean isSelect) {
        if (isSelect) {
            mLlBatteryDeviceState.setVisibility(View.VISIBLE);
            mIvSub.setVisibility(View.VISIBLE);
            mIvPlus.setVisibility(View.VISIBLE);
            mLlTime.setVisibility(View.VISIBLE);
            llNoProgram.setVisibility(View.GONE);
        } else {
            mLlBatteryDeviceState.setVisibility(View.INVISIBLE);
            mIvSub.setVisibility(View.GONE);
            mIvPlus.setVisibility(View.GONE);
            mLlTime.setVisibility(View.GONE);
            llNoProgram.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the guide once any click has set MASSAGE_USE_4.
        if (PreferencesUtils.getBoolean("MASSAGE_USE_4", false)) {
            mRootView.findViewById(R.id.ll_guide).setVisibility(View.GONE);
        }
        lastProgram = PreferencesUtils.getString("MASSAGER_LAST_PROGRAM");
        lastId = PreferencesUtils.getInt("MASSAGER_LAST_ID");
        lastDevice = PreferencesUtils.getString("MASSAGER_LAST_DEVICE");
        lastUse = PreferencesUtils.getInt("MASSAGER_LAST_USE");
        address = lastDevice;
        // isConnect comes from LeProxy's live status for the saved address. An empty saved address
        // skips the query, so no session is restored.
        if (!TextUtils.isEmpty(address) && mLeProxy.getConnStatus(address) == BluetoothProfile.STATE_CONNECTED) {
            isConnect = true;
        }
        level = 0;
        //服务已在计时且设备仍连接时，恢复上次的使用状态
        if (countDownService != null && countDownService.isStart() && isConnect) {
            tvProgram.setText(lastProgram);
            if (lastUse == 10001) {
                time = 0;
                String json = PreferencesUtils.getString("MASSAGER_LAST_IINFOS");
                getCommByJson(json);
                getTimeByJson(json);
            } else if (lastUse == 10002) {
                getCommById(lastId);
            }
            level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
            isUse = true;
            address = lastDevice;
            setClickEnable(true);
            isPause = countDownService.isPause();
            if (isPause) {
                countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
            }
            mTvDeviceConnect.setText(connectStr);
            mIvDisconnect.setVisibility(View.VISIBLE);
            isCheckPower = true;
            mLlLevel.setVisibility(View.VISIBLE);
            mIvStartUse.setVisibility(View.GONE);
            isInit = true;
            setUse2Pause(!isPause);
        } else {
            // Without a counting service and a live link the screen starts idle: plus and minus
            // disabled, level row hidden and start button shown.
            isUse = false;
            isCheckPower = false;
            setClickEnable(false);
            mLlLevel.setVisibility(View.GONE);
            mIvStartUse.setVisibility(View.VISIBLE);
        }
        // Clearing isFirst lets later setUse2Pause and AFFIX handling send commands to the device
        // again.
        isFirst = false;
        // level here is either 0 or the restored saved level.
        mTvLevel.setText("" + level);
        mDialProgress.setValue(level);
        // A voice start that came before the views (see onEvent) goes on now.
        if (selectEvent != null && selectEvent.getCode() == 65558 && !isUseVoice) {
            onEvent(selectEvent);
        }
    }

    /**
     * Hands a fixed comma-separated data string and the given address to useThread and starts it,
     * passing whether an automatic connect is under way. It also makes that address the target of
     * later sends.
     */
    private void sendTest(String address) {
        this.address = address;
        String datas="208,7,2,30,16,39,7,100,100,0,0,0,208,7,2,15,152,58,7,150,196,9,11,25,208,7,2,10,16,39,7,150,220,5,11,15,208,7,2,10,152,58,71,29,250,0,11,4,208,7,2,6,184,11,7,54,111,0,7,3,208,7,2,10,112,23,11,45,250,0,4,4,208,7,2,10,136,19,11,45,208,7,11,35,208,7,2,15,16,39,7,88,111,0,16,1,208,7,2,5,88,27,7,60,56,0,16,1,208,7,2,3,136,19,7,88,40,0,16,1,208,7,2,10,16,39,7,180,111,0,16,1,208,7,2,10,136,19,7,45,56,0,16,1,208,7,2,5,208,7,7,32,40,0,16,1,208,7,2,15,16,39,7,88,111,0,16,1,208,7,2,10,152,58,7,250,184,11,7,27,208,7,2,5,16,39,7,250,208,7,7,50,208,7,2,5,40,35,7,81,232,3,7,250,208,7,2,5,152,58,71,244,220,5,7,50,208,7,2,5,184,11,7,15,150,0,8,1,208,7,2,10,184,11,7,28,111,0,8,1,208,7,2,10,220,5,7,12,44,1,11,6,208,7,2,10,184,11,7,27,60,0,11,1,208,7,2,6,208,7,7,35,120,0,8,3,208,7,2,10,16,39,11,88,220,0,11,4,208,7,2,10,220,0,11,4,120,0,17,1,208,7,2,10,120,0,11,2,120,0,17,1,208,7,2,15,220,0,7,2,120,0,17,1,208,7,2,15,232,3,7,10,120,0,17,1,208,7,2,15,16,39,7,90,120,0,17,1,208,7,2,1,60,0,7,15,100,0,0,0,208,7,2,15,220,0,7,2,120,0,17,1,208,7,2,6,16,39,11,170,208,7,11,54,208,7,2,10,160,15,11,36,232,3,11,20,208,7,2,6,16,39,11,170,120,0,11,2,208,7,2,2,220,5,11,9,120,0,11,2,208,7,2,8,220,5,11,15,120,0,11,2,208,7,2,5,16,39,11,250,196,9,11,67,208,7,2,15,152,58,11,135,160,15,11,36,208,7,2,4,16,39,71,74,220,5,7,50,208,7,2,7,64,31,7,140,208,7,7,35,208,7,2,10,136,19,7,44,120,0,8,2,208,7,2,10,112,23,7,56,250,0,8,4,208,7,2,6,16,39,7,170,196,9,7,70,208,7,2,160,16,39,7,100,100,0,0,0,20,2,20,44,1,0,0,0,0,0,0,0";
        useThread.setData(datas);
        useThread.setAddress(address);
        useThread.startSelf(isAutoConnect);
    }

    /**
     * Both listeners stop the library search, the LE scan and the tick loop, so picking a device
     * or closing the list ends every scan source; a pick then connects to the chosen address.
     */
    private void initPopupWindow() {
        mDeviceListPopupWindow = new MassagerDeviceListPopupWindow(mContext);
        mDeviceListPopupWindow.setOnDeviceClickListener(new MassagerDeviceListPopupWindow.OnDeviceClickListener() {
            @Override
            public void onDeviceClick(MassagerDeviceListPopupWindow.Device device) {
                ClientManager.getClient().stopSearch();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                handler.removeCallbacks(scanRunnable);
                scanCount = 0;
                onConnectDevice(device.getAddress());
            }
        });
        mDeviceListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ClientManager.getClient().stopSearch();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                handler.removeCallbacks(scanRunnable);
                scanCount = 0;
            }
        });
    }

    /**
     * Only plus and minus are affected; setUse2Pause sets the start buttons' clickability on its
     * own.
     */
    private void setClickEnable(boolean isEnable) {
        mIvPlus.setClickable(isEnable);
        mIvSub.setClickable(isEnable);
    }

    private void enableClick(boolean isEnable) {
        setClickEnable(isEnable);
    }

    /**
     * Sums the minutes of every step in the saved JSON and converts the total to seconds: steps of
     * 5, 5 and 10 minutes give 20 * 60 = 1200.
     */
    private void getTimeByJson(String json) {
        time = 0;
        Gson gson = new Gson();
        List<DIYProgramBean.Info> infos = gson.fromJson(json, new TypeToken<List<DIYProgramBean.Info>>() {
        }.getType());
        for (DIYProgramBean.Info info : infos) {
            time += info.getMin();
        }
        time *= 60;
    }

    /**
     * Devices offered in the picker. startScan clears it, and the search callback skips a name
     * already in it, so two devices with the same name show once.
     */
    private List<MassagerDeviceListPopupWindow.Device> devices = new ArrayList<>();
    /**
     * LE scan used for reconnects from onError and onDisconnect. It looks only at names containing
     * "IM07". After the countdown has ended it stops the scan, and during an automatic reconnect
     * it connects only the device at the saved address. In other cases a match does nothing here,
     * because the library search in startScan fills the picker.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        /**
         * 通用扫描
         * @param device
         * @param rssi  值越大距离越近
         * @param scanRecord
         */
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            String name = device.getName();


            Log.e("onLeScan------", "  name " + name + "  getAddress  " + device.getAddress() + "    " + rssi + "    " + scanRecord);
            if (name != null && name.contains("IM07")) {
                if (isTimeEnd) {
                    MyLogUtil.e("时间到");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                } else if (isAutoConnect) {
                    MyLogUtil.e("自动连接设备        " + isAutoConnect);
                    if (device.getAddress().equals(address)) {
                        MyLogUtil.e("开始自动连接设备");
                        onConnectDevice(device.getAddress());
                    }
                }
            }
        }
    };

    /**
     * Every handled click sets MASSAGE_USE_4, so the guide stays hidden from then on.
     */
    @OnClick({R.id.ll_start, R.id.iv_start_use, R.id.iv_sub, R.id.iv_plus, R.id.iv_disconnect, R.id.iv_title_back, R.id.tv_help})
    public void onClick(View view) {
        PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
        switch (view.getId()) {
            case R.id.ll_start:
                startUse();
                break;
            case R.id.iv_start_use:
                startUse();
                break;
            case R.id.iv_sub:
                // While the ramp runs, the step starts from nowLevel, the level actually reached,
                // and not from the target; the ramp is cancelled and the new level is sent at
                // once. With a target of 10 and the ramp at 3, minus gives 2. The clamp keeps the
                // result at 0 or above.
                if (level > 0) {
                    if (powerTimer == null) {
                        level--;
                    } else {
                        level = nowLevel - 1;
                        powers.clear();
                        powerTimer.cancel();
                        powerTimer = null;
                        if (level < 0) {
                            level = 0;
                        }
                    }

                    mDialProgress.setValue(level);
                    mTvLevel.setText("" + level);
                    PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    onLevelChange();
                }
                break;
            case R.id.iv_plus:
                // As with minus, a running ramp is cut short and the new level is nowLevel + 1:
                // with the ramp at 3 on its way to 10, plus gives 4. nowLevel never passes the
                // ramp's target, which is below 40 here, so the result is at most 40.
                if (level < 40) {
                    if (powerTimer == null) {
                        level++;
                    } else {
                        level = nowLevel + 1;
                        powers.clear();
                        powerTimer.cancel();
                        powerTimer = null;
                    }
                    mDialProgress.setValue(level);
                    mTvLevel.setText("" + level);
                    PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    onLevelChange();
                }
                break;
            case R.id.iv_disconnect:
                // Confirming calls stop, which ends the session on purpose rather than as a drop.
                AlertDialog dialog = new AlertDialog.Builder(mContext).setCancelable(true).setTitle(getResources().getString(R.string.tips_title)).setMessage(getResources().getString(R.string.disconnect_massage)).setPositiveButton(getResources().getString(R.string.tips_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stop();
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), null).create();
                dialog.show();
                break;
            case R.id.iv_title_back:
                ((MassagerActivity) mContext).onback();
                break;
            case R.id.tv_help:
                startActivity(new Intent(mContext, MassagerHelpActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Clearing isScanTimeOut and count starts a fresh attempt. In an active session the button
     * toggles pause: setUse2Pause(isPause) resumes when paused and pauses when running, and then
     * the flag flips. Otherwise, with a program chosen, a scan starts.
     */
    private void startUse() {
        isScanTimeOut = false;
        count = 0;
        if (isUse) {
            setUse2Pause(isPause);
            isPause = !isPause;
        } else if (isSelectProgram) {
            MyApplication.setIsClickForUser(true);
            isTimeEnd = false;
            // The searching dialog is shown only when no automatic connect was under way.
            // isAutoConnect is then cleared, so startScan treats this as a user scan and found
            // devices fill the picker.
            if (!isAutoConnect) {
                showProgressDialog(getResources().getString(R.string.seach_bluetooth));
            }
            isAutoConnect = false;
            startScan();
        } else {
            ToastUtils.show(getResources().getString(R.string.program_no_select));
        }
    }

    private boolean isAutoConnect = false; //是否是在自动连接  还是点击链接
    /**
     * True from a passed power check until the session ends or fails; setUse2Pause changes the
     * device state only while it is true.
     */
    private boolean isUse = false;
    private boolean isInit = false; //是否是成功初始化
    /**
     * Set by scanTimeOut and cleared by startUse and the voice start. While it is set, onError
     * skips its retry-with-scan branch.
     */
    private boolean isScanTimeOut = false;
    private boolean isPause = false;
    /**
     * Set when a session ends by scan timeout, failed reconnect or onEnd, and cleared by
     * checkPower. While it is set, the resume and pause commands are not sent.
     */
    private boolean isEnd = false;
    /**
     * Whether the link is treated as up. onDisconnect ends the session on a deliberate disconnect
     * only when this is set.
     */
    private boolean isConnect = false;
    private boolean autoDisconn = false;  //是否是自动断开连接
    private boolean isSelectProgram = false;
    /**
     * Last program event accepted by onEvent. dealEvent applies it, and onViewCreated checks it
     * for a pending voice start.
     */
    private EventBusEvent selectEvent = null;
    private boolean isUseVoice = false;
    /**
     * Set when the countdown finishes. From then on, scan and connect callbacks stop or disconnect
     * instead of resuming.
     */
    private boolean isTimeEnd = false;
    /**
     * Program commands in send order. Setup sends one per echo, and the echo of the last entry
     * marks the device initialized.
     */
    private List<String> commands = new ArrayList<>();
    /**
     * Commands queued for the resume ramp, one per tick; the queue is cleared whenever the ramp is
     * cancelled or finishes.
     */
    private List<String> powers = new ArrayList<>();
    /**
     * Set once the first program command has gone out after the electrodes attach, so repeated
     * attach reports before setup completes do not restart the sequence; onEnd clears it.
     */
    private boolean isSendData = false;
    private boolean isPhoneBleClose = false;
    /**
     * Index into commands of the last setup command sent; sendNext advances it.
     */
    private int lastIndex = 0;
    private int powerIndex = 0;
    /**
     * Lowest battery reading seen on this connection, or 0 before any reading. onConnect clears
     * it, and checkPower compares it against 15.
     */
    private int lastPower = 0;
    /**
     * Sticky once a low-power report or a reading of 30 or less arrives; onEnd clears it.
     */
    private boolean isLowPower = false;
    /**
     * Whether the power check for this connection has been done; checkPower acts only while it is
     * false.
     */
    private boolean isCheckPower = false;
    /**
     * True during a restore from the running service, and it keeps commands from going to the
     * device.
     */
    private boolean isFirst = true;
    /**
     * The running intensity ramp, or null. While it is set, plus, minus and level events step from
     * nowLevel and cancel it.
     */
    private CountDownTimer powerTimer;
    /**
     * Set on an electrodes-off report and cleared on attach. Before setup, a resume with this set
     * sends the electrode check again.
     */
    private boolean isDrop = false;

    /**
     * Clearing autoDisconn first makes the coming disconnect count as deliberate, so onDisconnect
     * ends the session instead of rescanning. With a live link it sends STOP, waits 500 ms on the
     * calling thread and then disconnects. Without a link it resets directly through onEnd.
     */
    private void stop() {
        autoDisconn = false;
        if (mLeProxy.getConnStatus(address) == BluetoothProfile.STATE_CONNECTED) {
            send(address, Command.STOP, false);
            LogUtil.save("", "发送停止指令", Command.STOP);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mLeProxy.disconnect(address);
        } else {
            isUse = false;
            onEnd();
        }

    }

    /**
     * Applies the saved selectEvent, so that event must already be set. A DIY program goes to
     * selectDiyProgram. A PositionBean, a BuweiBean or code 65558 all go to selectDefaultProgram,
     * which reads the data as a PositionBean.
     */
    private void dealEvent() {
        if (selectEvent.getData() instanceof DIYProgramBean) {
            selectDiyProgram(selectEvent);
        } else if (selectEvent.getData() instanceof PositionBean && selectEvent.getCode() != 65558) {
            selectDefaultProgram(selectEvent);
        } else if (selectEvent.getData() instanceof ProgramBean.DataBean.BuweiBean) {
            selectDefaultProgram(selectEvent);
        } else if (selectEvent.getCode() == 65558) {
            selectDefaultProgram(selectEvent);
        }
    }

    /**
     * Builds the command list from the program's steps and sets time to the total length in
     * seconds: steps of 10 and 15 minutes give 1500. The name, the steps as JSON and marker 10001
     * are saved so a restore can rebuild both through getCommByJson and getTimeByJson. nameFlag is
     * parsed from the buwei string, which must hold an integer.
     */
    private void selectDiyProgram(EventBusEvent event) {
        time = 0;
        DIYProgramBean bean = (DIYProgramBean) event.getData();
        nameFlag = Integer.parseInt(bean.getBuwei());
        refId = bean.getId();
        tvProgram.setText(bean.getName());
        commands.clear();
        commands.addAll(Command.getDiyComm(bean.getInfos()));
        for (DIYProgramBean.Info info : bean.getInfos()) {
            time += info.getMin();
        }
        time *= 60;
        PreferencesUtils.putString("MASSAGER_LAST_PROGRAM", bean.getName());
        Gson gson = new Gson();
        String s = gson.toJson(bean.getInfos());
        PreferencesUtils.putString("MASSAGER_LAST_IINFOS", s);
        PreferencesUtils.putInt("MASSAGER_LAST_USE", 10001);
    }

    /**
     * Loads the stored program's commands by id. time is -1, so the countdown will start without a
     * fixed length. The id and marker 10002 are saved for getCommById on a restore.
     */
    private void selectDefaultProgram(EventBusEvent event) {

        time = -1;
        PositionBean bean = (PositionBean) event.getData();
        nameFlag = bean.getId();
        refId = bean.getRefId();
        tvProgram.setText(bean.getName());
        commands.clear();
        commands.addAll(Command.getLocalComm(mContext, bean.getId()));
        PreferencesUtils.putString("MASSAGER_LAST_PROGRAM", bean.getName());
        PreferencesUtils.putInt("MASSAGER_LAST_ID", bean.getId());
        PreferencesUtils.putInt("MASSAGER_LAST_USE", 10002);
    }

    /**
     * Rebuilds commands on a restore, from the saved JSON here or from a stored program id below,
     * replacing whatever the list held.
     */
    private void getCommByJson(String json) {
        List<String> comm = Command.getDiyCommByJson(json);
        commands.clear();
        commands.addAll(comm);
    }

    private void getCommById(int id) {
        List<String> comm = Command.getLocalComm(mContext, id);
        commands.clear();
        commands.addAll(comm);
    }


    /**
     * Connection failure or Bluetooth turned off. There are four outcomes. During an initialized
     * session that dropped unexpectedly, it rescans and reconnects automatically. If autoDisconn
     * is set and the phone's Bluetooth is still on, it only disables controls. Otherwise, and when
     * Bluetooth is turned off before setup completes, it resets fully to idle. Any other failure
     * before setup retries with a scan.
     */
    @Override
    public void onError(String err) {
        MyLogUtil.e(TAG, "连接失败");
        if (isInit || isScanTimeOut || isPhoneBleClose) {
            if (isTimeEnd) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (isUse && autoDisconn && !isTimeEnd && (isInit || !isPhoneBleClose)) {
                handler.post(scanRunnable);
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
                mTvDeviceConnect.setText(connectErrStr);
                // With isAutoConnect set, the LE scan callback connects only the saved address. If
                // isInit is set, onConnect then just restores the connected UI without running
                // setup again.
                isAutoConnect = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                // The reconnect path also needs isUse, the countdown still running and, before
                // setup, Bluetooth on. When those do not hold, the flow falls through to this
                // branch.
                dismissProgressDialog();
                if (autoDisconn && !isPhoneBleClose) {
                    enableClick(false);
                } else {
                    if (mTvDeviceConnect != null) {
                        mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
                        if (TextUtils.isEmpty(err)) {
                            mTvDeviceConnect.setText(connectErrStr);
                        } else {
                            mTvDeviceConnect.setText(err);
                        }

                        mTvLevel.setText("0");
                        mDialProgress.setValue(0);
                        mTvBattery.setText(getResources().getString(R.string.nopower));
                    }
                    isConnect = false;
                    isAutoConnect = false;
                    isInit = false;
                    isUse = false;
                    isCheckPower = false;
                    setUse2Pause(false);
                    countDownService.stop();
                    MyApplication.setIsMassagaRun(false);
                    mIvDisconnect.setVisibility(View.GONE);
                    mIvStartUse.setVisibility(View.VISIBLE);
                    mLlLevel.setVisibility(View.GONE);
                    setClickEnable(false);
                }

            }
        } else {
            // The failure came before initialization finished, so it retries with an automatic
            // scan for the saved address, and the connection it finds checks the electrodes again.
            isCheckPower = false;
            handler.post(scanRunnable);
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            isAutoConnect = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }
    }

    /**
     * Marks the massager as running and clears lastPower for the new connection.
     */
    @Override
    public void onConnect(String address) {
        MyApplication.setIsMassagaRun(true);
        lastPower = 0;
        dismissProgressDialog();
        // If the countdown already ended, the link is dropped at once. Clearing autoDisconn makes
        // onDisconnect end the session instead of rescanning.
        if (isTimeEnd) {
            autoDisconn = false;
            mLeProxy.disconnect(address);
        } else {
            // From here on, any disconnect counts as unexpected until stop, a shutdown or a
            // finished countdown clears autoDisconn, so onDisconnect and onError try to reconnect.
            if (!autoDisconn) {
                autoDisconn = true;
            }
            // This is a reconnect inside an initialized session, where the device is already set
            // up, so only the status, battery label, buttons and disconnect icon are restored.
            if (isAutoConnect && isInit) {
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.white));
                mTvDeviceConnect.setText(connectStr);
                mTvBattery.setText(getResources().getString(R.string.battery_power));
                enableClick(true);
                mIvDisconnect.setVisibility(View.VISIBLE);
                isAutoConnect = false;
            } else {
                // A fresh connection resets the level to 0 and saves it, together with the device
                // address for later restores and auto-connects. It then shows the setup dialog
                // and, after a one-second pause on the calling thread, runs the power check, which
                // starts electrode setup.
                if (!isAutoConnect) {
                    mTvLevel.setText("0");
                    mDialProgress.setValue(0);
                }
                level = 0;
                PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                PreferencesUtils.putString("MASSAGER_LAST_DEVICE", address);
                mIvStartUse.setVisibility(View.GONE);
                mLlLevel.setVisibility(View.VISIBLE);
                mIvDisconnect.setVisibility(View.VISIBLE);
                MyLogUtil.e(TAG, "连接成功");
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.white));
                mTvDeviceConnect.setText(connectStr);
                dismissProgressDialog();
                showProgressDialog(getResources().getString(R.string.massge_device_init));
                if (lastPower == 0 || lastPower >= 15) {
                    try {
                        Thread.sleep(1000);
                        checkPower();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    dismissProgressDialog();
                    showTipDialog(getResources().getString(R.string.massge_power_little));
                    stop();
                }
            }
        }
    }

    /**
     * Resets lastIndex so sendNext walks from the first command, then sends the electrode check.
     * The attach reply in onDataRead sends commands[0].
     */
    private void initDevice(String address) {
        lastIndex = 0;
        send(address, Command.CHECK_POWER, false);
        LogUtil.save("", "发送电极检测指令", Command.CHECK_POWER);
    }

    /**
     * Replies are compared with spaces stripped. The echo of the last program command completes
     * setup and starts the countdown. DROP pauses, and AFFIX resumes an initialized session or
     * starts sending commands. LOW_POWER empties the battery icon, ERROR restarts setup, and
     * SHUTDOWN ends the session.
     */
    @Override
    public void onDataRead(String data) {
        String s = data.replace(" ", "").trim();
        // The last entry is stripped of spaces too, so spacing differences between the list and
        // the reply do not prevent a match.
        if (commands.size() > 0 && s.equals(commands.get(commands.size() - 1).replace(" ", ""))) {
            Intent massageIntent = new Intent();
            massageIntent.setAction(".LeProxy.ACTION_DEVICE_INITED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(massageIntent);
            setClickEnable(true);
            LogUtil.save("", "返回—初始化指令", s);
            isInit = true;
            ToastUtils.show(getResources().getString(R.string.massge_device_init_success));
            dismissProgressDialog();
            mLlLevel.setVisibility(View.VISIBLE);
            mIvStartUse.setVisibility(View.GONE);
            if (time != -1) {
                countDownService.start(time);
            } else {
                countDownService.start();
            }
        } else if (s.equals(Command.DROP)) {
            LogUtil.save("", "返回—电极脱落", s);
            MyLogUtil.e("电极脱落");
            dismissProgressDialog();
            isDrop = true;
            if (getActivity() != null && !getActivity().isDestroyed() && !powerDialog.isShowing()) {
                powerDialog.show();
            }
            // A drop pauses only a running session; when already paused, nothing is sent and
            // isPause stays set.
            if (!isPause) {
                MyLogUtil.e("电极脱落11111");
                setUse2Pause(false);
                isPause = true;
            }
        } else if (s.equals(Command.AFFIX)) {
            LogUtil.save("", "返回—电极贴上", s);
            MyLogUtil.e("电极贴上");
            isDrop = false;
            if (isInit) {
                // Reattaching while initialized sends RESUME and resumes the countdown, unless the
                // session has ended or a restore is in progress.
                if (countDownService != null && !isEnd && !isFirst) {
                    MyLogUtil.e("电极贴上22222");
                    send(address, Command.RESUME, false);
                    LogUtil.save("", "发送继续指令", Command.RESUME);
                    countDownService.resume();
                }
            } else {
                // Before setup, the first attach report sends commands[0], and isSendData keeps
                // later reports from restarting the sequence.
                if (!isSendData) {
                    MyLogUtil.e("电极贴上1111");
                    showProgressDialog(getResources().getString(R.string.massge_device_init));
                    boolean send = send(address, commands.get(0), false);
                    LogUtil.save("", "发送初始化指令", commands.get(0) + "      " + send);
                    isSendData = true;
                }
            }
        } else if (s.equals(Command.LOW_POWER)) {
            isLowPower = true;
            mIvBattery.setImageResource(R.mipmap.icon_battery_0);
        } else if (s.equals(Command.ERROR)) {
            LogUtil.save("", "返回—初始化失败", s);
            dismissProgressDialog();
            // ERROR restarts setup from the first command: lastIndex goes back to 0, so sendNext
            // walks the list again as echoes arrive.
            lastIndex = 0;
            showProgressDialog(getResources().getString(R.string.massge_device_init));
            ToastUtils.show(getResources().getString(R.string.massge_device_init_fail));
            send(address, commands.get(0), false);
        } else if (s.equals(Command.SHUTDOWN)) {
            LogUtil.save("", "返回—关机", s);
            dismissProgressDialog();
            if (getActivity() != null && !getActivity().isDestroyed())
                showTipDialog(getResources().getString(R.string.massge_shutdown));
            // A device shutdown ends the session for good. autoDisconn is cleared before
            // disconnecting, so onDisconnect does not rescan.
            autoDisconn = false;
            if (mLeProxy.getConnStatus(address) == BluetoothProfile.STATE_CONNECTED) {
                mLeProxy.disconnect(address);
            }
            onEnd();
        }

    }

    /**
     * Closes the address in LeProxy first. A deliberate disconnect of a connected session stops
     * the countdown and resets through onEnd. An unexpected one in an initialized session, before
     * the countdown ends, turns the status red and starts an LE scan for the saved address. In any
     * other case only the close happens.
     */
    @Override
    public void onDisconnect() {
        mLeProxy.close(address);
        if (!autoDisconn && isConnect) {
            countDownService.stop();
            isUse = false;
            onEnd();
        } else if (autoDisconn && isInit && !isTimeEnd) {
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            mTvDeviceConnect.setText(connectErrStr);
            isAutoConnect = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        }
    }

    /**
     * Marks the phone's Bluetooth as off and runs onError with no message, so onError takes the
     * reset or disable path instead of retrying with a scan.
     */
    @Override
    public void initState() {
        isPhoneBleClose = true;
        onError("");
    }

    /**
     * Drops any link to the saved device, then scans in automatic mode, so the search callback
     * connects only that address.
     */
    @Override
    public void autoConnect() {
        lastDevice = PreferencesUtils.getString("MASSAGER_LAST_DEVICE");
        mLeProxy.disconnect(lastDevice);
        isAutoConnect = true;
        startScan();
    }


    /**
     * Advances setup by one command when data equals commands[lastIndex] with spaces removed; data
     * itself is not stripped. With three commands, an echo of commands[0] sends commands[1] and
     * sets lastIndex to 1, and an echo of commands[1] sends commands[2]. An echo of commands[2]
     * sends nothing, because onDataRead takes it as setup complete.
     */
    @Override
    public void sendNext(String data) {
        if (commands.size() > 0 && data.equals(commands.get(lastIndex).replace(" ", ""))) {
            if (lastIndex < commands.size() - 1) {
                boolean send = send(address, commands.get(++lastIndex), false);
                LogUtil.save("", "发送初始化指令", commands.get(lastIndex) + "       " + send);
            }
        }
    }

    /**
     * Shows the lowest reading of the connection: with lastPower 70, a reading of 75 still shows
     * 70, and a reading of 65 becomes the new lastPower. 80 and up shows three bars, 60 to 79 two,
     * and 31 to 59 one. 30 or below empties the icon and sets isLowPower, and after that readings
     * no longer change the icon. Every reading then retries checkPower.
     */
    @Override
    public void showPower(int power) {
        mTvBattery.setText(getResources().getString(R.string.battery_power));
        mIvBattery.setVisibility(View.VISIBLE);
        if (isLowPower) {
            mIvBattery.setImageResource(R.mipmap.icon_battery_0);
        } else {
            if (lastPower != 0) {
                if (lastPower < power) {
                    power = lastPower;
                } else {
                    lastPower = power;
                }
            } else {
                lastPower = power;
            }
            if (power >= 80) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_3);
            } else if (power >= 60) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_2);
            } else if (power > 30) {
                mIvBattery.setImageResource(R.mipmap.icon_battery_1);
            } else {
                isLowPower = true;
                mIvBattery.setImageResource(R.mipmap.icon_battery_0);
            }
        }
        checkPower();

    }

    /**
     * Acts once per connection, while isCheckPower is false. Here isInit is still false at first
     * setup, so setUse2Pause(true) only updates the label, plus an electrode recheck if the pads
     * are off. A reading of 16 continues, and 15 shows the warning and stops.
     */
    private void checkPower() {
        if (!isCheckPower) {
            //判断设备电量，15以上可以继续执行，15及以下提示用户并停止
            if (lastPower == 0 || lastPower > 15) {
                isEnd = false;
                isPhoneBleClose = false;
                isConnect = true;
                isUse = true;
                setUse2Pause(true);
                initDevice(address);
                isCheckPower = true;
            } else {
                dismissProgressDialog();
                showTipDialog(getResources().getString(R.string.massge_power_little));
                stop();
            }
        }
    }

    /**
     * Sends STOP whether or not the link is up, and clears the run flags and the saved level.
     * While the countdown service is counting, stopping it is the only further step. The flags,
     * battery display and controls go back to idle only when the service is not counting.
     */
    private void onEnd() {
        MyLogUtil.e("结束");
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", 0);
        MyApplication.setIsMassagaRun(false);
        MyApplication.setIsClickForUser(false);
        level = 0;
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
        isAutoConnect = false;
        send(address, Command.STOP, false);
        if (countDownService != null && countDownService.isStart()) {
            countDownService.stop();
        } else {
            isCheckPower = false;
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            isUseVoice = false;
            isLowPower = false;
            mIvBattery.setVisibility(View.GONE);
            if (powerTimer != null) {
                powerTimer.cancel();
                powerTimer = null;
            }
            if (mTvDeviceConnect != null) {
                mTvDeviceConnect.setText(connectErrStr);
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }
            mTvBattery.setText(getResources().getString(R.string.nopower));
            mIvDisconnect.setVisibility(View.GONE);
            isInit = false;
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
            isSendData = false;
            mIvBattery.setImageResource(R.mipmap.icon_battery_3);
        }
    }

    /**
     * b true means running and false means paused; with no active session, only the start label is
     * shown. Running: if setup is pending and the electrodes were off, the check is sent again. In
     * an initialized session that has not ended and is not restoring, the ramp starts and the
     * countdown resumes. Pausing sends intensity 0, waits a second on a worker thread, then sends
     * PAUSE, keeping the start buttons unclickable meanwhile.
     */
    private void setUse2Pause(boolean b) {
        if (isUse) {
            if (b) {
                mTvStartUse.setText(tipsPause);
                mIvPlay.setImageResource(R.mipmap.ic_pause);
                if (!isInit && isDrop) {
                    send(address, Command.CHECK_POWER, false);
                }
                if (isInit && countDownService != null && !isEnd && !isFirst) {
                    resume();
                    countDownService.resume();
                    mLlLevel.setVisibility(View.VISIBLE);
                    mIvStartUse.setVisibility(View.GONE);
                }
            } else {
                mTvStartUse.setText(continueStr);
                mIvPlay.setImageResource(R.mipmap.icon_start_use);
                if (countDownService != null && !isEnd && !isFirst) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mLlStar.setClickable(false);
                            mIvStartUse.setClickable(false);
                            boolean send = send(address, Command.getWavePowerCommand(0), false);
                            LogUtil.save("", "发送暂停指令 --- 强度0", Command.getWavePowerCommand(0) + "       " + send);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            send = send(address, Command.PAUSE, false);

                            LogUtil.save("", "发送暂停指令 --- 暂停", Command.PAUSE + "       " + send);
                            mIvStartUse.setClickable(true);
                            mLlStar.setClickable(true);
                        }
                    }).start();


                    // A pause during a ramp keeps the level reached: with a target of 12 and the
                    // ramp at 5, level becomes 5, so the next resume climbs to 5.
                    if (powerTimer != null) {
                        powerTimer.cancel();
                        powerTimer = null;
                        level = nowLevel;
                        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    }
                    countDownService.pause();
                    mTvLevelName.setText(getLevelName(0));
                    mDialProgress.setValue(0);
                    mTvLevel.setText("0");
                    setClickEnable(false);
                    mLlLevel.setVisibility(View.GONE);
                    mIvStartUse.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mTvStartUse.setText(startUse);
            mIvPlay.setImageResource(R.mipmap.icon_start_use);
        }
    }

    private int nowLevel;

    /**
     * The queue holds intensity 0, RESUME, then intensities 1 to level, so level + 2 entries. The
     * timer runs 30 ms longer than one second per entry and sends one entry per tick. For level 3
     * there are five entries over 5030 ms. Ticks 0 and 1 show 0, and tick 1 re-enables the
     * buttons. Ticks 2 to 4 show 1, 2 and 3, and onFinish sends level 3 once more.
     */
    private void resume() {
        powers.clear();
        powers.add(Command.getWavePowerCommand(0));//先发送强度0和继续指令，再每秒升一级强度，直到设置的强度
        powers.add(Command.RESUME);
        for (int i = 1; i <= level; i++) {
            powers.add(Command.getWavePowerCommand(i));
        }


        powerTimer = new CountDownTimer(30 + powers.size() * 1000, 1000) {
            int i = 0;

            @Override
            public void onTick(long l) {
                MyLogUtil.e("强度    " + i + "      " + level + "       " + l);
                // The extra 30 ms can give one tick more than there are entries.
                if (i >= powers.size()) {
                    return;
                }
                boolean isSend = send(address, powers.get(i), false);
                LogUtil.save("", "继续指令---" + i, powers.get(i) + "       " + isSend);
                LogUtil.savePower("强度", "强度", powers.get(i) + "       发送状态：" + isSend);
                // Entry 0 shows level 0. From entry 1 on, the display trails the index by one
                // because entry 1 is RESUME, so nowLevel is i - 1.
                if (i <= 0) {
                    mTvLevelName.setText(getLevelName(i));
                    mDialProgress.setValue(i);
                    mTvLevel.setText("" + i);
                    nowLevel = i;
                } else {
                    if (i == 1) {//强度0运行结束了，才能更改强度
                        setClickEnable(true);
                    }
                    mTvLevelName.setText(getLevelName(i - 1));
                    mDialProgress.setValue(i - 1);
                    mTvLevel.setText("" + (i - 1));
                    nowLevel = i - 1;
                }
                i++;
            }

            @Override
            public void onFinish() {
                MyLogUtil.e("powerTimer结束");
                if (powers.size() == 2) {
                    send(address, Command.RESUME, false);//没有设置强度，只发送继续指令
                    setClickEnable(true);
                } else {//设置了强度，则发送设置的强度并更新显示
                    send(address, Command.getWavePowerCommand(level), false);
                    mTvLevelName.setText(getLevelName(level));
                    mDialProgress.setValue(level);
                    mTvLevel.setText("" + level);
                }
                powers.clear();
                powerTimer = null;
            }
        };
        powerTimer.start();
    }

    private int lastUse = 0;

    /**
     * Below 10 gives the first name, 10 to 19 the second, 20 to 34 the third, and 35 and up the
     * fourth; 20 gives the third.
     */
    private String getLevelName(int level) {
        String s;
        if (level < 10) {
            s = getResources().getString(R.string.massage_power_1);
        } else if (level < 20) {
            s = getResources().getString(R.string.massage_power_2);
        } else if (level < 35) {
            s = getResources().getString(R.string.massage_power_3);
        } else {
            s = getResources().getString(R.string.massage_power_4);
        }
        return s;
    }

    /**
     * Updates the dial, number and name, saves the level and sends it to the device at once.
     */
    private void onLevelChange() {
        mTvLevelName.setText(getLevelName(level));
        mDialProgress.setValue(level);
        mTvLevel.setText("" + level);
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
        sendLevel();
    }

    private void sendLevel() {
        String input = Command.getWavePowerCommand(level);
        send(address, input, false);
        LogUtil.save("", "发送强度指令", input);
    }

    /**
     * Sticky, so the latest event of this type posted before registration is delivered when
     * onCreate registers. Every delivered event sets isSelectProgram. 65561 pauses and 65568
     * resumes, each only when the state differs, and 65569 stops. While no session runs, program
     * objects are kept in selectEvent, with category 2 for DIY and 1 otherwise; during a session a
     * toast refuses them.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvent event) {
        isSelectProgram = true;
        if (event.getCode() == 65561) {
            if (!isPause) {
                setUse2Pause(false);
                isPause = true;
            }
        } else if (event.getCode() == 65568) {
            if (isPause) {
                setUse2Pause(true);
                isPause = false;
            }
        } else if (event.getCode() == 65569) {
            stop();
        } else if (event.getData() instanceof DIYProgramBean) {
            if (!MyApplication.isMassagaRun()) {
                category = 2;
                selectEvent = event;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (event.getData() instanceof PositionBean && event.getCode() != 65558) {
            if (!MyApplication.isMassagaRun()) {
                category = 1;
                selectEvent = event;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (event.getData() instanceof ProgramBean.DataBean.BuweiBean) {
            if (!MyApplication.isMassagaRun()) {
                category = 1;
                selectEvent = event;
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (event.getCode() == 65558) {
            // A voice start also sets isUseVoice, so the search connects the first matching device
            // without showing the picker.
            if (!MyApplication.isMassagaRun()) {
                // At registration in onCreate there are no views yet: onViewCreated takes the
                // event up.
                if (mDeviceListPopupWindow == null) {
                    selectEvent = event;
                    return;
                }
                category = 1;
                isScanTimeOut = false;
                isTimeEnd = false;
                selectEvent = event;
                if (mDeviceListPopupWindow.isShowing()) {
                    mDeviceListPopupWindow.dismiss();
                    ClientManager.getClient().stopSearch();
                }
                showProgressDialog(getResources().getString(R.string.seach_bluetooth));
                isUseVoice = true;
                dealEvent();
                startScan();
            } else {
                ToastUtils.show(getResources().getString(R.string.tips_select_other));
            }
        } else if (event.getCode() == 65540) {//倒计时时间
            // The cast means a code-65540 event must carry a Long.
            long time = (long) event.getData();
            countDownTextView.setValue(time);
        } else if (event.getCode() == 65541) {//倒计时结束
            // Stops every scan source, drops the link and sets isTimeEnd so the reconnect paths
            // stand down, then ends the session through stop.
            dismissProgressDialog();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(scanRunnable);
            scanCount = 0;
            mDeviceListPopupWindow.dismiss();
            mLeProxy.disconnect(address);
            isTimeEnd = true;
            stop();
        } else if (event.getCode() == 65542) {//发送指令
            // A code-65542 event must carry a String, and that String is sent through the
            // sendNoRsp path.
            String comm = (String) event.getData();
            send(address, comm, true);
        } else if (event.getCode() == 65559) {//强度变化
            // An absolute level applies only while running. A running ramp is cancelled first so
            // it cannot overwrite the new level.
            if (!isPause) {
                level = (int) event.getData();
                if (powerTimer != null) {
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                }
                onLevelChange();
                MyLogUtil.e("收到强度：" + level);
            }
        } else if (event.getCode() == 1048945) {
            // Outside a ramp the event's value is used as it is. During a ramp the step is taken
            // from nowLevel instead: two up here, and two down in the next branch, floored at 0. A
            // ramp at 4 gives 6 or 2.
            if (!isPause) {
                level = (int) event.getData();
                if (powerTimer != null) {
                    level = nowLevel + 2;
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                }
                onLevelChange();
                MyLogUtil.e("收到强度：" + level);
            }
        } else if (event.getCode() == 1048946) {
            if (!isPause) {
                level = (int) event.getData();
                if (powerTimer != null) {
                    level = Math.max(nowLevel - 2, 0);
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                }
                onLevelChange();
                MyLogUtil.e("收到强度：" + level);
            }
        }
    }

    /**
     * Uses reflection to read LocalBroadcastManager's private receiver map, to see whether any
     * receiver already listens for LeProxy.ACTION_GATT_CONNECTED. If the field is missing, the
     * passed-in value is returned. The result stays true once found.
     */
    private boolean isRegister(boolean isRegister, LocalBroadcastManager manager) {
        try {
            Field mReceiversField = manager.getClass().getDeclaredField("mReceivers");
            mReceiversField.setAccessible(true);
            HashMap<BroadcastReceiver, ArrayList<IntentFilter>> mReceivers = (HashMap<BroadcastReceiver, ArrayList<IntentFilter>>) mReceiversField.get(manager);
            for (BroadcastReceiver key : mReceivers.keySet()) {
                ArrayList<IntentFilter> intentFilters = mReceivers.get(key);
                MyLogUtil.e("Key: " + key + " Value: " + intentFilters);
                for (int i = 0; i < intentFilters.size(); i++) {
                    IntentFilter intentFilter = intentFilters.get(i);
                    if (intentFilter.hasAction(LeProxy.ACTION_GATT_CONNECTED)) {
                        isRegister = true;
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return isRegister;
    }

    /**
     * Registers for events before the Bluetooth setup, so a sticky event can arrive before views
     * exist; the 65558 branch in onEvent handles that. The countdown service is bound through the
     * application context with BIND_AUTO_CREATE, which creates it if needed, and onDestroy unbinds
     * it the same way. The shared BleConnectReceiver is registered only when no receiver already
     * handles the connect action.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtil.register(this);
        final BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bm.getAdapter();
        connectStr = getActivity().getResources().getString(R.string.device_connect_nor);
        connectErrStr = getActivity().getResources().getString(R.string.device_connect_no);
        tipsPause = getActivity().getResources().getString(R.string.tips_pause);
        startUse = getActivity().getResources().getString(R.string.massager_start);
        continueStr = getActivity().getResources().getString(R.string.tips_continue);
        mLeProxy = LeProxy.getInstance();
        mLeProxy.setType(LeProxy.TYPE_MASSAGER);
        MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), CountDownService.class), connection, Context.BIND_AUTO_CREATE);

        boolean isRegister = false;
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        if (!isRegister(isRegister, manager)) {
            manager.registerReceiver(BleConnectReceiver.getInstance(), LeProxy.makeFilter());
        }


    }

    /**
     * The presenter is also handed to the shared receiver registered in onCreate.
     */
    @Override
    public void setPresenter(MassagerContract.Presenter presenter) {
        mPresenter = presenter;
        BleConnectReceiver.getInstance().setPresent(mPresenter);
    }

    private int count = 0;

    /**
     * Strips spaces, converts the hex text to bytes and writes them to SM_CHARACTERS[0] of
     * SM_PRIMARY_SERVICE. An empty string sends nothing and returns false. isRsp true uses
     * sendNoRsp and false uses send, and LeProxy's return value is passed back. count grows on
     * each call, is used only in the log lines here, and is reset by startUse.
     */
    private boolean send(final String address, final String cate, final boolean isRsp) {
        boolean send = false;
        mLeProxy.setDecode(false);
        String inputStr = cate.replace(" ", "");
        count++;
        if (inputStr.length() > 0) {
            final byte[] data = DataUtil.hexToByteArray(inputStr);
            if (isRsp) {
                send = mLeProxy.sendNoRsp(address, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], data);
                MyLogUtil.e("-----------", inputStr + " -> " + DataUtil.byteArrayToHex(data) + "      address  " + address + "     ---->  次数  " + count);
            } else {
                send = mLeProxy.send(address, BleUUIDS.SM_PRIMARY_SERVICE, BleUUIDS.SM_CHARACTERS[0], data, false);
                MyLogUtil.e("-----------", inputStr + " -> " + DataUtil.byteArrayToHex(data) + "      address  " + address + "     ---->  次数  " + count + "      " + send);
            }
        }
        return send;
    }

    /**
     * 蓝牙扫描
     */
    private void startScan() {
        // Logs the use through the presenter with the current category, nameFlag and refId, and
        // clears the picker list. A device LeProxy already reports as connected is handed straight
        // to onConnect with no scan.
        mPresenter.saveLog(category, nameFlag, refId);
        devices.clear();
        List<BluetoothDevice> connectedDevices = mLeProxy.getConnectedDevices();
        if (connectedDevices != null && connectedDevices.size() > 0) {
            onConnect(connectedDevices.get(0).getAddress());
        } else {
            // Otherwise the scan broadcast goes out and two library searches are requested; only
            // the second one's callbacks act on results.
            Intent massageIntent = new Intent();
            massageIntent.setAction(".LeProxy.ACTION_SCAN");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(massageIntent);
            ClientManager.getClient().search(new SearchRequest.Builder().searchBluetoothLeDevice(10).build(), new SearchResponse() {
                @Override
                public void onSearchStarted() {
                }

                @Override
                public void onDeviceFounded(SearchResult device) {

                }

                @Override
                public void onSearchStopped() {
                }

                @Override
                public void onSearchCanceled() {
                }
            });
            SearchRequest request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(20000, 1).build();
            ClientManager.getClient().search(request, new SearchResponse() {
                @Override
                public void onSearchStarted() {
                    MyLogUtil.e("扫描开始");
                }

                @Override
                public void onDeviceFounded(SearchResult device) {
                    String name = device.getName();
                    Log.e("search------", "  name " + name + "  getAddress  " + device.getAddress());
                    // Matching names are handled by mode. A voice start connects the first match,
                    // and an automatic reconnect connects only the saved device. A user scan adds
                    // each new name to the picker and, on the first find, closes the searching
                    // dialog and shows the picker.
                    if (name != null && name.contains("IM07")) {
                        if (isUseVoice) {
                            onConnectDevice(device.getAddress());
                        } else {
                            if (isAutoConnect) {
                                if (device.getAddress().equals(lastDevice)) {
                                    onConnectDevice(device.getAddress());
                                }
                            } else {
                                for (int i = 0; i < devices.size(); i++) {
                                    if (devices.get(i).getName().equals(name)) {
                                        return;
                                    }
                                }
                                MassagerDeviceListPopupWindow.Device mDevice = new MassagerDeviceListPopupWindow.Device();
                                mDevice.setName(name);
                                mDevice.setAddress(device.getAddress());
                                mDevice.setConnected(lastDevice.equals(device.getAddress()));
                                devices.add(mDevice);
                                mDeviceListPopupWindow.setDeviceList(devices);
                                if (!mDeviceListPopupWindow.isShowing()) {
                                    dismissProgressDialog();
                                    mDeviceListPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSearchStopped() {
                    MyLogUtil.e("扫描结束");
                    // A search that ends with an empty picker reports failure; one that found
                    // anything leaves the picker open.
                    if (devices.size() == 0) {
                        searchFail();
                    }
                }

                @Override
                public void onSearchCanceled() {
                    MyLogUtil.e("扫描取消");
                }
            });

        }

    }

    /**
     * Like scanTimeOut, it stops the LE scan, closes the picker and shows the not-found toast; it
     * also broadcasts the scan timeout and clears the run flag. For an automatic reconnect it
     * resets the connection UI, but unlike scanTimeOut it leaves isUse, isInit and the countdown
     * service as they are.
     */
    private void searchFail() {
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mDeviceListPopupWindow.dismiss();
        Intent massageIntent = new Intent();
        massageIntent.setAction(".LeProxy.ACTION_SCAN_TIMEOUT");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(massageIntent);
        MyApplication.setIsMassagaRun(false);
        dismissProgressDialog();
        ToastUtils.show(MyApplication.getmContext().getResources().getString(R.string.not_found_massager));
        if (isAutoConnect) {
            MyLogUtil.e("searchFail    未扫描到设备---> " + isAutoConnect);
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            setUse2Pause(false);
            if (mTvDeviceConnect != null) {
                mTvDeviceConnect.setText(connectErrStr);
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }
            mIvDisconnect.setVisibility(View.GONE);
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
        }
    }

    /**
     * Stops every scan source and the tick loop before connecting, so scanTimeOut cannot fire
     * during the attempt. The connecting dialog is shown only while the fragment is attached to an
     * activity, and the outcome arrives later through onConnect or onError.
     */
    private void onConnectDevice(String address) {
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;
        ClientManager.getClient().stopSearch();
        dismissProgressDialog();
        if (getActivity() != null) {
            showProgressDialog(getResources().getString(R.string.connecting));
        }
        //发起连接
        boolean isConnect = mLeProxy.connect(address, false);
        // The local isConnect only feeds this log; the field of the same name is not changed here.
        Log.e("连接中---111---", "   " + isConnect);
        this.address = address;
    }

    /**
     * Each resume refreshes the program layout. When no session runs, it also applies the saved
     * program event again, which rebuilds the command list.
     */
    @Override
    public void onResume() {
        super.onResume();
        onProgramSelected(isSelectProgram);
        if (!MyApplication.isMassagaRun() && isSelectProgram) {
            dealEvent();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the tick loop, the ramp and the LE scan so no callbacks reach a destroyed fragment, and
     * lets the countdown service go.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;
        // The ramp needs the screen; a restore sends the saved level again.
        if (powerTimer != null) {
            powerTimer.cancel();
            powerTimer = null;
        }
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        EventBusUtil.unRegister(this);
        MyApplication.getmContext().unbindService(connection);
    }

}
