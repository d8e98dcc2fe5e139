/*
 * Holds the state of one call plus the audio settings that were active before it began, and keeps
 * one synchronized static slot for the current call. getInstance builds a fresh record by reading
 * the audio manager and stored preferences. It does not fill the static slot, so a caller must
 * pass the result to setCallData to make it current. All fields are public and mutable, so code
 * that changes them does so directly.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.media.AudioManager;

import java.io.Serializable;
import java.util.Calendar;

public class CallData implements Serializable  {

	private static final long serialVersionUID = 6636427805996237702L;

	/**
	 * The current call, shared across threads; it is read and written only through the two
	 * synchronized accessors below.
	 */
	private static CallData callData = null;
	
	protected CallData(String accountId, String accountTitle, String number, String callId, boolean outGoing, boolean recording, boolean holding, boolean muted, boolean speaker, int oldMode, boolean oldSpeakerPhone) {
		mAccountId = accountId;
		mAccountTitle = accountTitle;
		mNumber = number;
	    mCallId = callId;
	    mOutGoing = outGoing;
	    mRecording = recording;
	    mHolding = holding;
	    mMuted = muted;
	    mSpeaker = speaker;
	    mRecordedTimeMs = 0;
	    mRecordedTimeStampMs = Calendar.getInstance().getTimeInMillis();
	    mOldMode = oldMode;
	    mOldSpeakerPhone = oldSpeakerPhone;
	}
	
	public static CallData getInstance(Context context, String accountId, String accountTitle, String number, String callId, boolean outGoing) {
		
		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		int oldMode = audioManager.getMode();
		boolean oldSpeakerPhone = audioManager.isSpeakerphoneOn();
		// Speaker is true only when the saved PROPERTY_AUDIO_ROUTE flag in CALL_PROPERTIES is true
		// and the native remember-route preference is enabled; if either is false, speaker is
		// false.
		boolean speaker = context.getSharedPreferences("CALL_PROPERTIES", Context.MODE_PRIVATE).getBoolean("PROPERTY_AUDIO_ROUTE", false) && PreferenceKeys.getRememberLastCallAudioRoute();
		return new CallData(accountId, accountTitle, number, callId, outGoing, PreferenceKeys.getRecordAllCalls(), false, false, speaker, oldMode, oldSpeakerPhone);		
	}

	public synchronized static CallData getCallData() {
		return callData;
	}
	public synchronized static void setCallData(CallData cd) {
		callData = cd;
	}
	
	
	public String mAccountId;
	public String mAccountTitle;
	public String mNumber;
	public String mCallId;		
	public boolean mOutGoing;
	public boolean mRecording;
	public boolean mHolding;
	public boolean mMuted;
	public boolean mSpeaker;
	public long mRecordedTimeMs;
	public long mRecordedTimeStampMs;
	public int mOldMode;
	public boolean mOldSpeakerPhone;


}
