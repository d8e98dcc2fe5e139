package cz.dorvezo.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts the service after boot when "start on boot" is on. PreferencesActivity keeps that flag in
 * BOOT_RECEIVER_PREFERENCES, because the engine's options can't be read before the service runs.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences pref = context.getSharedPreferences("BOOT_RECEIVER_PREFERENCES", Context.MODE_PRIVATE);
		if (pref.getBoolean("rebootStart", false)) {
			context.startService(new Intent(context, SoftphoneService.class));
		}
	}
}
