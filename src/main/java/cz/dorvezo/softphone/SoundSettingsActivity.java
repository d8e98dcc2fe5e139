/*
 * Edits the softphone's audio options. Three checkboxes are loaded from JNI options and
 * PreferenceKeys and written back only when Save is pressed. Save then notifies the native side,
 * persists the data and closes the screen. The three seek bars act immediately: the volume bar
 * sets the system voice-call volume, and the boost bars store their levels in PreferenceKeys.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class SoundSettingsActivity extends SoftphoneActivity
{
	/**
	 * Option keys read and written through JNI.getOptionValue and JNI.setOptionValue.
	 */
	public final static String REMEMBER_LAST_CALL_AUDIO_ROUTE = "rememberLastCallAudioRoute";
	public final static String KEY_TONES = "keyTones";

	AudioManager mAudioManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sound_settings);

		Button save = (Button) findViewById(R.id.sound_settings_save);
		save.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				//save rememberLastCallAudioRoute
				JNI.setOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_remember_audio)));
				//save normalAudioMode
				PreferenceKeys.setNormalAudioMode(getCheckBoxBoolean(R.id.sound_settings_use_normal_mode));
				JNI.setOptionValue(KEY_TONES, Util.boolean2String(getCheckBoxBoolean(R.id.sound_settings_key_beep)));
				// The native side is notified before the data is persisted. Leaving with Back
				// skips this, so checkbox changes are lost.
				JNI.triggerSettingsChanged();
				JNI.savePersistentData();
				finish();
			}
		});

		setCheckBox(R.id.sound_settings_remember_audio, Util.string2Boolean(JNI.getOptionValue(REMEMBER_LAST_CALL_AUDIO_ROUTE)));

		SeekBar outVolumeBar = (SeekBar)findViewById(R.id.sound_settings_output_volume_seek_bar);
		SeekBar inBoostBar = (SeekBar)findViewById(R.id.sound_settings_input_boost_seek_bar);
		SeekBar outBoostBar = (SeekBar)findViewById(R.id.sound_settings_output_boost_seek_bar);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The bar's range follows the voice-call stream's own maximum, so each step is one system
		// volume step.
		int maxOutVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int outVolume	 = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

		outVolumeBar.setMax(maxOutVolume);
		outVolumeBar.setProgress(outVolume);
		// Boost bars run 0 to 7 while stored levels run 1 to 8, hence -1 on load and +1 on change.
		// For example, a stored 4 shows as progress 3.
		inBoostBar.setMax(7);
		inBoostBar.setProgress(PreferenceKeys.getVolumeBoostMicrophone()-1);
		outBoostBar.setMax(7);
		outBoostBar.setProgress(PreferenceKeys.getVolumeBoostPlayback()-1);

		// Listeners are attached after the initial setProgress calls, so loading the values does
		// not write them straight back.
		inBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Stored on every change, without waiting for Save.
				PreferenceKeys.setVolumeBoostMicrophone(progress+1);
			} });
		outBoostBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				PreferenceKeys.setVolumeBoostPlayback(progress+1);
			} });

		outVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Flag 0 changes the volume without showing the system volume panel.
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), 0);
			} });

		setCheckBox(R.id.sound_settings_use_normal_mode, PreferenceKeys.getNormalAudioMode());

		setCheckBox(R.id.sound_settings_key_beep, Util.string2Boolean(JNI.getOptionValue(KEY_TONES)));
	}
}
