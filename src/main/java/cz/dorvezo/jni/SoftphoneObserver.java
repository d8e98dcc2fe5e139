/*
 * Receives call-state, registration and incoming-call callbacks from the native layer, reports to
 * the whitelabel shop, and passes each event on to the optional listeners. Registration events for
 * the default account become a RegistrationNotification. That notification carries the account
 * title, whether calls are possible, and dialer and top-bar icons chosen from the state and the
 * account's incoming setting. It is posted through Util.simpleNotify and then handed to the
 * registration listener. Both listener fields are set through setters, and a null listener is
 * skipped.
 */
package cz.dorvezo.jni;

import android.content.Context;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

public class SoftphoneObserver extends Observer {
	/**
	 * Receives the default account's notification after the system notification has been posted;
	 * null means nobody is told.
	 */
	private RegistrationListener mRegistrationListener;
	/**
	 * Told of every call state change and of each incoming call that is not rejected; may be null.
	 */
	private CallListener mCallListener;

	/**
	 * The switch does state-specific work first, and the listener is called afterwards for every
	 * state; states not listed go straight to the listener.
	 */
	public void onCallStateChanged(String callId, int state) {
		switch (state) {
		// Terminated, error and busy clear the stored call data before the listener below is told.
		case CALL_STATE_TERMINATED:
		case CALL_STATE_ERROR:
		case CALL_STATE_BUSY:
			CallData.setCallData(null);
			break;

		case CALL_STATE_ESTABLISHED:
			// In whitelabel builds the report uses the default account's username, not the account
			// of this call, and the remote side's username from the contact for callId.
			if (Settings.whitelabel) {
				String accId = JNI.getDefaultAccountId();
				String account = JNI.getAccount(accId);
				Account acct = new Account(account);
				String username = acct.mMap.get("username");
				if (Shop.shouldWhitelablePostCall(username)) {
					Contact contact = JNI.getContact(callId);
					// The post is recorded through Shop right after it is sent, so the next
					// shouldWhitelablePostCall decision can take it into account.
					JNI.postCall(username, contact.mUsername);
					Shop.saveWhitelableUserCall(username);
				}
			}
			break;
		}
		if (mCallListener != null) {
			mCallListener.onCallStateChanged(callId, state);
		}
	}

	/**
	 * Resource strings and icons are taken from the running SoftphoneService instance; the
	 * returned object is always non-null.
	 */
	public static RegistrationNotification createDefaultAccountNotification(String accountId, int state) {
		Context context = SoftphoneService.getInstance();
		RegistrationNotification out = new RegistrationNotification();

		out.mProvidersCount = JNI.getEnabledAccounts().length;
		// With no enabled accounts, accountId and state are ignored: calls are off, error icons
		// are shown, and the no-provider text serves as both account name and registration name.
		if (out.mProvidersCount == 0) {
			out.mAccountName = context.getString(R.string.no_provider);
			out.mCanCall = false;
			out.mDialerIconResource = R.drawable.conn_indicator_err;
			out.mRegistrationName = out.mAccountName;
			out.mTopBarIconResource = R.drawable.phonered;
		} else {
			Account act = new Account(JNI.getAccount(accountId));
			out.mAccountName = act.mMap.get("title");
			// Calls are allowed only when registered or not registered.
			out.mCanCall = (state == REGISTRATION_STATE_REGISTERED || state == REGISTRATION_STATE_NOT_REGISTERED);

			// A missing title becomes empty so that the later contains check and any display code
			// never see null.
			if (out.mAccountName == null) {
				out.mAccountName = "";
			}

			String incomingDisabled = act.mMap.get("incomingDisabled");
			// Any value other than a missing one or "0" counts as disabled; for example "1" gives
			// out-only icons.
			out.mIncomingDisabled = incomingDisabled != null && !incomingDisabled.equals("0");
			// With incoming disabled, registered and not registered share out-only icons. In the
			// branch below, registered gets in-and-out icons.
			if (out.mIncomingDisabled) {
				switch (state) {
				case REGISTRATION_STATE_REGISTERED:
					out.mDialerIconResource = R.drawable.conn_indicator_out;
					out.mTopBarIconResource = R.drawable.phonegreen;
					break;
				case REGISTRATION_STATE_NOT_REGISTERED:
					out.mDialerIconResource = R.drawable.conn_indicator_out;
					out.mTopBarIconResource = R.drawable.phonegreen;
					break;
				case REGISTRATION_STATE_DISCOVERING:
				case REGISTRATION_STATE_REGISTERIG:
				// State -1 also gets the program-started text below instead of a state name, and
				// here it shares the transitional icons.
				case -1:
				case REGISTRATION_STATE_UNREGISTERIG:
					out.mDialerIconResource = R.drawable.conn_indicator_changing_out;
					out.mTopBarIconResource = R.drawable.phoneyellow;
					break;
				// Every other state code gets the error icons; mCanCall is already false for
				// these.
				default:
					out.mDialerIconResource = R.drawable.conn_indicator_err;
					out.mTopBarIconResource = R.drawable.phonered;
					break;
				}
			} else {
				switch (state) {
				case REGISTRATION_STATE_REGISTERED:
					out.mDialerIconResource = R.drawable.conn_indicator_inout;
					out.mTopBarIconResource = R.drawable.phonegreen2;
					break;
				case REGISTRATION_STATE_NOT_REGISTERED:
					out.mDialerIconResource = R.drawable.conn_indicator_out;
					out.mTopBarIconResource = R.drawable.phonegreen;
					break;
				case REGISTRATION_STATE_DISCOVERING:
				case REGISTRATION_STATE_REGISTERIG:
				case -1:
				case REGISTRATION_STATE_UNREGISTERIG:
					out.mDialerIconResource = R.drawable.conn_indicator_changing_inout;
					out.mTopBarIconResource = R.drawable.phoneyellow2;
					break;
				default:
					out.mDialerIconResource = R.drawable.conn_indicator_err;
					out.mTopBarIconResource = R.drawable.phonered;
					break;
				}
			}
			out.mRegistrationName = (state == -1 ? context.getResources().getString(R.string.program_has_been_started)
					: Observer.getRegistrationStateName(state, context));

			// Extra logging happens only for accounts whose title contains this substring.
			if (out.mAccountName.contains("akr")) {
				JNI.log3("RegState: " + out.mAccountName + " " + accountId + " " + out.mRegistrationName + " " + out.mDialerIconResource);
			}
		}

		return out;
	}

