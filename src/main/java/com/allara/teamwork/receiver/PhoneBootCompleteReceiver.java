/*
 * On a boot broadcast, starts TeamworkService with a plain startService call and then calls
 * completeWakefulIntent on the incoming intent.
 */
package com.allara.teamwork.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.allara.teamwork.base.service.TeamworkService;

import unnamed.Logger;

public class PhoneBootCompleteReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("PhoneBootCompleteReceiver", "onPhoneBoot");

        Intent serviceIntent = new Intent(context, TeamworkService.class);
        // The service intent carries none of the broadcast's extras.
        context.startService(serviceIntent);

        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
