package com.allara.teamwork.base.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The connection's alarms (the reconnect alarm of unnamed.TcpConnection): calls back a callback
 * after a delay, once or repeatedly, on the main thread. One alarm per callback and id; a new
 * schedule replaces the old one.
 */
public class AlarmTimerService {

    /**
     * Told when its alarm goes off, with the id it was scheduled under.
     */
    public interface AlarmCallback {
        void onAlarm(int identifier);
    }

    private static AlarmTimerService instance;

    private final Handler handler;
    private final Map<String, Runnable> alarms = new HashMap<>();

    private AlarmTimerService(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized AlarmTimerService getInstance(Context context) {
        if (instance == null) {
            instance = new AlarmTimerService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Calls callback.onAlarm(identifier) after delayMillis, and every delayMillis after that when
     * repeating.
     */
    public synchronized void schedule(final AlarmCallback callback, final int identifier, final long delayMillis,
                                      final boolean repeating) {
        cancel(callback, identifier);
        final String key = key(callback, identifier);
        Runnable alarm = new Runnable() {
            @Override
            public void run() {
                synchronized (AlarmTimerService.this) {
                    if (alarms.get(key) != this) {
                        return;
                    }
                    if (repeating) {
                        handler.postDelayed(this, delayMillis);
                    } else {
                        alarms.remove(key);
                    }
                }
                callback.onAlarm(identifier);
            }
        };
        alarms.put(key, alarm);
        handler.postDelayed(alarm, delayMillis);
    }

    public synchronized void cancel(AlarmCallback callback, int identifier) {
        Runnable alarm = alarms.remove(key(callback, identifier));
        if (alarm != null) {
            handler.removeCallbacks(alarm);
        }
    }

    private static String key(AlarmCallback callback, int identifier) {
        return System.identityHashCode(callback) + "/" + identifier;
    }
}
