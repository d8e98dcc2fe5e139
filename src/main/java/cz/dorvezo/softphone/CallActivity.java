/*
 * Drives the in-call screen for the single current call held in CallData: it builds the layout,
 * reflects the call's record, hold, mute and speaker flags on toggle buttons, and forwards user
 * actions to the native layer through JNI. While the screen exists it replaces the registration
 * call listener, filters callbacks to the current call id, and starts or stops a one-second timer
 * as the call enters or leaves the established state. Each tick is posted through a Handler back
 * onto the activity's own run(), which refreshes the call time, recorded time, balance and codec.
 * Three panels (six buttons, DTMF keypad, volume sliders) share one area and are swapped by
 * visibility, with mDtmf and mVolume tracking which overlay is open so Back can close it.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cz.dorvezo.components.SquareLayout;
import cz.dorvezo.jni.CallActivityInterface;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallListener;
import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.ContactsUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CallActivity extends SoftphoneActivity implements Runnable, OnTouchListener{

	public static final String CALL_PROPERTIES			= "CALL_PROPERTIES";
	public static final String PROPERTY_AUDIO_ROUTE	= "PROPERTY_AUDIO_ROUTE";
	
	CallData    	mCallData;
	AudioManager	mAudioManager;

	/* DTMF layout */
	SquareLayout 	mDtmfLayout;
	/**
	 * DTMF key views; onTouch identifies the pressed key by comparing the touched view against
	 * these references.
	 */
	ImageButton		mButton0;
	ImageButton		mButton1;
	ImageButton		mButton2;
	ImageButton		mButton3;
	ImageButton		mButton4;
	ImageButton		mButton5;
	ImageButton		mButton6;
	ImageButton		mButton7;
	ImageButton		mButton8;
	ImageButton		mButton9;
	ImageButton		mButtonAsta;
	ImageButton		mButtonHash;

	/* Main layout. */
	TextView		mBalance;
	TextView		mCodec;
	ImageView		mRecordIcon;
	LinearLayout	mRetryGoneLayout;
	
	LinearLayout	mCountryLayout;
	TextView		mCountry;
	ImageView		mFlag;

	ImageButton		mRecordButton;
	ImageButton		mHoldButton;
	ImageButton		mSpeakerButton;
	ImageButton		mMuteButton;
	
	SquareLayout	mButtonLayout;
	
	/* Volume layout. */
	SquareLayout    mVolumeLayout;

	/**
	 * True while the DTMF keypad or the volume panel, respectively, is shown in place of the six
	 * buttons; onKeyDown and onPrepareOptionsMenu read them.
	 */
	boolean			mDtmf = false;
	boolean			mVolume = false;
	
	Handler         mHandler;
	Timer           mTimer;
	
	/**
	 * Checked by run() because Timer.cancel does not remove ticks already posted to mHandler, so a
	 * queued tick after stopTimer must do nothing.
	 */
	boolean			timerStopped = false;
	
	@Override
	protected void onPause() {
		Util.makeSleepPossible();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.simpleWakeUp();
	}

	private void stopTimer() {
		JNI.log2("stopTimer");
		timerStopped = true;
		if(mTimer!=null)
		{
			mTimer.cancel();
		}
	}

	private void setRecordingGui(boolean record) {
		if (record) {
			mRecordButton.setImageResource(R.drawable.selector_call_record_diod);
			mRecordIcon.setVisibility(View.VISIBLE);
		}
		else {
			mRecordButton.setImageResource(R.drawable.selector_call_record);
			mRecordIcon.setVisibility(View.INVISIBLE);
		}
	}

	private void setHoldGui(boolean hold) {
		if (hold) {
			mHoldButton.setImageResource(R.drawable.selector_call_hold_diod);
		}
		else {
			mHoldButton.setImageResource(R.drawable.selector_call_hold);
		}
	}

	private void setMuteGui(boolean mute) {
		if (mute) {
			mMuteButton.setImageResource(R.drawable.selector_call_mute_diod);
		}
		else {
			mMuteButton.setImageResource(R.drawable.selector_call_mute);
		}
	}

	private void setSpeakerGui(boolean speaker) {
		if (speaker) {
			mSpeakerButton.setImageResource(R.drawable.selector_call_speaker_diod);	
		}
		else {
			mSpeakerButton.setImageResource(R.drawable.selector_call_speaker);
		}
	}
	
	/**
	 * Stops any running timer first so repeated established callbacks never leave two timers
	 * ticking. The Handler is created on the calling thread so each tick's run() executes there
	 * rather than on the Timer's background thread; the first tick is due immediately and then
	 * every 1000 ms.
	 */
	private void startTimer() {
		stopTimer();
		timerStopped = false;
		mHandler = new Handler();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				mHandler.post(CallActivity.this);
			}

		}, new Date(), 1000);
	}

	/**
	 * Besides switching the audio route, the choice is saved as a preference and mirrored into
	 * mCallData.mSpeaker, which initSixBttons uses to restore the icon when the screen is created
	 * again.
	 */
	protected void setSpeakerphone(boolean on) {
		mAudioManager.setSpeakerphoneOn(on);
		setSpeakerGui(on);
		saveBooleanProperty(CALL_PROPERTIES, PROPERTY_AUDIO_ROUTE, on);
		
		mCallData.mSpeaker = on;
	}

	/**
	 * Puts the standard call listener back in place of the one installed in onCreate and stops the
	 * timer so no more ticks reach this activity.
	 */
	@Override
	protected void onDestroy() {
		JNI.log2("protected void onDestroy()");
		Registration.setStandardCallListener();
		stopTimer();
		super.onDestroy();
	}
	
	/**
	 * Back first closes an open DTMF or volume overlay and restores the six buttons, consuming the
	 * key; only with no overlay open does it fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDtmf == true){
				mDtmf = false;
				mButtonLayout.setVisibility(View.VISIBLE);
				mDtmfLayout.setVisibility(View.GONE);
				return true;
			}
			else if (mVolume == true){
				mVolume = false;
				mButtonLayout.setVisibility(View.VISIBLE);
				mVolumeLayout.setVisibility(View.GONE);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the total recorded time across pauses: on stop, the time since the last timestamp is
	 * added to mRecordedTimeMs, and the timestamp is reset in both branches. Example: recording
	 * started at 10000 ms and stopped at 25000 ms adds 15000 ms. callJNI false changes only the
	 * GUI and timing, without a native start or pause call.
	 */
	private void setRecording(boolean record, boolean callJNI) {
		if (!record) {
			// Stopping..
			if (callJNI) {
				JNI.pauseRecording(mCallData.mCallId);
			}
			setRecordingGui(false);
			mCallData.mRecordedTimeMs += ((Calendar.getInstance().getTimeInMillis()) - (mCallData.mRecordedTimeStampMs));
		}
		else {
			// Recording..
			if (callJNI) {
				JNI.startRecording(mCallData.mCallId);	
			}
			setRecordingGui(true);
		}
		mCallData.mRecordedTimeStampMs =  Calendar.getInstance().getTimeInMillis();
		mCallData.mRecording = record;
	}
	
	/**
	 * Must run before createGuiMembers, since the findViewById lookups there only succeed once
	 * these sub-layouts have been inflated into their containers. The buttons sub-layout is chosen
	 * from isHorizontal().
	 */
	private void createMainLayout() {
		setContentView(R.layout.call);
		
		LinearLayout componentLayout = (LinearLayout) findViewById(R.id.call_component_layout);
		LayoutInflater layoutInflater = getLayoutInflater();
		
		/* Orientation specific buttons layout */
		layoutInflater.inflate(
				isHorizontal() ? R.layout.call_buttons_vertical : R.layout.call_buttons_horizontal, 
				componentLayout);
		
		/* Six square buttons */
		mButtonLayout = (SquareLayout) findViewById(R.id.call_square_butons);
		layoutInflater.inflate(R.layout.call_6_buttons, mButtonLayout);

		/* DTMF button layout */
		mDtmfLayout = (SquareLayout) findViewById(R.id.call_dtmf_butons);
		layoutInflater.inflate(R.layout.keypad_dtmf, mDtmfLayout);

		/* Volume slide bar layout */
		mVolumeLayout = (SquareLayout) findViewById(R.id.call_volume);
		layoutInflater.inflate(R.layout.call_volume_settings, mVolumeLayout);

		/* Action buttons layout */
		LinearLayout actionButtons = (LinearLayout) findViewById(R.id.call_action_butons);
		layoutInflater.inflate(R.layout.call_action_buttons, actionButtons);

		/* Retry/Gone buttons layout */ 
		mRetryGoneLayout = (LinearLayout) findViewById(R.id.call_retry_gone_layout);
		
	}
	
	private void createGuiMembers() {
		mButton0 = (ImageButton) findViewById(R.id.dtmf_button_0);
		mButton1 = (ImageButton) findViewById(R.id.dtmf_button_1);
		mButton2 = (ImageButton) findViewById(R.id.dtmf_button_2);
		mButton3 = (ImageButton) findViewById(R.id.dtmf_button_3);
		mButton4 = (ImageButton) findViewById(R.id.dtmf_button_4);
		mButton5 = (ImageButton) findViewById(R.id.dtmf_button_5);
		mButton6 = (ImageButton) findViewById(R.id.dtmf_button_6);
		mButton7 = (ImageButton) findViewById(R.id.dtmf_button_7);
		mButton8 = (ImageButton) findViewById(R.id.dtmf_button_8);
		mButton9 = (ImageButton) findViewById(R.id.dtmf_button_9);
		mButtonAsta = (ImageButton) findViewById(R.id.dtmf_button_asta);
		mButtonHash = (ImageButton) findViewById(R.id.dtmf_button_hash);

		mRecordButton = (ImageButton) findViewById(R.id.call_record);
		mHoldButton = (ImageButton) findViewById(R.id.call_hold);
		mSpeakerButton = (ImageButton) findViewById(R.id.call_speaker);
		mMuteButton = (ImageButton) findViewById(R.id.call_mute);
		
		mCodec = (TextView) findViewById(R.id.call_codec);
		mBalance = (TextView) findViewById(R.id.call_price);
		
		mFlag = (ImageView) findViewById(R.id.call_flag);
		mCountry = (TextView) findViewById(R.id.call_country);
		mCountryLayout = (LinearLayout) findViewById(R.id.call_country_layout);
		
		mRecordIcon = (ImageView) findViewById(R.id.call_record_icon);
		
	}
	
	private void setOnTouchListeners() {
		mButton0.setOnTouchListener(this);
		mButton1.setOnTouchListener(this);
		mButton2.setOnTouchListener(this);
		mButton3.setOnTouchListener(this);
		mButton4.setOnTouchListener(this);
		mButton5.setOnTouchListener(this);
		mButton6.setOnTouchListener(this);
		mButton7.setOnTouchListener(this);
		mButton8.setOnTouchListener(this);
		mButton9.setOnTouchListener(this);
		mButtonAsta.setOnTouchListener(this);
		mButtonHash.setOnTouchListener(this);
	}
	
	/**
	 * Shows the contact's name when the number matches a contact and the raw number otherwise; the
	 * photo view is only set when a photo was found.
	 */
	private void initBasicViews(){
		mBalance.setText(JNI.getBalanceForAccount(mCallData.mAccountId));
		mCodec.setText(JNI.getCodec(mCallData.mCallId));
		
		setTextViewString(R.id.call_provider, mCallData.mAccountTitle);

		ContactsUtil.NamePhoto np = ContactsUtil.loadContactInfo(this, mCallData.mNumber);		
		setTextViewString(R.id.call_number, np.mName == null ? mCallData.mNumber : np.mName);

		if (np.mPhoto != null) {
			ImageView imagePhoto = (ImageView) findViewById(R.id.call_photo);
			imagePhoto.setImageBitmap(np.mPhoto);
		}
	}
	
	/**
	 * The country row is shown only when a country record exists with a flag code of at least two
	 * characters; within it the flag image is hidden when Code2flag returns 0 for that code.
	 * callee.done() runs on every path after the lookup.
	 */
	private void initCountry() {
		Callee callee = new Callee(mCallData.mNumber);
		CountryCodeRecord ccr = callee.getCountryRecord();
		
		if (ccr != null && ccr.mFlag != null && ccr.mFlag.length() >= 2) {
			mCountry.setText(ccr.mFlag);
			int res = Code2flag.getFlagResource(ccr.mFlag);
			if (res != 0) {
				mFlag.setVisibility(View.VISIBLE);
				mFlag.setImageResource(res);
			}
			else {
				mFlag.setVisibility(View.INVISIBLE);
			}
			
			mCountryLayout.setVisibility(View.VISIBLE);
		}
		else {
			mCountryLayout.setVisibility(View.INVISIBLE);
		}

		callee.done();
	}
	
	private void setSixBttonsListeners(){
		mRecordButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setRecording(!mCallData.mRecording, true);
			}
		});

		// Hold and mute flip the stored flag first, then update the icon, then pass the new value
		// to JNI, so the icon and CallData always agree with what was sent.
		mHoldButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallData.mHolding = !mCallData.mHolding;
				setHoldGui(mCallData.mHolding);
				
				JNI.setHold(mCallData.mCallId, mCallData.mHolding);
			}
		});

		mSpeakerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSpeakerphone(!mAudioManager.isSpeakerphoneOn());
			}
		});

		mMuteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallData.mMuted = !mCallData.mMuted;
				setMuteGui(mCallData.mMuted);
				
				JNI.setMute(mCallData.mMuted);
			}
		});
		
		ImageButton dtmfKeypadButton = (ImageButton) findViewById(R.id.call_keypad);
		dtmfKeypadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDtmf = true;
				mButtonLayout.setVisibility(View.GONE);
				mDtmfLayout.setVisibility(View.VISIBLE);
			}
		});

		ImageButton homeButton = (ImageButton) findViewById(R.id.call_home);
		homeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initSixBttons() {
		setRecordingGui(mCallData.mRecording);
		setMuteGui(mCallData.mMuted);
		setHoldGui(mCallData.mHolding);
		setSpeakerGui(mCallData.mSpeaker);
	}
	
	/**
	 * The output slider maps directly to the voice-call stream volume, from 0 to the stream's
	 * maximum. The two boost sliders run 0 to 7 while the stored boost runs 1 to 8, hence the
	 * minus one when reading and plus one when saving: a stored boost of 3 shows as progress 2,
	 * and dragging to 7 stores 8.
	 */
	private void setUpSeekBars() {
		SeekBar soundSeekBar = (SeekBar) findViewById(R.id.output_volume_seek_bar);
		SeekBar recordBoostSeekBar = (SeekBar) findViewById(R.id.input_boost_seek_bar);
		SeekBar soundBoostSeekBar = (SeekBar) findViewById(R.id.output_boost_seek_bar);
		final int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		final int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		soundSeekBar.setMax(maxVolume);
		soundSeekBar.setProgress(currentVolume);
		recordBoostSeekBar.setMax(7);
		recordBoostSeekBar.setProgress(PreferenceKeys.getVolumeBoostMicrophone()-1);
		soundBoostSeekBar.setMax(7);
		soundBoostSeekBar.setProgress(PreferenceKeys.getVolumeBoostPlayback()-1);
		recordBoostSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				PreferenceKeys.setVolumeBoostMicrophone(progress+1);
			}
		});
		soundBoostSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				PreferenceKeys.setVolumeBoostPlayback(progress+1);
			}
		});
		soundSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int newValue,
					boolean fromUser) {
				// Flag 0 sets the volume without showing the system volume UI or playing a sound.
				mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, seekBar.getProgress(), 0);
			}
		});
	}
	
	/**
	 * Steps run in a fixed order: CallData must exist or the screen closes at once; the title
	 * feature must be requested before createMainLayout calls setContentView, as Android requires;
	 * views are looked up before listeners and initial state are applied.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mCallData = CallData.getCallData();
		if (mCallData == null) {
			JNI.log2("error: CallActivity, mCallData == null");
			finish();
			return;
		}
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Any microphone mute left on the system is cleared, so the screen starts with the
		// microphone live.
		if (mAudioManager.isMicrophoneMute()){
			mAudioManager.setMicrophoneMute(false);
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		createMainLayout();
		createGuiMembers();
		setOnTouchListeners();
		initBasicViews();
		initCountry();
		setSixBttonsListeners();
		initSixBttons();
		setUpSeekBars();
		
		// Entering an already established call starts the clock right away; otherwise the listener
		// below starts it on the transition.
		if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
			startTimer();		
		}
		
		/* Call listener for the duration of this screen; incoming calls are rejected */
		Registration.observer.setOnCallListener(new CallListener() {
			@Override
			public void onCallStateChanged(String callId, int newState) {
				// Callbacks for any other call id are ignored, so only the current call drives
				// this screen.
				if (callId.equals(mCallData.mCallId)) {
					
					// The established and terminal checks below read Registration.callState after
					// this shared handler has processed the new state.
					Registration.standardCallCallback(newState);

					if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
						startTimer();							
					}
					else {
						stopTimer();
					}
					updateStateField();
					
					// In these states the audio mode and speaker saved in CallData are restored
					// and the call data is cleared. Only a terminated call closes the screen; the others
					// leave it open, for example to offer retry.
					if (Registration.callState == Observer.CALL_STATE_TERMINATED ||
							Registration.callState == Observer.CALL_STATE_INCOMMING_MISSED ||
							Registration.callState == Observer.CALL_STATE_ERROR ||
							Registration.callState == Observer.CALL_STATE_BUSY) {
						mAudioManager.setMode(mCallData.mOldMode);
						mAudioManager.setSpeakerphoneOn(mCallData.mOldSpeakerPhone);
						CallData.setCallData(null);
						if (Registration.callState == Observer.CALL_STATE_TERMINATED) {
							finish();
						}
					}
				}
			}

			@Override
			public void onIncomingCall(String accountId, String callId) {
				// While this screen's listener is installed, every incoming call is rejected
				// without prompting.
				JNI.rejectIncomingCall(callId);				
			}
		});
		
		View endButton = findViewById(R.id.call_end_call);
		if (Registration.callState == Observer.CALL_STATE_ESTABLISHED) {
			endButton.setVisibility(View.GONE);
		}
		// Hanging up only clears CallData here; the screen itself closes when the terminated state
		// arrives through the listener.
		endButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JNI.hangUp(mCallData.mCallId);
				CallData.setCallData(null);
			}
		});
		updateStateField();
		
		if (PreferenceKeys.getRecordAllCalls()) {
			setRecording(true, false);
		}
		
	}
	
	/**
	 * Runs on each timer tick. Elapsed call time counts from Registration.callStartMilis. Recorded
	 * time is the stored total plus the running segment while recording: with 15000 ms stored and
	 * recording started 5000 ms ago it shows 20000 ms. Balance and codec are re-read from JNI on
	 * every tick.
	 */
	@Override
	public void run() {
		if (timerStopped == false) {
			long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
			setTextViewString(R.id.call_time, 
					Util.getHumanReadableTime(currentTimeMillis - Registration.callStartMilis));
			setTextViewString(R.id.call_record_time, 
					Util.getHumanReadableTime(mCallData.mRecordedTimeMs + 
							(mCallData.mRecording ? ((Calendar.getInstance().getTimeInMillis()) - (mCallData.mRecordedTimeStampMs)) : 0 )));
			mBalance.setText(JNI.getBalanceForAccount(mCallData.mAccountId));
			mCodec.setText(JNI.getCodec(mCallData.mCallId));
		}
	}

	/**
	 * Called after every state change of the current call and once in onCreate, so button
	 * visibility always follows Registration.callState.
	 */
	private void updateStateField() {
		setTextViewString(R.id.call_state, Observer.getCallStateName(Registration.callState, this));
		
		/* Show/hide some buttons */
		View endCallButton = findViewById(R.id.call_end_call);
		// The end button shows only while the call is established, ringing or trying.
		endCallButton.setVisibility(
				Registration.callState == Observer.CALL_STATE_ESTABLISHED ||
				Registration.callState == Observer.CALL_STATE_RINGING ||
				Registration.callState == Observer.CALL_STATE_TRYING ? View.VISIBLE : View.GONE);
		
		Button retryButton = (Button) findViewById(R.id.call_retry);
		// Retry is offered only for outgoing calls, and only after busy or error.
		if (mCallData.mOutGoing &&
				(Registration.callState == Observer.CALL_STATE_BUSY ||
				Registration.callState == Observer.CALL_STATE_ERROR)) {
			mRetryGoneLayout.setVisibility(View.VISIBLE);
		}
		else {
			mRetryGoneLayout.setVisibility(View.GONE);
		}
		setFinishButton(R.id.call_close);
		
		/* Set up retry button action */
		retryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry places a new call to the same number and swaps mCallData, so later
				// callbacks are matched against the new call id. The listener is set again on each
				// state update, replacing the previous one.
				mCallData = JNI.callDefaultCodecsSet(mCallData.mNumber, new CallActivityInterface() {
					public Context getContext() { return CallActivity.this; }
					public void createDialog(int dialogID) { showDialog(dialogID); }
				});
				// The new call is the current one, as for a call from the dialer.
				CallData.setCallData(mCallData);
			}
		});	
	}
	
	/**
	 * Handles all twelve DTMF keys through a single listener.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press starts the tone and release (or a cancelled touch) stops it, so the tone lasts as
		// long as the key is held.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			JNI.dtmfOff();
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// (char) -1 is a sentinel meaning no key matched; a touch on any other view then sends
			// no tone.
			char ch = (char) -1;

			if (v == mButton0) {
				// Each key maps to the ASCII code of its character: 0x30 to 0x39 for digits 0 to
				// 9, 0x2A for '*' and 0x23 for '#'. All fit in a byte for dtmfOn.
				ch = 0x30;
			} else if (v == mButton1) {
				ch = 0x31;
			} else if (v == mButton2) {
				ch = 0x32;
			} else if (v == mButton3) {
				ch = 0x33;
			} else if (v == mButton4) {
				ch = 0x34;
			} else if (v == mButton5) {
				ch = 0x35;
			} else if (v == mButton6) {
				ch = 0x36;
			} else if (v == mButton7) {
				ch = 0x37;
			} else if (v == mButton8) {
				ch = 0x38;
			} else if (v == mButton9) {
				ch = 0x39;
			} else if (v == mButtonAsta) {
				ch = 0x2A;
			} else if (v == mButtonHash) {
				ch = 0x23;
			}
			
			if (ch != (char) -1) {
				JNI.dtmfOn((byte) ch);
			}
		}
		// Returning false leaves the event unconsumed, so the button still gets its normal touch
		// handling such as the pressed state.
		return false;
	}
	
	/**
	 * While the volume panel is open the menu is left to the default handling; otherwise it is
	 * cleared and rebuilt from call_menu each time, so items never appear twice.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;
		if (mVolume == true) {
			result = super.onPrepareOptionsMenu(menu);
		}
		else {
			menu.clear();
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.call_menu, menu);
			result = true;			
		}
		return result;
	}
	
	/**
	 * Opening volume settings hides both other panels and sets mVolume, so Back later returns to
	 * the six buttons.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.menu_call_volume_settings:
			mButtonLayout.setVisibility(View.GONE);
			mDtmfLayout.setVisibility(View.GONE);
			mVolumeLayout.setVisibility(View.VISIBLE);

			mDtmf = false;
			mVolume = true;
			
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
