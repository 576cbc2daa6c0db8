package com.fenretro.xzjs;

import android.app.Application;
import android.content.Context;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;
import etaxi.com.taxilibrary.utils.basic.ToastUtils;

public class MyApplication extends Application {

    private static Context mContext;
    private static boolean isClickForUser = false;
    private static boolean isMassagaRun = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        PreferencesUtils.init(this);
        ToastUtils.init(this);
    }

    public static Context getmContext() {
        return mContext;
    }

    /**
     * Whether the user started the massager by hand, rather than by voice.
     */
    public static boolean isClickForUser() {
        return isClickForUser;
    }

    public static void setIsClickForUser(boolean isClickForUser) {
        MyApplication.isClickForUser = isClickForUser;
    }

    /**
     * Whether a massage session is running, in either massager screen.
     */
    public static boolean isMassagaRun() {
        return isMassagaRun;
    }

    public static void setIsMassagaRun(boolean isMassagaRun) {
        MyApplication.isMassagaRun = isMassagaRun;
    }

    /**
     * This build is the app's own, not the Xiaomei one, which connects the first massager found.
     */
    public static boolean isUseXiaomei() {
        return false;
    }
}
