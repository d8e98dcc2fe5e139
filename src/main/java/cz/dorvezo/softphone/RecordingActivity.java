package cz.dorvezo.softphone;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

/**
 * Plays the recording named by EXTRA_WAV_FILE through the core: duration, position, play and stop,
 * seek. Times are in milliseconds; the first value of getWavFileInfo is the duration.
 */
public class RecordingActivity extends SoftphoneActivity
{
	public static final String EXTRA_WAV_FILE = "EXTRA_WAV_FILE";

	private static final int UPDATE_MILLIS = 200;

	String mFile;
	SeekBar mSeeker;
	Button mPlay;
	Handler mHandler = new Handler();

	/**
	 * Follows the core's playback while the screen is shown.
	 */
	Runnable mUpdate = new Runnable()
	{
		@Override
		public void run()
		{
			showState();
			mHandler.postDelayed(this, UPDATE_MILLIS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recording);

		mFile = getIntent().getStringExtra(EXTRA_WAV_FILE);
		int duration = JNI.getWavFileInfo(mFile)[0];
		setTextViewString(R.id.recording_duration, getResources().getString(R.string.duration) + " " + Util.getHumanReadableTime(duration));

		mSeeker = (SeekBar) findViewById(R.id.recording_seeker);
		mSeeker.setMax(duration);
		mSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only the user's moves seek the playback.
				if (fromUser && JNI.isPlaybackFile())
					JNI.setCurrentPlaybackPosition(progress);
				showPosition();
			}
		});

		mPlay = (Button) findViewById(R.id.recording_play);
		mPlay.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (JNI.isPlaybackFile())
					JNI.stopPlayback();
				else
					JNI.playWavFile(mFile, 0);
				showState();
			}
		});
		showPosition();
	}

	private void showPosition()
	{
		setTextViewString(R.id.recording_position, getResources().getString(R.string.position) + " " + Util.getHumanReadableTime(mSeeker.getProgress()));
	}

	/**
	 * While stopped, or at the end, the seek bar stands at the start.
	 */
	private void showState()
	{
		boolean playing = JNI.isPlaybackFile();
		mSeeker.setProgress(playing ? JNI.getCurrentPlaybackPosition() : 0);
		mPlay.setText(playing ? R.string.stop : R.string.play);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mHandler.post(mUpdate);
	}

	/**
	 * Leaving the screen stops the playback.
	 */
	@Override
	protected void onPause()
	{
		mHandler.removeCallbacks(mUpdate);
		JNI.stopPlayback();
		super.onPause();
	}
}
