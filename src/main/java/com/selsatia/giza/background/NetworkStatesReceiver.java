/*
 * On each broadcast, reads the "stream" preference (default false) and the "stream_only_wifi"
 * preference (default true) and passes both with the context to SettingFragment.streamSetting.
 */
package com.selsatia.giza.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selsatia.giza.SettingFragment;

public class NetworkStatesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAutoStream = settings.getBoolean("stream", false);
        boolean onlyWifi = settings.getBoolean("stream_only_wifi", true);

        SettingFragment.streamSetting(isAutoStream, onlyWifi, context);
	}

}
