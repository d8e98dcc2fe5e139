/*
 * Shows a compact incoming-call prompt as a system alert window above other apps, naming the
 * account and the caller's username. Decline rejects the call and finishes; answer accepts it with
 * default codecs and opens the call screen, or finishes if that fails. While the prompt is open, a
 * call listener closes it when this call is missed and rejects any further incoming call.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallListener;
import cz.dorvezo.jni.Contact;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class DeclineAcceptCallActivity extends SoftphoneActivity {

	public static final String INTENT_CALL_ID = "INTENT_EXTRA_NUMBER";
	public static final String INTENT_EXTRA_ACCOUNT = "INTENT_EXTRA_ACCOUNT";

	String mCallId;
	String mNumber = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// The system alert window type lets the prompt appear over other applications; this type
		// usually requires the overlay permission.
		lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lp.token = null;
		getWindow().setAttributes(lp);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// Title removal has to be requested before setContentView, which Android enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.decline_answer_call);

		Bundle extras = getIntent().getExtras();
		// The account extra is resolved through JNI before its title is read from the account
		// data.
		String account = JNI.getAccount(extras.getString(INTENT_EXTRA_ACCOUNT));

		Account accountData = new Account(account);

		String accountTitle = accountData.mMap.get("title");
		setTextViewString(R.id.decline_answer_account, accountTitle);

		mCallId = extras.getString(INTENT_CALL_ID);
		Contact contact = JNI.getContact(mCallId);
		// mNumber stays empty when the contact or its username is unknown, so the number field
		// then shows blank text.
		if ((contact != null) && (contact.mUsername != null)) {
			mNumber = contact.mUsername;
		}
		setTextViewString(R.id.decline_answer_number, mNumber);

		Button declineButton = (Button) findViewById(R.id.decline_answer_decline);

		declineButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						JNI.rejectIncomingCall(mCallId);
						// Releases the wake hold since no call continues after rejecting.
						Util.makeSleepPossible();

						/*
						 * hide activity
						 */
						finish();
					}
				});

		Button answerButton = (Button) findViewById(R.id.decline_answer_answer);

		answerButton
				.setOnClickListener(new android.view.View.OnClickListener() {
					public void onClick(View v) {
						JNI.log2("DeclineAcceptActivity - accepting call in the gui");
						CallData callData = JNI.answerIncomingCallDefaultCodecsSet(mCallId,
								DeclineAcceptCallActivity.this, mNumber);
						// A null result means the answer failed, so the prompt is closed without
						// opening the call screen.
						if (callData == null) {
							JNI.log2("JNI.answerIncomingCallDefaultCodecsSet returns null");
							finish();
						} else {
							Util.startCallActivity(DeclineAcceptCallActivity.this, callData);
						}
					}
				});

		JNI.notifyIncomingRinging(mCallId);

		// Replaces the shared observer's call listener while this prompt exists, still forwarding
		// each state change to the standard callback.
		Registration.observer.setOnCallListener(new CallListener() {
			public void onCallStateChanged(String callId, int state) {
				Registration.standardCallCallback(state);

				// Only a missed state for this prompt's own call closes it.
				if ((state == Observer.CALL_STATE_INCOMMING_MISSED) && callId.equals(mCallId)) {
					finish();
				}
			}

			public void onIncomingCall(String account, String callId) {
				/*
				 * a further incoming call while this one is pending is rejected
				 */
				JNI.rejectIncomingCall(callId);
			}
		});
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Whatever activity was started for a result, the prompt closes when it returns.
		finish();
	}
}
