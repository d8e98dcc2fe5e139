/*
 * Defines the registration and call state codes used with the native library and turns them into
 * localized names; subclasses receive state changes through the two abstract methods. An instance
 * is what JNI.init hands to the native side. Unknown codes map to "?" rather than failing.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.softphone.R;

public abstract class Observer {
	public static final int REGISTRATION_STATE_NONE = 0;
	public static final int REGISTRATION_STATE_DISCOVERING = 1;
	public static final int REGISTRATION_STATE_NOT_REGISTERED = 2;
	public static final int REGISTRATION_STATE_PUSH_HANDSHAKE = 3;
	public static final int REGISTRATION_STATE_REGISTERIG = 4;
	public static final int REGISTRATION_STATE_REGISTERED = 5;
	public static final int REGISTRATION_STATE_UNREGISTERIG = 6;
	public static final int REGISTRATION_STATE_UNATHORIZED = 7;
	public static final int REGISTRATION_STATE_ERROR = 8;

	/**
	 * Registration.standardCallCallback treats ERROR, TERMINATED, BUSY and the incoming IGNORED,
	 * MISSED and REJECTED states as the end of a call.
	 */
	public static final int CALL_STATE_UNKNOWN = 0;
	public static final int CALL_STATE_TRYING = 1;
	public static final int CALL_STATE_RINGING = 2;
	public static final int CALL_STATE_BUSY = 3;
	public static final int CALL_STATE_INCOMMING_RINGING = 4;
	public static final int CALL_STATE_INCOMMING_IGNORED = 5;
	public static final int CALL_STATE_INCOMMING_REJECTED = 6;
	public static final int CALL_STATE_INCOMMING_MISSED = 7;
	public static final int CALL_STATE_ESTABLISHED = 8;
	public static final int CALL_STATE_ERROR = 9;
	public static final int CALL_STATE_UNAUTHORIZED = 10;
	public static final int CALL_STATE_TERMINATED = 11;

	/**
	 * Returns the localized string for a registration state; REGISTRATION_STATE_NONE shows the
	 * unknown-state text, and any code outside 0 to 8 returns "?".
	 */
	static public String getRegistrationStateName(int state, Context context) {
		int id = -1;
		switch (state) {
			case Observer.REGISTRATION_STATE_NONE:
				id = R.string.reg_state_unknown;
				break;
			case Observer.REGISTRATION_STATE_DISCOVERING:
				id = R.string.reg_state_discovering;
				break;
			case Observer.REGISTRATION_STATE_ERROR:
				id = R.string.reg_state_error;
				break;
			case Observer.REGISTRATION_STATE_NOT_REGISTERED:
				id = R.string.reg_state_not_registered;
				break;
			case Observer.REGISTRATION_STATE_PUSH_HANDSHAKE:
				id = R.string.reg_state_push_handshake;
				break;
			case Observer.REGISTRATION_STATE_REGISTERED:
				id = R.string.reg_state_registered;
				break;
			case Observer.REGISTRATION_STATE_REGISTERIG:
				id = R.string.reg_state_registering;
				break;
			case Observer.REGISTRATION_STATE_UNATHORIZED:
				id = R.string.reg_state_unauthorized;
				break;
			case Observer.REGISTRATION_STATE_UNREGISTERIG:
				id = R.string.reg_state_unregistering;
				break;
			default:
				return "?";
		}
		Resources res = context.getResources();
		return res.getString(id);
	}

	/**
	 * Does the same lookup for call states. Incoming and outgoing ringing share one string, so the
	 * name cannot tell them apart, and codes outside 0 to 11 give "?".
	 */
	static public String getCallStateName(int state, Context context) {
		int id = -1;
		switch (state) {
			case Observer.CALL_STATE_ERROR:
				id = R.string.state_error;
				break;
			case Observer.CALL_STATE_BUSY:
				id = R.string.state_busy;
				break;
			case Observer.CALL_STATE_ESTABLISHED:
				id = R.string.state_established;
				break;
			case Observer.CALL_STATE_INCOMMING_IGNORED:
				id = R.string.state_incoming_ignored;
				break;
			case Observer.CALL_STATE_INCOMMING_MISSED:
				id = R.string.state_incoming_missed;
				break;
			case Observer.CALL_STATE_INCOMMING_REJECTED:
				id = R.string.state_incoming_rejected;
				break;
			case Observer.CALL_STATE_INCOMMING_RINGING:
				id = R.string.state_ringing;
				break;
			case Observer.CALL_STATE_RINGING:
				id = R.string.state_ringing;
				break;
			case Observer.CALL_STATE_TRYING:
				id = R.string.state_trying;
				break;
			case Observer.CALL_STATE_UNAUTHORIZED:
				id = R.string.state_unauthorized;
				break;
			case Observer.CALL_STATE_TERMINATED:
				id = R.string.state_terminate;
				break;
			case Observer.CALL_STATE_UNKNOWN:
				id = R.string.state_unknown;
				break;
			default:
				return "?";
		}
		Resources res = context.getResources();
		return res.getString(id);
	}

	/**
	 * The default handling rejects every incoming call; a subclass must override this to let calls
	 * through.
	 */
	public void onIncomingCall(String id, String call) {
		JNI.rejectIncomingCall(call);
	}

	public abstract void onRegistrationStateChanged(String id, int state);

	public abstract void onCallStateChanged(String call, int state);

}
