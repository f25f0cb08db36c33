package com.selsatia.giza.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Restores the background sync alarm, which a reboot erases. The manifest declares it disabled;
 * BackgroundSyncReceiver.setAlarm enables it and cancelAlarm disables it again.
 */
public class RebootReceiver extends BroadcastReceiver {

    /**
     * Same rule as SettingFragment.onSharedPreferenceChanged: the alarm is set only when
     * "sync_in_background" is on and "sync_interval" is below 9 (9 means sync only while the app
     * is open). Otherwise it is cancelled, which also disables this receiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean backgroundSync = settings.getBoolean("sync_in_background", false);
        int option = Integer.valueOf(settings.getString("sync_interval", "4"));
        BackgroundSyncReceiver receiver = new BackgroundSyncReceiver();
        if (backgroundSync && option < 9) {
            receiver.setAlarm(context);
        } else {
            receiver.cancelAlarm(context);
        }
    }
}
