/*
 * Robolectric tests that drive the dialer tab of MainTabActivity as a user would: tapping keypad
 * keys, pressing Call, clicking the provider icon, the Settings button and menu items. Each check
 * reads back the shown text, visibility, drawables, started intents, dialogs and engine state
 * through JNI. Each test launches the main activity and passes it to open, which finds the hosted
 * dialer and drops intents started during launch. The tap and click helpers call Host.idle after
 * every action, so queued work is done before the next assertion. Accounts come from a short XML
 * through JNI and are read back by index.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.service.SoftphoneService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.Engine;
import stubs.host.Host;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DialerJobsTest {
	/**
	 * app is set by setUp before every test; main and dialer are replaced on each open call, so
	 * after a relaunch they point at the new activity.
	 */
	private Application app;
	private ActivityController<MainTabActivity> main;
	private DialerActivity dialer;

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
	}

	/**
	 * Looks the dialer up by its tab tag "dialerId" among the hosted activities and clears intents
	 * already started, so nextStarted and the null checks see only what the test itself triggers.
	 */
	private void open(ActivityController<MainTabActivity> controller) {
		main = controller;
		dialer = (DialerActivity) main.get().getLocalActivityManager().getActivity("dialerId");
		shadowOf(app).clearNextStartedActivities();
	}

	/**
	 * Asserts that the XML import returns null, meaning no error, then returns the id at the last
	 * index of getAccounts; it relies on the new account being appended at the end.
	 */
	static String account(String title, String user) {
		String error = JNI.createNewAccountFromSimpleXml("<account><title>" + title + "</title><username>" + user
				+ "</username><password>pw</password><host>sip.example.org</host></account>");
		assertNull(error);
		Host.idle();
		return JNI.getAccountId(JNI.getAccounts().length - 1);
	}

	private View view(int id) {
		return dialer.findViewById(id);
	}

	/**
	 * TextViewWithSwKeyboard is read through its own getText, and any other id is cast to
	 * TextView, so the id must belong to one of these two kinds.
	 */
	private String shown(int id) {
		View v = view(id);
		return v instanceof TextViewWithSwKeyboard ? ((TextViewWithSwKeyboard) v).getText() : ((TextView) v).getText().toString();
	}

	/**
	 * Builds a single-pointer event at (1,1) with zero down and event times; only the action
	 * differs between the down and the up.
	 */
	private void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
	}

	/** Taps keypad keys as a finger does: down (key tone), up (tone off, click). */
	private void tap(String keys) {
		for (char c : keys.toCharArray()) {
			// '*', '#' and '0' have their own ids, and other digits are offset from dial_button_1,
			// so '4' maps to dial_button_1 + 3; this relies on the ids for 1 to 9 being
			// consecutive.
			int id = c == '*' ? R.id.dial_button_asta : c == '#' ? R.id.dial_button_hash : c == '0' ? R.id.dial_button_0 : R.id.dial_button_1 + c - '1';
			View key = view(id);
			touch(key, MotionEvent.ACTION_DOWN);
			touch(key, MotionEvent.ACTION_UP);
			// Idles after each key, so each down and up pair is fully handled before the next key
			// is pressed.
			Host.idle();
		}
	}

	private void click(int id) {
		view(id).performClick();
		Host.idle();
	}

	/**
	 * Takes one pending started intent, fails with "nothing started" when there is none, and
	 * compares the target class by its full name.
	 */
	private Intent nextStarted(Class<?> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Reads the title of the most recent AlertDialog, which must still be showing.
	 */
	private String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		return shadowOf(d).getTitle().toString();
	}

	/** Keypad: taps, long 0, key tones, delete, clear, hardware keys, country. */
	@Test
	public void j06_keypad() {
		open(Host.launch());
		account("Home", "alice");
		// With key tones on, each key down reaches the engine as a tone, so the four taps give
		// tones "12*#". No '+' means no country row, and the clear cross appears once there is
		// text.
		tap("12*#");
		assertEquals("12*#", shown(R.id.dial_text));
		assertEquals("12*#", Engine.tones());
		assertEquals(View.INVISIBLE, view(R.id.dial_country_layout).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.dial_scross).getVisibility());

		// With keyTones set to "0", tapping 3 still types a digit but adds no tone. The text
		// becomes "12*#3", and the two deletes below cut it to "12*".
		JNI.setOptionValue("keyTones", "0");
		tap("3");
		assertEquals("12*#", Engine.tones());

		click(R.id.dial_button_delete);
		click(R.id.dial_button_delete);
		assertEquals("12*", shown(R.id.dial_text));
		click(R.id.dial_scross);
		assertEquals("", shown(R.id.dial_text));
		assertEquals(View.INVISIBLE, view(R.id.dial_scross).getVisibility());

		// A long press on 0 gives "+", taps give "+42", and the hardware KEYCODE_0 down and up
		// gives "+420". The dialer then shows the country row as CZE with the matching flag.
		view(R.id.dial_button_0).performLongClick();
		Host.idle();
		tap("42");
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
		dialer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0));
		Host.idle();
		assertEquals("+420", shown(R.id.dial_text));
		assertEquals(View.VISIBLE, view(R.id.dial_country_layout).getVisibility());
		assertEquals("CZE", shown(R.id.dial_country));
		assertEquals(R.drawable.flag_cze, shadowOf(((ImageView) view(R.id.dial_flag)).getDrawable()).getCreatedFromResId());
	}

	/** Call: default account, call screen, recall of the last number, concurrent call, Google Voice. */
	@Test
	public void j07_call() throws Exception {
		open(Host.launch());
		account("Home", "alice");
		tap("777123");
		// Calling starts CallActivity, empties the field and leaves one active call whose contact
		// username is the typed number.
		click(R.id.dial_button_call);
		nextStarted(CallActivity.class);
		assertEquals("", shown(R.id.dial_text));
		assertEquals(1, JNI.getActiveCallCount());
		assertEquals("777123", JNI.getContact(callId()).mUsername);

		// Call with an empty field puts the last number back into the field and starts nothing.
		click(R.id.dial_button_call);
		assertEquals("777123", shown(R.id.dial_text));
		assertNull(shadowOf(app).getNextStartedActivity());

		// A second Call while a call is active shows the call_active dialog instead of dialing;
		// the count stays at 1 and the number stays in the field.
		click(R.id.dial_button_call);
		assertEquals(dialer.getString(R.string.call_active), dialogTitle());
		assertEquals(1, JNI.getActiveCallCount());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("777123", shown(R.id.dial_text));

		// After the hang-up, with a Google Voice account as the default, Call shows the
		// google_voice dialog and still starts CallActivity.
		Engine.hangUp();
		Host.idle();
		String gv = googleVoiceAccount();
		JNI.setDefaultAccountId(gv);
		click(R.id.dial_button_call);
		assertEquals(dialer.getString(R.string.google_voice), dialogTitle());
		nextStarted(CallActivity.class);
		assertEquals(1, JNI.getActiveCallCount());
	}

	/**
	 * Creates an account of type gv under the id "gv-1" from a value map, asserts a null result,
	 * idles and returns that id.
	 */
	static String googleVoiceAccount() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("title", "Voice");
		values.put("username", "bob");
		values.put("host", "voice.example.org");
		assertNull(JNI.createAccount("<account type=\"gv\"/>", values, "gv-1", true, false, false));
		Host.idle();
		return "gv-1";
	}

	/**
	 * Reads the call id from the current CallData, which a call placed through the dialer sets.
	 */
	private static String callId() {
		return cz.dorvezo.jni.CallData.getCallData().mCallId;
	}

	/** Registration state: text, icon and call button; the icon opens the picker or Settings. */
	@Test
	public void j08_registrationState() {
		open(Host.launch());
		ImageView icon = (ImageView) view(R.id.dial_provider);
		// Without accounts the top text is a leading space plus no_provider, the Call button is
		// GONE and the icon shows the error indicator.
		assertEquals(" " + dialer.getString(R.string.no_provider), shown(R.id.main_tab_dialing_left_top_text));
		assertEquals(View.GONE, view(R.id.dial_button_call).getVisibility());
		assertEquals(R.drawable.conn_indicator_err, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// With no account the icon opens Settings with CreateProvidersActivity set to true, and
		// Settings passes the same flag on to SipAccountsActivity.
		icon.performClick();
		Intent settings = nextStarted(SettingsActivity.class);
		assertTrue(settings.getBooleanExtra("CreateProvidersActivity", false));
		Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		assertTrue(nextStarted(SipAccountsActivity.class).getBooleanExtra("CreateProvidersActivity", false));

		// After Home and then Work are added, the top text still names Home, Call is visible and
		// the icon switches to conn_indicator_inout.
		account("Home", "alice");
		String work = account("Work", "carol");
		assertEquals(" Home", shown(R.id.main_tab_dialing_left_top_text));
		assertEquals(View.VISIBLE, view(R.id.dial_button_call).getVisibility());
		assertEquals(R.drawable.conn_indicator_inout, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// With accounts, the icon opens ProvidersDialogActivity instead, with one button per
		// account in creation order, so Work is at index 1.
		icon.performClick();
		ProvidersDialogActivity picker = Robolectric.buildActivity(ProvidersDialogActivity.class, nextStarted(ProvidersDialogActivity.class))
				.setup().get();
		LinearLayout rows = picker.findViewById(R.id.providers_dialog_table);
		assertEquals(2, rows.getChildCount());
		Button second = (Button) rows.getChildAt(1);
		assertEquals("Work", second.getText().toString());
		// main is paused while the picker handles the click and resumed afterwards. The picked
		// Work is then expected as the default id and in the top text.
		main.pause();
		second.performClick();
		assertTrue(picker.isFinishing());
		main.resume();
		Host.idle();
		assertEquals(work, JNI.getDefaultAccountId());
		assertEquals(" Work", shown(R.id.main_tab_dialing_left_top_text));
	}

	/** Add the number to contacts. */
	@Test
	public void j09_addToContacts() {
		open(Host.launch());
		tap("604111222");
		// The add button starts ACTION_INSERT with the typed number in the PHONE extra.
		click(R.id.dial_button_add);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, i.getAction());
		assertEquals("604111222", i.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** Menu Exit (unregister all) and Hide (the typed number survives). */
	@Test
	public void j10_exitAndHide() {
		open(Host.launch());
		String id = account("Home", "alice");
		tap("555");

		// Hide finishes the main activity but leaves the account registered. After destroy and
		// relaunch, the typed "555" is shown again.
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_hide);
		assertTrue(main.get().isFinishing());
		assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState(id));
		main.pause().stop().destroy();
		open(Host.launch());
		assertEquals("555", shown(R.id.dial_text));

		// Exit first asks really_exit. Confirming finishes the activity, unregisters the account,
		// leaves no SoftphoneService instance and removes every notification.
		shadowOf(dialer).clickMenuItem(R.id.menu_dialer_exit);
		assertEquals(dialer.getString(R.string.really_exit), dialogTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(main.get().isFinishing());
		assertEquals(Observer.REGISTRATION_STATE_NONE, JNI.getRegistrationState(id));
		assertNull(SoftphoneService.getInstance());
		assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}

	/** Settings button. */
	@Test
	public void j11_settingsButton() {
		open(Host.launch());
		click(R.id.dial_settings);
		// Settings opened from this button starts no further activity, unlike the
		// CreateProvidersActivity path checked in j08_registrationState.
		Robolectric.buildActivity(SettingsActivity.class, nextStarted(SettingsActivity.class)).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Until the service is ready the Settings button does nothing and the state is not read. */
	@Test
	public void beforeServiceReady() throws Exception {
		open(Host.launch());
		account("Home", "alice");
		main.pause().stop().destroy();
		// Host.setUp runs again and the activity is built straight from the launch intent, not
		// through Host.launch. Until Host.startServices is called, Settings starts nothing and the
		// top text is blank after trim; afterwards both work.
		Host.setUp();
		open(Robolectric.buildActivity(MainTabActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup());
		click(R.id.dial_settings);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("", shown(R.id.main_tab_dialing_left_top_text).trim());

		Host.startServices();
		assertEquals(" Home", shown(R.id.main_tab_dialing_left_top_text));
		click(R.id.dial_settings);
		nextStarted(SettingsActivity.class);
	}
}
