/*
 * Keeps a background sync going on a repeating alarm. setAlarm schedules an inexact wakeup alarm
 * that broadcasts back to this receiver, and onReceive starts BackgroundSyncService through
 * startWakefulService. setAlarm and cancelAlarm build equal PendingIntents, with the same request
 * code and target, so a cancel matches the alarm that was set. The two methods also enable and
 * disable RebootReceiver, so boot handling follows whether syncing is on. The period comes from
 * the "sync_interval" preference.
 */
package com.selsatia.giza.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class BackgroundSyncReceiver extends WakefulBroadcastReceiver {

    /**
     * Part of PendingIntent equality; it must stay identical in setAlarm and cancelAlarm or the
     * cancel will not match.
     */
    private static final int REQUEST_CODE = 10010;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent(context, BackgroundSyncService.class);
        // The wake lock is held until the service releases it through completeWakefulIntent with
        // this intent.
        startWakefulService(context, startServiceIntent);
        Log.i("Receiver", "onReceive");
    }

    public void setAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundSyncReceiver.class);
        // With flags 0, a matching existing PendingIntent is returned as it is.
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
        long interval = getSyncInterval(context);
        // The first trigger is one interval from now on the elapsed-realtime clock, which keeps
        // counting during sleep and ignores wall-clock changes. Inexact repeating lets the system
        // batch wakeups, so firing times can drift. Setting the alarm again with an equal
        // PendingIntent replaces the earlier alarm.
        alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval,
                interval,
                pendingIntent);
        // Enable RebootReceiver to automatically restart when device boot is completed.
        ComponentName receiver = new ComponentName(context, RebootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the process running while the component state changes.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Log.i("Receiver", "setAlarm");
    }

    private long getSyncInterval(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string, and its default "4" gives one hour. For example,
        // "3" maps to 30 minutes, which is 1,800,000 ms.
        int interval = Integer.valueOf(settings.getString("sync_interval", "4"));
        long ms;
        switch (interval) {
            case 1:
                ms = TimeUnit.MINUTES.toMillis(5);
                break;
            case 2:
                ms = TimeUnit.MINUTES.toMillis(15);
                break;
            case 3:
                ms = TimeUnit.MINUTES.toMillis(30);
                break;
            case 4:
                ms = TimeUnit.HOURS.toMillis(1);
                break;
            case 5:
                ms = TimeUnit.HOURS.toMillis(3);
                break;
            case 6:
                ms = TimeUnit.HOURS.toMillis(6);
                break;
            case 7:
                ms = TimeUnit.HOURS.toMillis(12);
                break;
            case 8:
                ms = TimeUnit.DAYS.toMillis(1);
                break;
            // Any number outside 1 to 8 falls back to one hour, the same as case 4.
            default:
                ms = TimeUnit.HOURS.toMillis(1);
                break;
        }

        return ms;
    }

    // Cancel the alarm.
    public void cancelAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundSyncReceiver.class);
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, REQUEST_CODE, intent, 0);
        // Removes only alarms whose PendingIntent is equal to this one.
        alarmManager.cancel(pendingIntent);
        // Disable RebootReceiver to prevent restarting when device is rebooted.
        ComponentName receiver = new ComponentName(context, RebootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // A disabled component receives no broadcasts until setAlarm enables it again.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

}
