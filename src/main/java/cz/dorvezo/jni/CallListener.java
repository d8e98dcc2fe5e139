package cz.dorvezo.jni;

/**
 * Receives the call events that SoftphoneObserver forwards.
 */
public interface CallListener {
	public void onCallStateChanged(String callId, int state);

	/**
	 * id is the account called, call the id of the new incoming call.
	 */
	public void onIncomingCall(String id, String call);
}
