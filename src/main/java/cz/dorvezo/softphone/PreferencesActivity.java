/*
 * Shows logging and boot check boxes filled from the native option store, plus buttons that open
 * the call recording and sound settings screens. On save, each box is written back as a string
 * option, the change is signalled and persisted, and the two boot flags are also copied into a
 * private SharedPreferences file. The status notification is then cleared or refreshed, and the
 * screen closes.
 */
package cz.dorvezo.softphone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class PreferencesActivity extends SoftphoneActivity
	{
	public static final String LOG_SDCARD= "logSdcard";
	public static final String SIP_TRAFFIC_LOGGING= "sipTrafficLogging";

	/**
	 * On create method.
	 * @param savedInstanceState Bundle with already saved activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as Android rejects window features requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Standard inflating
		setContentView(R.layout.preferences);

		// Save button
		Button save= (Button)findViewById(R.id.preferences_save);
		save.setOnClickListener(new View.OnClickListener()
			{
			public void onClick(View v)
				{
				// The SD card logging flag is also kept in Settings so the running app sees it
				// without reading the option back.
				Settings.loggingEnabled= getCheckBoxBoolean(R.id.preferences_log_sdcard);
				JNI.setOptionValue(LOG_SDCARD, Util.boolean2String(Settings.loggingEnabled));
				JNI.setOptionValue(SIP_TRAFFIC_LOGGING, Util.boolean2String(getCheckBoxBoolean(R.id.preferences_log_sip)));
				JNI.setOptionValue("rebootStart", Util.boolean2String(getCheckBoxBoolean(R.id.preferences_reboot_start)));
				boolean notify= getCheckBoxBoolean(R.id.preferences_reboot_notify);
				JNI.setOptionValue("rebootNotify", Util.boolean2String(notify));
				JNI.triggerSettingsChanged();
				JNI.savePersistentData();
				// Mirrors the two reboot options into a separate preferences file, so any change
				// to those keys must be made in both places.
				SharedPreferences bootReceiverPreferences= getSharedPreferences("BOOT_RECEIVER_PREFERENCES", MODE_PRIVATE);
				SharedPreferences.Editor e= bootReceiverPreferences.edit();
				e.putBoolean("rebootStart", getCheckBoxBoolean(R.id.preferences_reboot_start));
				e.putBoolean("rebootNotify", notify);
				e.commit();

				// Updates notifications
				if (!notify)
					Util.clearNotifications(PreferencesActivity.this);
				else
					{
					String account= JNI.getDefaultAccountId();
					int state= JNI.getRegistrationState(account);
					Util.simpleNotify(PreferencesActivity.this, SoftphoneObserver.createDefaultAccountNotification(account, state));
					}
				finish();
				}
			});

		setStartActivityButton(R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		setStartActivityButton(R.id.preferences_sound, SoundSettingsActivity.class);

		// Check boxes
		setCheckBox(R.id.preferences_log_sdcard, Util.string2Boolean(JNI.getOptionValue(LOG_SDCARD)));
		setCheckBox(R.id.preferences_log_sip, Util.string2Boolean(JNI.getOptionValue(SIP_TRAFFIC_LOGGING)));
		setCheckBox(R.id.preferences_reboot_start, Util.string2Boolean(JNI.getOptionValue("rebootStart")));
		setCheckBox(R.id.preferences_reboot_notify, Util.string2Boolean(JNI.getOptionValue("rebootNotify")));
		}
	}
