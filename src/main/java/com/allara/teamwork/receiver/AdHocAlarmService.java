/*
 * Runs the job named by an alarm that AdHocAlarmReceiver delivered. The only job handled is the
 * SSO credential check; any other or missing action just releases the wake lock.
 */
package com.allara.teamwork.receiver;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.sso.SsoHandler;

import unnamed.Logger;

public class AdHocAlarmService extends IntentService {

    public static final String SERVICE_ACTION_KEY = "SERVICE_ACTION";

    public AdHocAlarmService() {
        super("AdHocReceiverService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info("AdHocReceiverService", "Alarm Received.");

        String action = intent.getStringExtra(SERVICE_ACTION_KEY);
        // This matches the SERVICE_ACTION extra that SsoHandler.scheduleNextCredentialCheck puts
        // into the bundle, not the intent's own action.
        if (!TextUtils.isEmpty(action) && action.equals(SsoHandler.AUTHENTICATE_ACTION)) {
            SsoHandler.authenticateUserCredential((TeamworkApplication) getApplication());
        }

        // Releases the wake lock that AdHocAlarmReceiver took for this intent.
        AdHocAlarmReceiver.completeWakefulIntent(intent);
    }
}
