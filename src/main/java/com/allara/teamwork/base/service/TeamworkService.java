package com.allara.teamwork.base.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import unnamed.AccountInfo;
import unnamed.Connection;
import unnamed.ConnectionOptions;
import unnamed.DeviceIdProvider;
import unnamed.Logger;
import unnamed.TcpConnection;

/**
 * Keeps the account's connection to the packet server. The application binds it (LocalBinder),
 * opens the connection with connect(AccountInfo, ConnectionOptions) and attaches its listeners;
 * pause() stops the connection (before a login, on an invalid session), resume() starts it
 * again, stop() also ends the service.
 */
public class TeamworkService extends Service {

    private static final String TAG = "TeamworkService";

    public class LocalBinder extends Binder {
        public TeamworkService getService() {
            return TeamworkService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Connection connection;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        closeConnection();
        super.onDestroy();
    }

    /**
     * The connection made by the last connect(), or null.
     */
    public synchronized Connection getConnection() {
        return connection;
    }

    /**
     * Replaces any earlier connection (closed first) with a new, not yet started one for this
     * account; the caller adds its listeners and calls connect() on it.
     */
    public synchronized Connection connect(AccountInfo accountInfo, ConnectionOptions options) {
        closeConnection();
        connection = new TcpConnection(getApplicationContext(), accountInfo.getAccessToken(), accountInfo.getAppKey(),
                DeviceIdProvider.getDeviceUuid(getApplicationContext()), options);
        Logger.info(TAG, "Connection created for " + accountInfo.getTbId());
        return connection;
    }

    /**
     * Stops the connection; its listeners stay for resume().
     */
    public synchronized void pause() {
        if (connection != null && connection.isReady()) {
            connection.handleError(null);
        }
    }

    public synchronized void resume() {
        if (connection != null && !connection.isReady()) {
            connection.connect();
        }
    }

    public synchronized void stop() {
        closeConnection();
        stopSelf();
    }

    private void closeConnection() {
        if (connection != null) {
            if (connection.isReady()) {
                connection.handleError(null);
            }
            connection = null;
        }
    }
}
