/*
 * Runs one session with a Bluetooth massage device, from picking a program to connecting,
 * initialising, adjusting intensity, pausing and ending. Sticky EventBus events carry the program
 * choice into selectEvent, and the select methods turn it into the ordered commands list and a
 * duration in seconds (time). Start triggers a scan or connect through MyBleService, whose local
 * broadcasts arrive in mReceive and drive onConnect, onDataRead and onDisconnect. After
 * connecting, CHECK_POWER is sent, an electrode-attached notify sends the init commands, and the
 * echo of the last one starts CountDownService. A shared set of boolean flags (isUse, isInit,
 * isPause, isConnect, autoDisconn, isAutoConnect, isFirst) decides each branch. Program, level and
 * device address are saved in preferences so a recreated screen can rebuild a session that is
 * still counting down.
 */
package com.fenretro.xzjs.ui.massager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.littlejie.circleprogress.DialProgress;
import com.fenretro.xzjs.MyApplication;
import com.fenretro.xzjs.R;
import com.fenretro.xzjs.bean.PositionBean;
import com.fenretro.xzjs.myview.CountDownTextView;
import com.fenretro.xzjs.receiver.BleConnectReceiver;
import com.fenretro.xzjs.service.MyBleService;
import com.fenretro.xzjs.ui.bloodpressure.ClientManager;
import com.fenretro.xzjs.ui.home.HomeActivity;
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

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives the presenter callbacks (onConnect, onDataRead, onError, onDisconnect, showPower,
 * sendNext) and the BLE broadcasts, and all of them change the same fields, so the current flag
 * values decide what a callback does.
 */
public class MassagerFragment4 extends BaseFragment implements MassagerContract.View {

    private TextView tvProgram;
    private LinearLayout llNoProgram;
    private CountDownTextView countDownTextView;
    private DialProgress mDialProgress;
    private TextView mTvLevelName, mTvLevel;
    private ImageView mIvSub, mIvPlus;
    private ImageView mIvBattery, mIvDisconnect, mIvStartUse, mIvPlay;
    private TextView mTvBattery, mTvDisconnect, mTvStartUse, mTvDeviceConnect;
    private LinearLayout mLlBatteryDeviceState, mLlTime, mLlLevel, mLlStar;
    private MassagerContract.Presenter mPresenter;
    /**
     * lastLevelComm keeps the last intensity command sent, so the receiver can match its BLE_WRITE
     * echo and turn the plus and minus buttons back on.
     */
    private String tipsPause, startUse, connectStr, connectErrStr, continueStr, lastDevice, lastProgram, lastLevelComm;
    /**
     * lastUse is 10001 after a DIY program and 10002 after a default one, as written by the select
     * methods; lastId is the default program id that is restored with it.
     */
    private int lastUse, lastId;
    /**
     * REQUEST_CODE is the request code passed when ProgramActivity is started for a result from
     * the program label.
     */
    private int REQUEST_CODE = 0x1000, RESULT_CODE = 0x1001;
    private MassagerDeviceListPopupWindow mDeviceListPopupWindow;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * level runs from 0 to 40, the limits set by the minus and plus handlers; category, nameFlag
     * and refId are passed to saveLog when a scan starts.
     */
    private int level = 0, category = 0, nameFlag = 0, refId = 0;
    /**
     * time is in seconds; -1 means a default program, which starts an open-ended countdown.
     * SCAN_TIME is 15000 ms, so the handler ends a scan at scanCount 15.
     */
    private int time = -1, SCAN_TIME = 1000 * 15, scanCount = 0;
    private String address;
    /**
     * Null until the CountDownService binding completes, which is why the pause, resume and end
     * paths check it first.
     */
    private CountDownService countDownService;
    /**
     * Handles the one-second scan ticks and also takes the UI updates that the pause thread in
     * setUse2Pause posts to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // scanRunnable posts message 0 once a second, and each one adds a second to scanCount
            // until it reaches SCAN_TIME, in milliseconds.
            if (msg.what == 0) {
                scanCount++;
                if (scanCount * 1000 >= SCAN_TIME) {
                    scanTimeOut();
                }
            }
        }
    };
    /**
     * The interval equals the full length, so tick and finish both end up in scanTimeOut.
     */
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
     * Ends a scan that found nothing: it stops both the classic and the LE scan, closes the device
     * list, and clears the counter so the next scan starts again at zero.
     */
    private void scanTimeOut() {
        // Once this is set, onError no longer restarts scanning before init; startUse and the
        // 65558 event clear it again.
        isScanTimeOut = true;
        handler.removeCallbacks(scanRunnable);
        scanCount = 0;

        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mDeviceListPopupWindow.dismiss();
        dismissProgressDialog();

        ToastUtils.show(MyApplication.getmContext().getResources().getString(R.string.not_found_massager));

        // Only an auto-reconnect attempt puts the screen back to its not-connected state; a manual
        // scan just shows the toast.
        if (isAutoConnect) {
            MyLogUtil.e("未扫描到设备--->" + " " + isAutoConnect);
            isEnd = true;
            isPause = false;
            isAutoConnect = false;
            if (mTvDeviceConnect != null) {
                mTvDeviceConnect.setText(connectErrStr);
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }

            mTvDisconnect.setVisibility(View.GONE);
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
        }
    }

