/*
 * Schedules one-shot wakeup alarms whose broadcasts come back to this receiver, which then passes
 * the alarm's extras to AdHocAlarmService while keeping the device awake. An alarm is identified
 * by its request code and action, so cancelAlarm must get the same pair that scheduleAlarm used.
 */
package com.allara.teamwork.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AdHocAlarmReceiver extends WakefulBroadcastReceiver {

    public static void scheduleAlarm(Context context, int requestCode, String intentAction, Bundle bundle, long timestampInMilis) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AdHocAlarmReceiver.class);
        alarmIntent.setAction(intentAction);
        alarmIntent.putExtras(bundle);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code and
        // action, so rescheduling replaces the old extras instead of reusing them.
        PendingIntent pintent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Set the alarm to start at approximately a specific time.
        manager.set(AlarmManager.RTC_WAKEUP, timestampInMilis, pintent);
    }

    public static void cancelAlarm(Context context, int requestCode, String intentAction) {
        Intent alarmIntent = new Intent(context, AdHocAlarmReceiver.class);
        alarmIntent.setAction(intentAction);
        // Extras play no part in PendingIntent matching, so this bare intent still finds the alarm
        // that scheduleAlarm set.
        PendingIntent pintent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pintent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Extract data included in the Intent
        Bundle bundle = intent.getExtras();

        // Start the service, keeping the device awake while it is launching.
        Intent i = new Intent(context, AdHocAlarmService.class);
        i.putExtras(bundle);
        // A wake lock is acquired before the service starts, so the device does not sleep between
        // this broadcast and the service's launch.
        startWakefulService(context, i);
    }
}
