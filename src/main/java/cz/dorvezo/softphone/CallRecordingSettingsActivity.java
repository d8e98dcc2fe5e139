/*
 * Edits one core option, whether every call is recorded. The checkbox starts from the stored
 * value, and Save writes it back as "1" or "0" and closes the screen. Leaving by Back keeps the
 * old value.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class CallRecordingSettingsActivity extends SoftphoneActivity
{
	/**
	 * Core option key, read back by PreferenceKeys.getRecordAllCalls.
	 */
	public final static String RECORD_ALL_CALLS = "recordAllCalls";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.call_recording_settings);

		Button save = (Button) findViewById(R.id.call_recording_settings_save);
		save.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				JNI.setOptionValue(RECORD_ALL_CALLS, Util.boolean2String(getCheckBoxBoolean(R.id.call_recording_settings_record_all)));
				// The core is told the options changed, and only then are they written out by
				// savePersistentData.
				JNI.triggerSettingsChanged();
				JNI.savePersistentData();
				finish();
			}
		});

		setCheckBox(R.id.call_recording_settings_record_all, PreferenceKeys.getRecordAllCalls());
	}
}