    /**
     * Reposts itself every second until some code removes it: scanTimeOut, a device click, closing
     * the popup, the time-end event or onDestroy.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(0);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Posted 20 s after the init commands are sent; the echo of the last command or an ERROR
     * notify removes it, and if it ever runs, onEnd ends the session.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            onEnd();
        }
    };

    private TextView tvTest;
    private Thread testThread;
    private MassagerUseThread useThread;
    private int status;
    /**
     * Rebuilds the screen of a session that is still running when CountDownService binds after the
     * view exists; onViewCreated does the same when the service is already bound.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            countDownService = ((CountDownService.CountDownBinder) iBinder).getService();
            // Only a countdown that is still running and a connection marked by checkPower count
            // as a session to restore.
            if (countDownService.isStart() && isConnect) {
                onProgramSelected(true);
                tvProgram.setText(lastProgram);
                // A DIY program is rebuilt from its saved info JSON (commands and total seconds);
                // a default program is rebuilt from its saved id.
                if (lastUse == 10001) {
                    String json = PreferencesUtils.getString("MASSAGER_LAST_IINFOS");
                    getCommByJson(json);
                    getTimeByJson(json);
                } else if (lastUse == 10002) {
                    getCommById(lastId);
                }
                // isFirst keeps setUse2Pause from sending resume or pause and keeps an
                // electrode-attached notify from sending RESUME while the screen is restored; it
                // is cleared after onLevelChange.
                isFirst = true;
                level = PreferencesUtils.getInt("MASSAGER_LAST_LEVEL", 0);
                isUse = true;
                setClickEnable(true);

                isPause = countDownService.isPause();
                if (isPause) {
                    countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
                }
                mTvDeviceConnect.setText(connectStr);
                mTvDisconnect.setVisibility(View.VISIBLE);
                isCheckPower = true;

                mLlLevel.setVisibility(View.VISIBLE);
                mIvStartUse.setVisibility(View.GONE);
                isInit = true;
                // setUse2Pause(true) shows the running state, so a session that is not paused
                // comes back showing the pause label.
                setUse2Pause(!isPause);
                // Shows the saved level again and sends it to the device.
                onLevelChange();
                isFirst = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void enableClick(boolean b) {
        setClickEnable(b);
    }

    /**
     * Holds the BLE service used by every send; until it binds, send and startScan have no service
     * to call.
     */
    private ServiceConnection bleConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            MyLogUtil.e("蓝牙service服务绑定");
            myBleService = ((MyBleService.LocalBinder) iBinder).getService();
            // A voice start that came before the service (see onEvent) goes on now.
            if (selectEvent != null && selectEvent.getCode() == 65558 && !isUseVoice) {
                onEvent(selectEvent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtil.register(this);
        // The adapter is read once here and used later to stop LE scans and to restart them for
        // reconnects.
        BluetoothManager bm = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bm.getAdapter();

        connectStr = getActivity().getResources().getString(R.string.device_connect_nor);
        connectErrStr = getActivity().getResources().getString(R.string.device_connect_no);
        tipsPause = getActivity().getResources().getString(R.string.tips_pause);
        startUse = getActivity().getResources().getString(R.string.massager_start);
        continueStr = getActivity().getResources().getString(R.string.tips_continue);

        // Both services are bound through the application context, and onDestroy unbinds them
        // through the same context.
        MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), CountDownService.class),
                connection, Context.BIND_AUTO_CREATE);

        MyApplication.getmContext().bindService(new Intent(MyApplication.getmContext(), MyBleService.class),
                bleConn, Context.BIND_AUTO_CREATE);

        // Listens for the actions in initFilter that MyBleService broadcasts; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        manager.registerReceiver(mReceive, initFilter());
    }

    /**
     * Logs the start through the presenter (and records a DIY use) before connecting; if the
     * service already has a link it skips scanning and goes straight to onConnect with the known
     * address.
     */
    private void startScan() {
        if (mPresenter != null) {
            mPresenter.saveLog(category, nameFlag, refId);
            if (isDiy) {
                mPresenter.diyAdd(diyId);
            }
        }

        if (!myBleService.isConnect()) {
            // Clearing the list lets devices from the new scan show again in the popup, since
            // DEVICE_SCAN only adds names that are not in it yet.
            devices.clear();
            myBleService.startLeScan();
        } else {
            onConnect(address);
        }
    }

    /**
     * Maps a level to one of four band names: below 10, 10–19, 20–34, and 35 and up. For example,
     * level 20 falls in the third band and level 35 in the fourth.
     */
    private String getLevelName(int lv) {
        String name;

        if (lv < 10) {
            name = getResources().getString(R.string.massage_power_1);
        } else if (lv < 20) {
            name = getResources().getString(R.string.massage_power_2);
        } else if (lv < 35) {
            name = getResources().getString(R.string.massage_power_3);
        } else {
            name = getResources().getString(R.string.massage_power_4);
        }

        return name;
    }

    /**
     * The one place that shows, saves and sends a new level together; the plus, minus and level
     * events all end here.
     */
    private void onLevelChange() {
        mTvLevelName.setText(getLevelName(level));
        mDialProgress.setValue(level);
        mTvLevel.setText(level + "");
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);

        sendLevel();
    }

    /**
     * The command is stored before sending so that the matching BLE_WRITE echo re-enables the
     * buttons that the plus and minus handlers turned off.
     */
    private void sendLevel() {
        lastLevelComm = Command.getWavePowerCommand(level);
        //发送设置强度指令
        send(address, lastLevelComm, false);
        LogUtil.save("", "发送强度指令", lastLevelComm);
    }

    /**
     * Shows the connecting dialog; onConnect or the CONNECT_FAIL broadcast dismisses it later.
     */
    private void onConnectDevice(String address) {
        showProgressDialog(getResources().getString(R.string.connecting));
        myBleService.connect(address);
    }

    @Override
    public void setPresenter(MassagerContract.Presenter presenter) {
        mPresenter = presenter;
        // The same presenter is also given to the BleConnectReceiver singleton, so that receiver
        // reports through it.
        BleConnectReceiver.getInstance().setPresent(mPresenter);
    }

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

    /**
     * Finds all views, hides the controls until a program is chosen, and builds the electrode-drop
     * dialog once so it can be shown and dismissed many times.
     */
    @Override
    protected void initView(View mRootView) {
        tvTest = (TextView) mRootView.findViewById(R.id.tv_test);
        mRootView.findViewById(R.id.iv_title_back).setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.tv_help).setVisibility(View.VISIBLE);
        tvProgram = (TextView) mRootView.findViewById(R.id.tv_program);
        tvProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting this flag hides the first-use guide in onViewCreated from then on.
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
        mTvDisconnect = (TextView) mRootView.findViewById(R.id.tv_disconnect);
        mIvStartUse = (ImageView) mRootView.findViewById(R.id.iv_start_use);
        mLlBatteryDeviceState = (LinearLayout) mRootView.findViewById(R.id.ll_battery_device_state);
        mLlTime = (LinearLayout) mRootView.findViewById(R.id.ll_time);
        mLlLevel = (LinearLayout) mRootView.findViewById(R.id.ll_level);
        llNoProgram = (LinearLayout) mRootView.findViewById(R.id.ll_no_program);
        mLlStar = (LinearLayout) mRootView.findViewById(R.id.ll_start);
        mIvPlay = (ImageView) mRootView.findViewById(R.id.iv_play);
        mTvStartUse = (TextView) mRootView.findViewById(R.id.tv_start_use);
        mTvDeviceConnect = (TextView) mRootView.findViewById(R.id.tv_device_connect);
        onProgramSelected(false);
        // Shown when the device reports electrode drop; code 65568, stop() and a new attach report
        // close it.
        powerDialog = new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.tips_title))
                .setMessage(getResources().getString(R.string.massge_device_drop))
                .setPositiveButton(getResources().getString(R.string.ok), null).create();

        initPopupWindow();
    }

    private void onProgramSelected(boolean selected) {
        if (selected) {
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

    /**
     * The guide stays visible until any click sets MASSAGE_USE_4.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (PreferencesUtils.getBoolean("MASSAGE_USE_4", false)) {
            mRootView.findViewById(R.id.ll_guide).setVisibility(View.GONE);
        } else {
            mRootView.findViewById(R.id.ll_guide).setVisibility(View.VISIBLE);
        }
        lastProgram = PreferencesUtils.getString("MASSAGER_LAST_PROGRAM");
        lastId = PreferencesUtils.getInt("MASSAGER_LAST_ID");
        lastUse = PreferencesUtils.getInt("MASSAGER_LAST_USE");
        // Level starts at 0 unless a running session is restored below.
        level = 0;
        // On the first creation countDownService is usually still null, so this branch is skipped
        // and the service connection does the restore instead.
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
            setClickEnable(true);

            isPause = countDownService.isPause();
            if (isPause) {
                countDownTextView.setValue(PreferencesUtils.getLong("MASSAGER_PAUSE_TIME"));
            }
            mTvDeviceConnect.setText(connectStr);
            mTvDisconnect.setVisibility(View.VISIBLE);
            isCheckPower = true;

            mLlLevel.setVisibility(View.VISIBLE);
            mIvStartUse.setVisibility(View.GONE);
            isInit = true;
            // As in the service connection, isFirst keeps setUse2Pause from sending.
            isFirst = true;
            setUse2Pause(!isPause);
        } else {
            isUse = false;
            isCheckPower = false;
            setClickEnable(false);
            mLlLevel.setVisibility(View.GONE);
            mIvStartUse.setVisibility(View.VISIBLE);
        }
        // Cleared in both branches so that later pause and resume calls send commands again.
        isFirst = false;
        mTvLevel.setText(level + "");
        mDialProgress.setValue(level);
    }

    /**
     * A screen without a chosen program leaves for HomeActivity. Sticky events are delivered on
     * registration in onCreate, so an event posted earlier has already set isSelectProgram by now.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isSelectProgram) {
            startActivity(new Intent(mContext, HomeActivity.class));
            getActivity().finish();
        }
        onProgramSelected(isSelectProgram);
        // A new selection is applied only while no massage is running; during a session onEvent
        // shows a toast instead.
        if (!MyApplication.isMassagaRun() && isSelectProgram) {
            dealEvent();
        }
    }

    /**
     * Turns the stored selectEvent into commands and time. The branch order matters: a
     * PositionBean with code 65558 skips the second branch and is picked up by the last one.
     */
    private void dealEvent() {
        if (selectEvent != null && selectEvent.getData() != null) {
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
    }

    /**
     * A device click stops scanning and connects to that address; dismissing the popup stops
     * scanning without connecting.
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
     * Covers only the plus and minus buttons; the start controls are enabled and disabled
     * separately through mLlStar and mIvStartUse.
     */
    private void setClickEnable(boolean b) {
        mIvPlus.setClickable(b);
        mIvSub.setClickable(b);
    }

    /**
     * Any click marks the guide as seen. ll_start has no break, so it runs the same start/pause
     * code as iv_start_use.
     */
    @OnClick({R.id.iv_sub, R.id.iv_plus, R.id.tv_disconnect, R.id.iv_start_use, R.id.iv_title_back, R.id.tv_help, R.id.ll_start})
    public void onClick(View btn) {
        PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
        switch (btn.getId()) {
            case R.id.ll_start:
                //开始或暂停
            case R.id.iv_start_use:
                //开始或暂停
                startUse();
                break;
            case R.id.iv_sub:
                /**降低强度*/
                if (level > 0) {
                    // While a resume ramp is running, the level is taken from nowLevel, the level
                    // the device has actually reached, and the ramp is cancelled. For example, on
                    // a ramp to 10 that has reached 4, minus gives 3, not 9.
                    if (powerTimer == null) {
                        level--;
                    } else {
                        level = nowLevel - 1;
                        powers.clear();
                        powerTimer.cancel();
                        powerTimer = null;
                        if (level<0){
                            level = 0;
                        }
                    }
                    mDialProgress.setValue(level);
                    mTvLevel.setText(level + "");
                    PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    onLevelChange();
                    // Stays disabled until the BLE_WRITE echo of this level command arrives, so
                    // fast taps cannot queue up several intensity writes.
                    setClickEnable(false);
                }
                break;
            case R.id.iv_plus:
                /**提升强度*/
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
                    mTvLevel.setText(level + "");
                    PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    onLevelChange();
                    setClickEnable(false);
                }
                break;
            // Confirming goes through stop(), which sends STOP and treats the link as closed by
            // the user.
            case R.id.tv_disconnect:
                /**断开按摩仪连接，弹框提示*/
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                        .setCancelable(true)
                        .setTitle(getResources().getString(R.string.tips_title))
                        .setMessage(getResources().getString(R.string.disconnect_massage))
                        .setPositiveButton(getResources().getString(R.string.tips_sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                stop();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.cancel), null).create();
                dialog.show();
                break;
            case R.id.iv_title_back:
                /**标题返回上一个页面*/
                ((MassagerActivity) mContext).onback();
                break;
            case R.id.tv_help:
                startActivity(new Intent(mContext, MassagerHelpActivity.class));
                break;
        }
    }

    /**
     * Toggles pause while a session is active, asks for a program if none is chosen, and otherwise
     * starts a scan. In the pause case the current isPause is passed before it flips, so a paused
     * session resumes and a running one pauses.
     */
    private void startUse() {
        PreferencesUtils.putBoolean("MASSAGE_USE_4", true);
        mRootView.findViewById(R.id.ll_guide).setVisibility(View.GONE);
        isScanTimeOut = false;
        count = 0;
        if (isUse) {
            //计时
            setUse2Pause(isPause);
            isPause = !isPause;
        } else if (!isSelectProgram) {
            //程序没选择
            ToastUtils.show(getResources().getString(R.string.program_no_select));
        } else {
            //程序已选择
            mLlStar.setClickable(false);
            mTvStartUse.setClickable(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLlStar.setClickable(true);
                            mTvStartUse.setClickable(true);
                        }
                    });
                }
            }, 300);

            // With this set, the DEVICE_SCAN handler lists devices in the popup instead of
            // connecting straight away when isUseXiaomei is on; onEnd clears it.
            MyApplication.setIsClickForUser(true);
            isTimeEnd = false;

            // An automatic connect shows no search dialog; the flag is then cleared so this start
            // counts as a manual one from here on.
            if (!isAutoConnect) {
                //手动连接
                showProgressDialog(getResources().getString(R.string.seach_bluetooth));
            }
            isAutoConnect = false;
            startScan();
        }
    }

    /**
     * The last program-selection event. dealEvent uses it in onResume, the voice path uses it at
     * once, and the BLE binding retries it if it came before the service.
     */
    private EventBusEvent selectEvent = null;
    private boolean isUseVoice = false;
    private boolean isTimeEnd = false;
    /**
     * Ordered init commands for the chosen program. sendNext walks them by lastIndex, and the echo
     * of the last one marks init as done in onDataRead.
     */
    private List<String> commands = new ArrayList<>();

    /**
     * Sticky and on the main thread, so a selection posted before this screen existed is still
     * delivered. Every event sets isSelectProgram, control codes as well. Program selections are
     * only stored here and are applied later by dealEvent, except code 65558, which also scans.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusEvent event) {
        isSelectProgram = true;
        //暂停
        if (event.getCode() == 65561) {
            if (!isPause) {
                setUse2Pause(false);
                isPause = true;
            }
        } else if (event.getCode() == 65568) {
            // The drop dialog is closed only while the activity is alive, because showing or
            // dismissing a dialog needs a window.
            if (getActivity() != null && !getActivity().isDestroyed()) {
                if (powerDialog.isShowing()) {
                    powerDialog.dismiss();
                }
            }
            if (isPause) {
                setUse2Pause(true);
                isPause = false;
            }
        } else if (event.getCode() == 65569) {
            stop();
        } else if (event.getData() instanceof DIYProgramBean) {
            // category 2 marks a DIY selection and category 1 a default or body-part one; both are
            // passed to saveLog.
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
            if (!MyApplication.isMassagaRun()) {
                // At registration in onCreate there are no views and no service yet: the service
                // connection takes the event up.
                if (myBleService == null) {
                    selectEvent = event;
                    return;
                }
                // The start controls are blocked for the whole voice-driven start; onConnect and
                // onDataRead turn them back on.
                mLlStar.setClickable(false);
                mIvStartUse.setClickable(false);
                category = 1;
                isScanTimeOut = false;
                isTimeEnd = false;
                selectEvent = event;
                // An open device list from an earlier scan is closed so the new search starts with
                // a clean popup.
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
        } else if (event.getCode() == 65540) {
            //设置的时间
            long time = (long) event.getData();
            countDownTextView.setValue(time);
        } else if (event.getCode() == 65541) {
            //时间结束
            dismissProgressDialog();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            handler.removeCallbacks(scanRunnable);
            scanCount = 0;
            mDeviceListPopupWindow.dismiss();
            isTimeEnd = true;
            stop();
        } else if (event.getCode() == 65542) {
            // 子程序
            send(address, (String) event.getData(), true);
        } else if (event.getCode() == 65559) {
            /**直接设置强度*/
            if (!isPause) {
                level = (int) event.getData();
                // A running ramp would keep overwriting the device level, so it is cancelled
                // before the new one is sent.
                if (powerTimer != null) {
                    powers.clear();
                    powerTimer.cancel();
                    powerTimer = null;
                }
                onLevelChange();
                MyLogUtil.e("收到强度：" + level);
            }
        } else if (event.getCode() == 1048945) {
            /**提升强度*/
            if (!isPause) {
                level = (int) event.getData();
                // With a ramp running, the step is taken from the reached level, e.g. nowLevel 5
                // gives 7, instead of from the event value.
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
            /**降低强度*/
            if (!isPause) {
                level = (int) event.getData();
                if (powerTimer != null) {
                    // The decrease is clamped at 0, e.g. nowLevel 1 gives 0.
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

    private boolean isDiy = false;
    private int diyId;

    /**
     * Clearing autoDisconn before the disconnect path runs makes onDisconnect treat this as a
     * manual end and skip the reconnect.
     */
    private void stop() {
        if (getActivity() != null && !getActivity().isDestroyed()) {
            if (powerDialog.isShowing()) {
                powerDialog.dismiss();
            }
        }

        autoDisconn = false;
        send(address, Command.STOP, false);
        onDisconnect();
    }

    /**
     * Total time is the sum of the step minutes times 60. For example, steps of 5 and 10 minutes
     * give 900 seconds. The infos are also saved as JSON with lastUse 10001 so a restore can
     * rebuild both the commands and the time.
     */
    private void selectDiyProgram(EventBusEvent event) {
        time = 0;
        isDiy = true;
        DIYProgramBean bean = (DIYProgramBean) event.getData();
        diyId = bean.getId();
        // Integer.parseInt throws NumberFormatException if the body-part string is not a whole
        // number.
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
     * Setting time to -1 makes onDataRead start the countdown without a fixed length; only the id
     * is saved, with lastUse 10002, since the commands can be reloaded from it.
     */
    private void selectDefaultProgram(EventBusEvent event) {
        time = -1;
        isDiy = false;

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
     * Replaces the contents of commands rather than the list itself, because other code keeps
     * using the same list object.
     */
    private void getCommByJson(String str) {
        List<String> comms = Command.getDiyCommByJson(str);
        commands.clear();
        commands.addAll(comms);
    }

    /**
     * Uses the same minutes-to-seconds sum as selectDiyProgram, but on the saved JSON; time is
     * reset to 0 first so an earlier value is not added to.
     */
    private void getTimeByJson(String str) {
        time = 0;
        Gson gson = new Gson();
        List<DIYProgramBean.Info> infos = gson.fromJson(str, new TypeToken<List<DIYProgramBean.Info>>() {
        }.getType());
        for (DIYProgramBean.Info info : infos) {
            time += info.getMin();
        }
        time *= 60;
    }

    private void getCommById(int id) {
        List<String> commNames = Command.getLocalComm(mContext, id);
        commands.clear();
        commands.addAll(commNames);
    }

    /**
     * Three outcomes: before init (and before a scan timeout) it starts an LE scan to reconnect;
     * an unexpected drop during use rescans the same way; otherwise it resets the screen to not
     * connected, unless the link dropped by itself while phone Bluetooth is still on.
     */
    @Override
    public void onError(String err) {
        MyLogUtil.e(TAG, "连接失败");
        if (!isInit && !isScanTimeOut) {
            // Together with the LE scan, the one-second ticks make this reconnect attempt end
            // through scanTimeOut after SCAN_TIME.
            handler.post(scanRunnable);
            mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
            isAutoConnect = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            if (isTimeEnd) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (isUse && autoDisconn && !isTimeEnd) {
                //使用中意外断开，重新扫描
                handler.post(scanRunnable);
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
                mTvDeviceConnect.setText(connectErrStr);
                isAutoConnect = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                dismissProgressDialog();
                // An unexpected drop with phone Bluetooth still on only disables the level
                // buttons, so the session can carry on after a reconnect.
                if (autoDisconn && !isPhoneBleClose) {
                    enableClick(false);
                } else {
                    if (mTvDeviceConnect != null) {
                        mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
                        // An empty error falls back to the generic not-connected text.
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
                    setUse2Pause(false);
                    countDownService.stop();
                    mTvDisconnect.setVisibility(View.GONE);
                    mIvStartUse.setVisibility(View.VISIBLE);
                    mLlLevel.setVisibility(View.GONE);
                    setClickEnable(false);
                }
            }
        }
    }

    /**
     * Devices shown in the popup; entries are unique by name, so two devices with the same name
     * appear only once.
     */
    private List<MassagerDeviceListPopupWindow.Device> devices = new ArrayList<>();
    private boolean isAutoConnect = false;
    /**
     * Used only to reconnect: it acts on names containing "IM07" and connects only if
     * auto-reconnect is on and the address is the one from the last CONNECT_SUCCESS. After time
     * has ended it stops the scan instead.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    String name = device.getName();

                    Log.e("onLeScan------", "  name " + name + "  getAddress  " + device.getAddress() + "    " + rssi + "    " + scanRecord);
                    if (name != null) {

                        if (name.contains("IM07")) {
                            if (isTimeEnd) {
                                MyLogUtil.e("时间到");
                                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            } else {
                                if (isAutoConnect) {
                                    MyLogUtil.e("自动连接设备" + "        " + isAutoConnect);
                                    if (device.getAddress().equals(address)) {
                                        MyLogUtil.e("开始自动连接设备");
                                        onConnectDevice(device.getAddress());
                                    }
                                }
                            }
                        }
                    }
                }
            };

    /**
     * isUse marks an active session, isInit means the device confirmed the init commands, and
     * isScanTimeOut records that the last scan gave up.
     */
    private boolean isUse = false, isInit = false, isScanTimeOut = false;
    /**
     * autoDisconn is set by onConnect and cleared by stop and by shutdown, so a drop while it is
     * true counts as unexpected; isEnd blocks resume and RESUME sends after the session has ended.
     */
    private boolean isPause = false, isEnd = false, isConnect = false, autoDisconn = false;
    private boolean isSelectProgram = false;

    /**
     * Handles the actions from initFilter that MyBleService broadcasts.
     */
    BroadcastReceiver mReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "BLE_WRITE":
                    String data = intent.getStringExtra("BLE_WRITE");
                    // Spaces are removed from both sides of the comparison, so the echo matches
                    // however the command string is spaced.
                    data = data.replace(" ", "");
                    MyLogUtil.e("-------------->>>>>  " + data);
                    //强度发送成功
                    if (lastLevelComm != null && data.equals(lastLevelComm.replace(" ", ""))) {
                        //允许再次点击
                        setClickEnable(true);
                    }
                    break;
                case "DEVICE_SCAN":
                    BluetoothDevice device = intent.getParcelableExtra("DEVICE_SCAN");
                    String name = device.getName();
                    // In that mode a found device is connected at once and no list is shown.
                    if (MyApplication.isUseXiaomei() && !MyApplication.isClickForUser()) {
                        //连接小美设备
                        onConnectDevice(device.getAddress());
                    } else {
                        //搜索按摩仪
                        boolean canAdd = true;
                        for (MassagerDeviceListPopupWindow.Device de : devices) {
                            if (name.equals(de.getName())) {
                                canAdd = false;
                                break;
                            }
                        }
                        if (canAdd) {
                            MassagerDeviceListPopupWindow.Device device1 = new MassagerDeviceListPopupWindow.Device();
                            device1.setAddress(device.getAddress());
                            device1.setName(name);
                            devices.add(device1);
                            mDeviceListPopupWindow.setDeviceList(devices);
                            if (getActivity() != null && !getActivity().isDestroyed()) {
                                if (!mDeviceListPopupWindow.isShowing()) {
                                    dismissProgressDialog();
                                    // The popup opens on the first new device and replaces the
                                    // search progress dialog.
                                    mDeviceListPopupWindow.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
                                }
                            }
                        }
                    }

                    break;
                case "CONNECT_FAIL":
                    MyLogUtil.e("-----连接失败--------");
                    dismissProgressDialog();
                    // onDisconnect decides from autoDisconn whether this failure ends the session
                    // or starts a reconnect.
                    onDisconnect();
                    break;
                case "GATT_SERVICE_DISCOVERED":
                    // address comes from the CONNECT_SUCCESS broadcast, which has to arrive before
                    // this one for onConnect to use the right device.
                    onConnect(address);
                    break;
                case "CONNECT_SUCCESS":
                    MyLogUtil.e("-----连接成功--------");
                    address = intent.getStringExtra("CONNECT_SUCCESS");
                    break;
                case "BLE_NOTIFY":
                    String notify = intent.getStringExtra("BLE_NOTIFY");
                    if (notify.contains(Command.POWER)) {
                        LogUtil.save("", "返回—电量", notify);
                        MyLogUtil.e("返回的电量---->>>     " + notify);
                        // The last two characters are read as a hex byte; for example, a notify
                        // ending in "4B" gives 75.
                        String str = notify.substring(notify.length() - 2, notify.length());
                        int power = Integer.valueOf(str, 16);
                        showPower(power);
                    } else {
                        MyLogUtil.e("返回的数据---->>>     " + notify);
                        onDataRead(notify);
                    }
                    break;
                case "BLE_TIME":
                    intent.getStringExtra("BLE_TIME");
                    break;
                case "SCAN_FAIL":
                    //扫描超时
                    dismissProgressDialog();
                    new AlertDialog.Builder(mContext)
                            .setTitle(getResources().getString(R.string.tips_scan_timeout))
                            .setMessage(getResources().getString(R.string.tips_scan_timeout_msg))
                            .setPositiveButton(getResources().getString(R.string.tips_sure), null).create().show();
                    break;
            }
        }
    };

    /**
     * Marks the massage as running and turns the controls back on. After time has ended it only
     * disconnects. A reconnect after init just restores the connected look, keeping the level and
     * skipping init. A fresh connection resets the level to 0, saves the address and moves on to
     * checkPower.
     */
    @Override
    public void onConnect(String address) {
        MyApplication.setIsMassagaRun(true);
        setClickEnable(true);
        mLlStar.setClickable(true);
        mIvStartUse.setClickable(true);
        // Resetting lastPower here makes showPower take the first battery reading of this
        // connection as the new minimum.
        lastPower = 0;
        dismissProgressDialog();
        if (isTimeEnd) {
            //时间结束
            autoDisconn = false;
            myBleService.disconnect(address);
        } else {
            if (!autoDisconn) {
                autoDisconn = true;
            }
            if (isAutoConnect && isInit) {
                //1.自动连接
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.white));
                mTvDeviceConnect.setText(connectStr);
                mTvBattery.setText(getResources().getString(R.string.battery_power));
                enableClick(true);
                mTvDisconnect.setVisibility(View.VISIBLE);
                isAutoConnect = false;
            } else {
                //2.点击连接
                if (!isAutoConnect) {
                    mTvLevel.setText("0");
                    mDialProgress.setValue(0);
                }
                level = 0;
                PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                //保存地址
                PreferencesUtils.putString("MASSAGER_LAST_DEVICE", address);
                mIvStartUse.setVisibility(View.GONE);
                mLlLevel.setVisibility(View.VISIBLE);
                mTvDisconnect.setVisibility(View.VISIBLE);
                MyLogUtil.e(TAG, "连接成功");
                mTvDeviceConnect.setTextColor(getActivity().getResources().getColor(R.color.white));
                mTvDeviceConnect.setText(connectStr);
                dismissProgressDialog();
                showProgressDialog(getResources().getString(R.string.massge_device_init));
                if (lastPower != 0 && lastPower < 15) {
                    dismissProgressDialog();
                    showTipDialog(getResources().getString(R.string.massge_power_little));
                    stop();
                } else {
                    checkPower();
                }
            }
        }
    }

    /**
     * lastIndex points at the next init command that sendNext expects to be echoed.
     */
    private int lastIndex = 0;
    private int powerIndex = 0;
    private int lastPower = 0;
    private boolean isLowPower = false;
    private boolean isCheckPower = false;

    /**
     * Sends CHECK_POWER and resets lastIndex so the command walk in sendNext starts from the first
     * entry.
     */
    private void initDevice(String address) {
        lastIndex = 0;
        send(address, Command.CHECK_POWER, false);
        LogUtil.save("", "发送电极检测指令", Command.CHECK_POWER);
    }

    /**
     * Matches the notify, with spaces removed, against the last init command and the fixed device
     * replies; any notify that matches none of them is ignored.
     */
    @Override
    public void onDataRead(String notify) {
        notify = notify.replace(" ", "");
        notify = notify.trim();
        mLlStar.setClickable(true);
        mIvStartUse.setClickable(true);
        if (commands.size() > 0 && notify.equals(commands.get(commands.size() - 1).replace(" ", ""))) {
            // Other listeners learn through this local broadcast that the device finished init.
            Intent massageIntent = new Intent();
            massageIntent.setAction(".LeProxy.ACTION_DEVICE_INITED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(massageIntent);

            setClickEnable(true);
            handler.removeCallbacks(initRunnable);
            LogUtil.save("", "返回—初始化指令", notify);
            MyLogUtil.e("初始化完成");
            isInit = true;
            ToastUtils.show(getResources().getString(R.string.massge_device_init_success));
            dismissProgressDialog();
            mLlLevel.setVisibility(View.VISIBLE);
            mIvStartUse.setVisibility(View.GONE);
            // A DIY program counts down its summed seconds; a default program (time -1) starts
            // open-ended.
            if (time != -1) {
                countDownService.start(time);
            } else {
                countDownService.start();
            }
        } else if (notify.equals(Command.DROP)) {
            LogUtil.save("", "返回—电极脱落", notify);
            MyLogUtil.e("电极脱落");
            // A drop report only matters during a running massage; it shows the dialog and pauses
            // if not already paused.
            if (MyApplication.isMassagaRun()) {
                dismissProgressDialog();
                isDrop = true;
                if (getActivity() != null && !getActivity().isDestroyed()) {
                    if (!powerDialog.isShowing()) {
                        powerDialog.show();
                    }
                }
                if (!isPause) {
                    MyLogUtil.e("电极脱落11111");
                    setUse2Pause(false);
                    isPause = true;
                }
            }
        } else if (notify.equals(Command.AFFIX)) {
            LogUtil.save("", "返回—电极贴上", notify);
            MyLogUtil.e("电极贴上");
            isDrop = false;
            // Before init, the first attach sends the whole command list once (isSendData) and
            // arms the 20 s timeout. After init, an attach resumes the device unless the session
            // ended or is being restored.
            if (!isInit) {
                if (!isSendData) {
                    MyLogUtil.e("电极贴上1111");
                    showProgressDialog(getResources().getString(R.string.massge_device_init));
                    boolean b = myBleService.sendComm(commands);
                    handler.postDelayed(initRunnable, 20 * 1000);
                    LogUtil.save("", "发送初始化指令", commands.get(0) + "      " + b);
                    isSendData = true;
                }
            } else {
                if (countDownService != null && !isEnd && !isFirst) {
                    MyLogUtil.e("电极贴上22222");
                    send(address, Command.RESUME, false);
                    LogUtil.save("", "发送继续指令", Command.RESUME);
                    countDownService.resume();
                }
            }
        } else if (notify.equals(Command.LOW_POWER)) {
            // isLowPower stays set until onEnd clears it, so showPower keeps the empty battery
            // icon in the meantime.
            isLowPower = true;
            mIvBattery.setImageResource(R.mipmap.icon_battery_0);
        } else if (notify.equals(Command.ERROR)) {
            /**初始化失败*/
            handler.removeCallbacks(initRunnable);
            LogUtil.save("", "返回—初始化失败", notify);
            MyLogUtil.e("初始化失败");
            dismissProgressDialog();
            lastIndex = 0;
            showProgressDialog(getResources().getString(R.string.massge_device_init));
            ToastUtils.show(getResources().getString(R.string.massge_device_init_fail));
            myBleService.sendComm(commands);
        } else if (notify.equals(Command.SHUTDOWN)) {
            /**仪器关机*/
            LogUtil.save("", "返回—关机", notify);
            dismissProgressDialog();
            if (getActivity() != null && !getActivity().isDestroyed()) {
                showTipDialog(getResources().getString(R.string.massge_shutdown));
            }

            // Clearing autoDisconn first makes the disconnect count as manual, so no reconnect
            // scan starts after the device powers off.
            autoDisconn = false;
            if (myBleService.isConnect()) {
                myBleService.disconnect(address);
            }
            mTvDeviceConnect.setText(connectErrStr);
            mIvBattery.setVisibility(View.GONE);
            mTvBattery.setText(getResources().getString(R.string.nopower));
            onEnd();
        }
    }

    @Override
    public void onDisconnect() {
        // A manual disconnect of a connected session stops the countdown and ends it. An
        // unexpected one after init, before time ends, rescans for the same address and disables
        // the controls until onConnect.
        if (!autoDisconn && isConnect) {
            //手动断开
            MyLogUtil.e("手动断开");
            countDownService.stop();
            isUse = false;
            onEnd();
        } else if (autoDisconn) {
            //意外掉线
            MyLogUtil.e("自动断开");
            //需要重连
            if (isInit && !isTimeEnd) {
                mTvDeviceConnect.setTextColor(getResources().getColor(R.color.red));
                mTvDeviceConnect.setText(connectErrStr);
                isAutoConnect = true;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                setClickEnable(false);
                mLlStar.setClickable(false);
                mIvStartUse.setClickable(false);
            }
        }
    }

    /**
     * isPhoneBleClose makes a later onError take the full reset branch instead of waiting for a
     * reconnect.
     */
    @Override
    public void initState() {
        isPhoneBleClose = true;
        mLlStar.setClickable(true);
        mIvStartUse.setClickable(true);
        onEnd();
    }

    /**
     * Drops the current link and starts a scan flagged as automatic, so onConnect restores the
     * session instead of starting over.
     */
    @Override
    public void autoConnect() {
        lastDevice = PreferencesUtils.getString("MASSAGER_LAST_DEVICE");
        myBleService.disconnect(address);
        isAutoConnect = true;
        startScan();
    }

    /**
     * Each echo that matches the command at lastIndex sends the next one. With commands A, B, C:
     * echo A at index 0 sends B and moves to 1, and echo C at index 2 sends nothing, since
     * onDataRead handles the last echo.
     */
    @Override
    public void sendNext(String notify) {
        if (commands.size() > 0 && notify.equals(commands.get(lastIndex).replace(" ", ""))) {
            if (lastIndex < commands.size() - 1) {
                boolean b = send(address, commands.get(++lastIndex), false);
                LogUtil.save("", "发送初始化指令", commands.get(lastIndex) + "       " + b);
            }
        }
    }

    /**
     * The battery shown never rises during a connection: a higher reading shows the stored
     * minimum. For example, with lastPower 50 a reading of 55 shows 50. Icons: 80 and up full,
     * 60–79 two bars, 31–59 one bar, 30 or less empty, which also latches isLowPower.
     */
    @Override
    public void showPower(int power) {
        if (getActivity() != null) {
            mTvBattery.setText(getResources().getString(R.string.battery_power));
            mIvBattery.setVisibility(View.VISIBLE);
        }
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

        // A battery report during use before init is what moves the connection on to checkPower.
        if (!isInit && isUse) {
            checkPower();
        }
    }

    /**
     * Runs its body at most once per session (isCheckPower). A known battery of 15 or less ends
     * the session; otherwise it marks the session as connected and in use and sends CHECK_POWER.
     */
    private void checkPower() {
        if (!isCheckPower) {
            if (lastPower != 0 && lastPower <= 15) {
                dismissProgressDialog();
                showTipDialog(getResources().getString(R.string.massge_power_little));
                stop();
            } else {
                isEnd = false;
                isPhoneBleClose = false;
                isConnect = true;
                isUse = true;
                setUse2Pause(true);
                initDevice(address);
                isCheckPower = true;
            }
        }
    }

    /**
     * Not null only while a resume ramp is running; the level handlers and pause check it to
     * cancel the ramp.
     */
    private CountDownTimer powerTimer;
    private AlertDialog powerDialog;

    /**
     * If a countdown is running, this only stops it after sending STOP; the full reset of flags
     * and views happens only when no countdown is running.
     */
    private void onEnd() {
        MyLogUtil.e("结束");
        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", 0);
        MyApplication.setIsMassagaRun(false);
        MyApplication.setIsClickForUser(false);
        mLlStar.setClickable(true);
        mIvStartUse.setClickable(true);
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
            // The battery and connection text are cleared only when the BLE link is really down.
            if (!myBleService.isConnect()) {
                mIvBattery.setVisibility(View.GONE);
            }
            if (powerTimer != null) {
                powerTimer.cancel();
                powerTimer = null;
            }
            if (mTvDeviceConnect != null) {
                if (!myBleService.isConnect()) {
                    mTvDeviceConnect.setText(connectErrStr);
                }
                mTvLevel.setText("0");
                mDialProgress.setValue(0);
                countDownTextView.setText("--:--");
            }

            if (!myBleService.isConnect()) {
                mTvBattery.setText(MyApplication.getmContext().getResources().getString(R.string.nopower));
            }
            mTvDisconnect.setVisibility(View.GONE);
            isInit = false;
            isConnect = false;
            setUse2Pause(false);
            mIvStartUse.setVisibility(View.VISIBLE);
            mLlLevel.setVisibility(View.GONE);
            setClickEnable(false);
            // Clearing isSendData lets the next session send its init commands again on the first
            // attach.
            isSendData = false;
            mIvBattery.setImageResource(R.mipmap.icon_battery_3);
        }
    }

    /**
     * true shows the pause label and, once initialised, resumes the device and countdown; false
     * pauses both. isEnd and isFirst block the device commands in each case.
     */
    private void setUse2Pause(boolean pause) {
        if (isUse) {
            if (pause) {
                //计时/恢复
                mTvStartUse.setText(tipsPause);
                mIvPlay.setImageResource(R.mipmap.ic_pause);
                // Before init, a resume after an electrode drop sends CHECK_POWER again to retry
                // the check.
                if (!isInit && isDrop) {
                    //如果未初始化，那么点击发送电极检测指令
                    send(address, Command.CHECK_POWER, false);
                }
                // resume() ramps the device back up to the saved level instead of sending it in
                // one jump.
                if (isInit && countDownService != null && !isEnd && !isFirst) {
                    resume();
                    countDownService.resume();
                    mLlLevel.setVisibility(View.VISIBLE);
                    mIvStartUse.setVisibility(View.GONE);
                }
            } else {
                //暂停
                mTvStartUse.setText(continueStr);
                mIvPlay.setImageResource(R.mipmap.icon_start_use);
                if (countDownService != null && !isEnd && !isFirst) {
                    // Runs off the main thread because of the one-second sleep. Power goes to 0
                    // first and PAUSE follows a second later. Start/pause stays unclickable until
                    // both have been sent. handler reaches the main thread after the screen is
                    // gone.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mLlStar.setClickable(false);
                                    mIvStartUse.setClickable(false);
                                }
                            });
                            boolean b = send(address, Command.getWavePowerCommand(0), false);
                            LogUtil.save("", "发送暂停指令 --- 强度0", Command.getWavePowerCommand(0) + "       " + b);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            b = send(address, Command.PAUSE, false);
                            LogUtil.save("", "发送暂停指令 --- 暂停", Command.PAUSE + "       " + b);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mIvStartUse.setClickable(true);
                                    mLlStar.setClickable(true);
                                }
                            });
                        }
                    }).start();
                    // Pausing during a ramp keeps the level it reached, so the next resume ramps
                    // only up to that level.
                    if (powerTimer != null) {
                        powerTimer.cancel();
                        powerTimer = null;
                        level = nowLevel;
                        PreferencesUtils.putInt("MASSAGER_LAST_LEVEL", level);
                    }
                    //按摩仪暂停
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

    /**
     * The level the current ramp has actually sent; the plus, minus and up/down handlers start
     * from it while a ramp runs.
     */
    private int nowLevel;
    private List<String> powers = new ArrayList<>();

    /**
     * At level 0 it only sends RESUME. Otherwise it queues power 0, RESUME, then power 1 up to the
     * level, and sends one entry per second. For example, at level 3 five entries run over 5030
     * ms, and the display reads 0, 0, 1, 2, 3.
     */
    private void resume() {
        powers.clear();
        if (level == 0) {
            send(address, Command.RESUME, false);
            setClickEnable(true);
        } else {
            powers.add(Command.getWavePowerCommand(0));
            powers.add(Command.RESUME);
            // The ramp goes up one step at a time, so the device never jumps straight to the saved
            // intensity.
            for (int i = 1; i <= level; i++) {
                powers.add(Command.getWavePowerCommand(i));
            }
            powerTimer = new CountDownTimer(powers.size() * 1000 + 30, 1000) {
                int i = 0;

                @Override
                public void onTick(long l) {
                    MyLogUtil.e("强度    " + i + "      " + level + "       " + l);
                    if (i < powers.size()) {
                        boolean b = send(address, powers.get(i), false);
                        LogUtil.save("", "继续指令---" + i, powers.get(i) + "       " + b);
                        LogUtil.savePower("强度", "强度", powers.get(i) + "       发送状态：" + b);
                        // The display lags the index by one because index 1 is RESUME, so index i
                        // at 2 or more sends power i-1.
                        if (i <= 0) {
                            mTvLevelName.setText(getLevelName(i));
                            mDialProgress.setValue(i);
                            mTvLevel.setText(i + "");
                            nowLevel = i;
                        } else {
                            if (i == 1) {
                                // The level buttons unlock as soon as RESUME has been sent.
                                setClickEnable(true);
                            }
                            mTvLevelName.setText(getLevelName(i - 1));
                            mDialProgress.setValue(i - 1);
                            mTvLevel.setText((i - 1) + "");
                            nowLevel = i - 1;
                        }
                        i++;
                    }
                }

                // onFinish sends the target level once more and shows it, so the device and
                // display end at level however many ticks ran.
                @Override
                public void onFinish() {
                    MyLogUtil.e("powerTimer结束");
                    if (powers.size() == 2) {
                        send(address, Command.RESUME, false);
                        setClickEnable(true);
                    } else {
                        send(address, Command.getWavePowerCommand(level), false);
                        mTvLevelName.setText(getLevelName(level));
                        mDialProgress.setValue(level);
                        mTvLevel.setText(level + "");
                    }
                    powers.clear();
                    powerTimer = null;
                }
            };
            powerTimer.start();
        }
    }

    /**
     * Only the command reaches the service; the address and check arguments are not used.
     */
    private boolean send(String address, String cate, boolean needCheck) {
        return myBleService.send(cate);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Stops the scan, the ramp and the listeners, then unbinds both services that onCreate bound.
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
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceive);
        EventBusUtil.unRegister(this);
        MyApplication.getmContext().unbindService(bleConn);
        MyApplication.getmContext().unbindService(connection);
    }

    /**
     * Set when phone Bluetooth goes off through initState, and cleared again by checkPower at the
     * next session.
     */
    private boolean isPhoneBleClose = false;

    private int count = 0;

    /**
     * These names must match the action strings that mReceive switches on.
     */
    private IntentFilter initFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_SCAN");
        filter.addAction("CONNECT_SUCCESS");
        filter.addAction("GATT_SERVICE_DISCOVERED");
        filter.addAction("BLE_WRITE");
        filter.addAction("SCAN_FAIL");
        filter.addAction("BLE_NOTIFY");
        filter.addAction("BLE_TIME");
        filter.addAction("CONNECT_FAIL");
        return filter;
    }

    /**
     * Limits the full init send to one per session; onEnd clears it.
     */
    private boolean isSendData = false;
    private MyBleService myBleService;
    /**
     * Starts true so nothing is sent while the first view is set up; onViewCreated clears it at
     * the end.
     */
    private boolean isFirst = true;
    /**
     * Set by the drop report and cleared by the attach report; a resume before init checks it to
     * resend CHECK_POWER.
     */
    private boolean isDrop = false;
}
