package cz.dorvezo.jni;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import cz.dorvezo.softphone.R;

/**
 * The dialogs that JNI asks a calling screen to show through CallActivityInterface.
 */
public class CallDialogs {

	/**
	 * Returns null for ids other than the CallActivityInterface dialogs.
	 */
	public static Dialog createDialog(Context context, int id) {
		int title;
		int message;
		switch (id) {
		case CallActivityInterface.DIALOG_CONCURRENT_CALL:
			title = R.string.call_active;
			message = R.string.only_one_call;
			break;
		case CallActivityInterface.DIALOG_GOOGLE_VOICE_CALL:
			title = R.string.google_voice;
			message = R.string.starting_google_voice_call;
			break;
		default:
			return null;
		}
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).create();
	}
}