	/**
	 * Queries the default account and its current state from JNI, so the display can be built
	 * without waiting for an event.
	 */
	public static RegistrationNotification createDefaultAccountNotification() {
		String accountId = JNI.getDefaultAccountId();
		int state = JNI.getRegistrationState(accountId);

		return createDefaultAccountNotification(accountId, state);
	}

	/**
	 * Returns null for any account that is not the default, including when no default is set.
	 */
	private static RegistrationNotification createNotification(String accountId, int state) {
		String defaultAccountId = JNI.getDefaultAccountId();
		// ignore other than default account notifications
		return ((defaultAccountId != null) && defaultAccountId.equals(accountId)) ? createDefaultAccountNotification(accountId, state) : null;
	}

	public void onRegistrationStateChanged(String accountId, int state) {
		// The registration report is sent only when registered. Host is used first and proxy second, so
		// domain can still be null.
		if (Settings.whitelabel && state == REGISTRATION_STATE_REGISTERED) {
			String account = JNI.getAccount(accountId);
			Account acct = new Account(account);
			String username = acct.mMap.get("username");
			if (Shop.shouldWhitelablePostRegistration(username)) {
				String domain = acct.mMap.get("host");
				if (domain == null) {
					domain = acct.mMap.get("proxy");
				}
				JNI.postRegistration(username, domain);
				Shop.saveWhitelableUserRegistration(username);
			}
		}
		// The whitelabel report above runs for any account, but the notification and listener are
		// only reached for the default account.
		RegistrationNotification out = createNotification(accountId, state);
		if (out != null) {
			Util.simpleNotify(SoftphoneService.getInstance(), out);
			if (mRegistrationListener != null) {
				mRegistrationListener.onRegistrationStateChanged(out);
			}
		}
	}

	public void onIncomingCall(String accountId, String callId) {
		int callCount = JNI.getActiveCallCount();
		// With 2 or more active calls the new call is rejected and the listener is never told; 0
		// or 1 passes it on.
		if (callCount > 1) {
			JNI.log2("Rejecting incoming call, getActiveCallCount() = " + callCount + " > 0. " + "(" + accountId + "," + callId + ")");
			JNI.rejectIncomingCall(callId);
			return;
		}
		if (mCallListener != null) {
			mCallListener.onIncomingCall(accountId, callId);
		}
	}

	/**
	 * Replaces any earlier listener; passing null detaches it.
	 */
	public void setOnCallListener(CallListener listener) {
		mCallListener = listener;
	}

	public void setOnRegistrationListener(RegistrationListener listener) {
		mRegistrationListener = listener;
	}
}
