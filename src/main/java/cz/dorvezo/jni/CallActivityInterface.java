/*
 * Lets JNI.callDefaultCodecsSet request a dialog by one of these ids and obtain the Context it
 * needs.
 */
package cz.dorvezo.jni;

import android.content.Context;

public interface CallActivityInterface {
	public static final int DIALOG_CONCURRENT_CALL = 1000;
	public static final int DIALOG_GOOGLE_VOICE_CALL = 1001;
	
	public void createDialog(int id);
	public Context getContext();
}
