package com.fenretro.xzjs.ui.massager;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.fenretro.xzjs.util.eventbus.EventBusEvent;
import com.fenretro.xzjs.util.eventbus.EventBusUtil;

import etaxi.com.taxilibrary.utils.basic.PreferencesUtils;

/**
 * Keeps a massage session's time while the screens come and go. Every second it posts event 65540
 * with the time to show, in seconds: what is left of a session of fixed length, or the time run
 * so far of an open-ended one. A fixed session's end posts 65541. A pause keeps the time shown
 * under MASSAGER_PAUSE_TIME. It is a started service while a session's time runs, so a screen's
 * unbind does not end it.
 */
public class CountDownService extends Service {

    private final Handler handler = new Handler();
    private boolean isStart = false, isPause = false;
    private long seconds;
    /** When the next second is up, on the uptime clock: the ticks keep to it, however late one runs. */
    private long nextTick;
    private boolean countDown;

    public class CountDownBinder extends Binder {
        public CountDownService getService() {
            return CountDownService.this;
        }
    }

    private final IBinder binder = new CountDownBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds += countDown ? -1 : 1;
            EventBusUtil.sendEvent(new EventBusEvent(65540, seconds));
            if (countDown && seconds <= 0) {
                stop();
                EventBusUtil.sendEvent(new EventBusEvent(65541, null));
            } else {
                nextTick += 1000;
                handler.postAtTime(this, nextTick);
            }
        }
    };

    public boolean isStart() {
        return isStart;
    }

    public boolean isPause() {
        return isPause;
    }

    /**
     * Starts an open-ended session.
     */
    public void start() {
        start(0, false);
    }

    /**
     * Starts a session of that many seconds.
     */
    public void start(int seconds) {
        start(seconds, true);
    }

    private void start(long from, boolean countDown) {
        handler.removeCallbacks(tick);
        this.seconds = from;
        this.countDown = countDown;
        isStart = true;
        isPause = false;
        startService(new Intent(this, CountDownService.class));
        EventBusUtil.sendEvent(new EventBusEvent(65540, seconds));
        tickInASecond();
    }

    private void tickInASecond() {
        nextTick = SystemClock.uptimeMillis() + 1000;
        handler.postAtTime(tick, nextTick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        isStart = false;
        isPause = false;
        stopSelf();
    }

    public void pause() {
        if (isStart && !isPause) {
            handler.removeCallbacks(tick);
            isPause = true;
            PreferencesUtils.putLong("MASSAGER_PAUSE_TIME", seconds);
        }
    }

    public void resume() {
        if (isStart && isPause) {
            isPause = false;
            tickInASecond();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
    }
}
