/*
 * Runs the wipe on a background thread behind a progress indicator. When it is done, the handler
 * shows a non-cancelable dialog whose OK opens the login screen. The static wipe method does the
 * erasing and can be called from elsewhere in this package without the screen. The
 * redirectByAppState override keeps the need-wipe flag set instead of redirecting away.
 */
package com.allara.teamwork.ui.setting.device;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;

import java.io.File;

import unnamed.FileUtils;
import unnamed.Logger;
import unnamed.SessionPreferences;
import unnamed.StoragePaths;

/**
 * The remote wipe (login error 232, connection error 5): erases the app's data on this device
 * (databases, files, stored sessions and accounts), then sends the user to the login screen. The
 * wipe stays pending (DeviceNeedWipe) until it is done, so an interrupted wipe starts again.
 */
public class DeviceWipeActivity extends BaseActivity {

    private static final String TAG = "DeviceWipeActivity";

    @Override
    protected void redirectByAppState() {
        // This screen is where every other screen sends the DeviceNeedWipe state.
        SessionPreferences.setNeedWipeDevice(getApplicationContext(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showProgress();
        // The file and database deletes run off the main thread; only the dialog is posted back
        // through handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                wipe(getApplicationContext());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // If the activity is finishing by the time the wipe ends, no dialog is
                        // shown.
                        if (isFinishing()) {
                            return;
                        }
                        // The dialog cannot be cancelled, so OK is the only way on, and it always
                        // leads to login.
                        new AlertDialog.Builder(DeviceWipeActivity.this)
                                .setMessage(R.string.device_wiped)
                                .setCancelable(false)
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startLoginActivity(true, true, null);
                                    }
                                })
                                .show();
                    }
                });
            }
        }).start();
    }

    /**
     * Erases the databases, the app's files and the stored sessions; the wipe flag goes last. The
     * saved app version stays, so the login screen does not take the device for an upgrade.
     */
    static void wipe(Context context) {
        // Read first because clearAll below erases it; it is written back afterwards.
        int versionCode = SessionPreferences.getAppVersionCode(context);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // All of this app's notifications are removed before the data goes.
        notifications.cancelAll();
        // Every database that the context lists is deleted by name.
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        // The app root directory, the internal files directory and the cache directory are each
        // removed together with their contents.
        FileUtils.deleteRecursively(new File(StoragePaths.getAppRootDir(context)));
        FileUtils.deleteRecursively(context.getFilesDir());
        FileUtils.deleteRecursively(context.getCacheDir());
        // Clearing the preferences drops everything stored there; only the version code read above
        // is put back.
        SessionPreferences.clearAll(context);
        SessionPreferences.setAppVersionCode(context, versionCode);
        Logger.info(TAG, "Device wiped.");
    }
}
