package com.fenretro.xzjs.ui.massager;

import etaxi.com.taxilibrary.BasePresenter;
import etaxi.com.taxilibrary.BaseView;

/**
 * Between a massager screen and its presenter. The presenter reports each use to the backend and
 * hands the massager's link events (from LeProxy, through BleConnectReceiver) to the view.
 */
public interface MassagerContract {

    interface View extends BaseView<Presenter> {

        void onError(String err);

        void onConnect(String address);

        void onDataRead(String data);

        void onDisconnect();

        void initState();

        void autoConnect();

        void sendNext(String data);

        void showPower(int power);
    }

    interface Presenter extends BasePresenter {

        void saveLog(int category, int nameFlag, int refId);

        void diyAdd(int id);

        /** The massager is connected and its notifications are on. */
        void onDeviceReady(String address);

        void onDeviceDisconnected();

        void onDeviceError(String err);

        /** A notify of the massager, hex without spaces. */
        void onDeviceData(String data);

        void onBluetoothOff();
    }
}
