/*
 * Links a massager screen to the backend and to the device. Use reports go to HttpService with one
 * shared callback that only logs failures. Device events are handed straight to the view the
 * presenter was built with, and battery notifies are turned into a number first. It keeps no state
 * beyond that view.
 */
package com.fenretro.xzjs.ui.massager;

import com.fenretro.xzjs.ui.massager.command.Command;
import com.fenretro.xzjs.util.MyLogUtil;

import etaxi.com.taxilibrary.bean.ResponseCommonParamsBean;
import etaxi.com.taxilibrary.network.biz.NetworkCallback;
import etaxi.com.taxilibrary.network.http.HttpService;

public class MassagerPresenter implements MassagerContract.Presenter {

    private final MassagerContract.View view;

    public MassagerPresenter(MassagerContract.View view) {
        this.view = view;
    }

    @Override
    public void saveLog(int category, int nameFlag, int refId) {
        HttpService.getInstance().massagerSaveLog(category, nameFlag, refId, logCallback);
    }

    @Override
    public void diyAdd(int id) {
        HttpService.getInstance().massagerDiyAdd(id, logCallback);
    }

    @Override
    public void onDeviceReady(String address) {
        view.onConnect(address);
    }

    @Override
    public void onDeviceDisconnected() {
        view.onDisconnect();
    }

    @Override
    public void onDeviceError(String err) {
        view.onError(err);
    }

    /**
     * A battery notify shows its last byte as the percentage; anything else is an answer to the
     * program's setup, which may call for the next command.
     */
    @Override
    public void onDeviceData(String data) {
        // For example "B50250" matches POWER, and its last two hex digits "50" parse to 80, the
        // percentage shown.
        if (data.startsWith(Command.POWER)) {
            view.showPower(Integer.parseInt(data.substring(data.length() - 2), 16));
        } else {
            // The view gets the answer before sendNext is handed the same text.
            view.onDataRead(data);
            view.sendNext(data);
        }
    }

    @Override
    public void onBluetoothOff() {
        view.initState();
    }

    /**
     * Declared after the methods but set when the presenter is built, so it is ready before any
     * call uses it. A successful response is ignored.
     */
    private final NetworkCallback logCallback = new NetworkCallback() {
        @Override
        public void onResponse(Object object, ResponseCommonParamsBean commonParams) {
        }

        @Override
        public void onErrorResponse(ResponseCommonParamsBean commonParams) {
            MyLogUtil.e("use not saved: " + commonParams.getMessage());
        }

        @Override
        public void onErrorNetwork(String error) {
            MyLogUtil.e("use not saved: " + error);
        }
    };
}
