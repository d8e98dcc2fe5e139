/*
 * End-to-end Robolectric tests of calling. The host launches MainTabActivity, account() adds a
 * registered account titled "Office", dial() presses dialer keys and call, and the Engine stub
 * answers, rings, reports busy or hangs up. Host.idle runs pending work after each step so that
 * views reflect engine events. Robolectric does not launch started activities; open() takes their
 * intents from the application's queue and builds the matching activity, which is why launch
 * empties that queue first. Results are checked on views, the audio manager, notifications, the
 * JNI log and call history.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.contacts.ContactsStub;
import stubs.engine.Engine;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
	/**
	 * Indexed by digit value, so character c maps to DIGITS[c - '0'].
	 */
	private static final int[] DIGITS = {R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3,
			R.id.dial_button_4, R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7, R.id.dial_button_8, R.id.dial_button_9};

	private Application app;
	private ActivityController<MainTabActivity> main;
	private AudioManager audio;

	@Before
	public void launch() throws Exception {
		app = Host.setUp();
		main = Host.launch();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Drops the intents started during launch so that open() sees only those the test causes.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
	}

	/** Provider, contact name, country, state, timer and codec; record, hold, mute, speaker, DTMF and volume panels; end call. */
	@Test
	public void j12_callScreen() throws Exception {
		account();
		// The stored contact replaces the number with its name on the call screen.
		ContactsStub.addContact(app, "Alice Smith", "+420603123456");
		CallActivity call = dial("+420603123456").get();
		assertEquals("Office", text(call, R.id.call_provider));
		assertEquals("Alice Smith", text(call, R.id.call_number));
		assertEquals("CZE", text(call, R.id.call_country));
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_flag).getVisibility());
		assertEquals(app.getString(R.string.state_ringing), text(call, R.id.call_state));

		assertTrue(Engine.answer());
		Host.idle();
		assertEquals(app.getString(R.string.state_established), text(call, R.id.call_state));
		// The codec text appears asynchronously, so the loop polls every 20 ms for up to 5 s,
		// idling the host each time.
		for (long end = System.currentTimeMillis() + 5000; text(call, R.id.call_codec).isEmpty() && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			Host.idle();
		}
		// Robolectric's network is a mobile one, so the account's 3G codec list applies.
		assertEquals("GSM", text(call, R.id.call_codec));
		// Right after the answer the timer reads under ten seconds, such as "0:03".
		assertTrue(text(call, R.id.call_time).matches("0:0\\d"));

		click(call, R.id.call_record);
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_record_icon).getVisibility());
		click(call, R.id.call_hold);
		assertTrue(JNI.getLog().contains("(hold)"));
		click(call, R.id.call_mute);
		assertEquals(R.drawable.selector_call_mute_diod,
				shadowOf(((ImageView) call.findViewById(R.id.call_mute)).getDrawable()).getCreatedFromResId());
		click(call, R.id.call_speaker);
		assertTrue(audio.isSpeakerphoneOn());

		click(call, R.id.call_keypad);
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_dtmf_butons).getVisibility());
		View five = call.findViewById(R.id.dtmf_button_5);
		// The DTMF key is driven by raw touch events rather than a click; the log shows the digit
		// sent to the callee's SIP address.
		five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		five.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(JNI.getLog().contains("DTMF '5' to sip:+420603123456"));
		// With the keypad open, back is consumed and restores the square buttons instead of
		// leaving the screen.
		assertTrue(call.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_square_butons).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.call_dtmf_butons).getVisibility());
		assertTrue(shadowOf(call).clickMenuItem(R.id.menu_call_volume_settings));
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_volume).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.call_square_butons).getVisibility());
		((SeekBar) call.findViewById(R.id.output_boost_seek_bar)).setProgress(3);
		// Seek bar position 3, set just above, reads back as a playback boost of 4.
		assertEquals(4, PreferenceKeys.getVolumeBoostPlayback());

		click(call, R.id.call_end_call);
		assertTrue(call.isFinishing());
		// The only call in this test is the first history record; recording was switched on, so
		// its file exists.
		CallHistoryRecord record = JNI.getAllHistory()[0];
		assertEquals(CallHistoryRecord.RESULT_ANSWERED, record.result);
		assertTrue(new File(record.recording).isFile());
	}

	/** After busy, retry and close are offered, the route is restored and, remembered, taken again; home leaves the connected call, and its timer stops with the screen. */
	@Test
	public void retryAfterBusyCloseAndHome() throws Exception {
		account();
		// Remembering the route makes the retry take the speaker again after busy turned it off.
		JNI.setOptionValue("rememberLastCallAudioRoute", "1");
		CallActivity call = dial("123").get();
		assertEquals("123", text(call, R.id.call_number));
		// For "123" the country row is hidden but keeps its space.
		assertEquals(View.INVISIBLE, call.findViewById(R.id.call_country_layout).getVisibility());
		click(call, R.id.call_speaker);
		assertTrue(audio.isSpeakerphoneOn());

		assertTrue(Engine.busy());
		Host.idle();
		assertEquals(app.getString(R.string.state_busy), text(call, R.id.call_state));
		assertEquals(View.VISIBLE, call.findViewById(R.id.call_retry_gone_layout).getVisibility());
		assertEquals(View.GONE, call.findViewById(R.id.call_end_call).getVisibility());
		assertFalse(audio.isSpeakerphoneOn());

		click(call, R.id.call_retry);
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(app.getString(R.string.state_ringing), text(call, R.id.call_state));
		assertEquals(View.GONE, call.findViewById(R.id.call_retry_gone_layout).getVisibility());
		// Retry starts a new call, so call data is set again.
		assertNotNull(CallData.getCallData());
		assertTrue(Engine.busy());
		Host.idle();
		click(call, R.id.call_close);
		assertTrue(call.isFinishing());

		ActivityController<CallActivity> home = dial("456");
		CallActivity again = home.get();
		assertTrue(Engine.answer());
		Host.idle();
		// Home finishes the call screen while the call stays connected.
		click(again, R.id.call_home);
		assertTrue(again.isFinishing());
		home.pause().stop().destroy();
		TextView time = again.findViewById(R.id.call_time);
		// The text is cleared, then 1.5 s pass with the screen destroyed; an update still running
		// from that screen would write the time again.
		time.setText("");
		Thread.sleep(1500);
		Host.idle();
		assertEquals("", time.getText().toString());
		// Pausing and resuming the main screen makes it refresh the back-to-call button for the
		// call that is still connected.
		main.pause().resume();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.button_back_to_call).getVisibility());
	}

	/** The prompt shows account and caller; a second call is rejected; Decline, Answer. */
	@Test
	public void j13_incomingCall() {
		account();
		// Engine.ring returns the new call's id, which is used below to read its state.
		String first = Engine.ring(null, "+420777111222");
		ActivityController<DeclineAcceptCallActivity> prompt = prompt();
		assertEquals("Office", text(prompt.get(), R.id.decline_answer_account));
		assertEquals("+420777111222", text(prompt.get(), R.id.decline_answer_number));
		// A second incoming call while the prompt is up starts no activity.
		String second = Engine.ring(null, "999");
		Host.idle();
		assertEquals(Observer.CALL_STATE_INCOMMING_REJECTED, JNI.getCallState(second));
		assertNull(shadowOf(app).peekNextStartedActivity());

		click(prompt.get(), R.id.decline_answer_decline);
		assertTrue(prompt.get().isFinishing());
		assertEquals(Observer.CALL_STATE_INCOMMING_REJECTED, JNI.getCallState(first));
		// The prompt paused the main screen; resuming it lets the next incoming call be routed the
		// same way.
		main.resume();

		String third = Engine.ring(null, "777");
		DeclineAcceptCallActivity p = prompt().get();
		click(p, R.id.decline_answer_answer);
		CallActivity call = open(CallActivity.class).get();
		assertEquals(Observer.CALL_STATE_ESTABLISHED, JNI.getCallState(third));
		assertEquals("777", text(call, R.id.call_number));
		assertEquals(app.getString(R.string.state_established), text(call, R.id.call_state));
		assertTrue(Engine.hangUp());
		Host.idle();
		assertTrue(call.isFinishing());
		// Handing the call screen's result back to the prompt makes the prompt finish too.
		Host.deliverResult(p, call);
		assertTrue(p.isFinishing());
	}

	/** Registration changes update dialer and notification; a call's end state hides back-to-call. */
	@Test
	public void j14_engineEvents() {
		DialerActivity dialer = dialer();
		// Compared trimmed, so surrounding spaces in the view text do not matter.
		assertEquals(app.getString(R.string.no_provider), text(dialer, R.id.main_tab_dialing_left_top_text).trim());
		account();
		assertEquals("Office", text(dialer, R.id.main_tab_dialing_left_top_text).trim());
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.dial_button_call).getVisibility());
		assertEquals(app.getString(R.string.reg_state_registered), notificationText());

		JNI.unregisterAll();
		Host.idle();
		// Without registration the call button disappears and the notification falls back to the
		// unknown state.
		assertEquals(View.GONE, dialer.findViewById(R.id.dial_button_call).getVisibility());
		assertEquals(app.getString(R.string.reg_state_unknown), notificationText());
		JNI.updateAll(false);
		Host.idle();
		assertEquals(app.getString(R.string.reg_state_registered), notificationText());

		dial("123");
		// The screen refreshes the back-to-call button on resume; the busy event below hides it
		// without another resume and clears the call data.
		main.pause().resume();
		View back = main.get().findViewById(R.id.button_back_to_call);
		assertEquals(View.VISIBLE, back.getVisibility());
		assertTrue(Engine.busy());
		Host.idle();
		assertEquals(View.GONE, back.getVisibility());
		assertNull(CallData.getCallData());
	}

	private void account() {
		// A null result means the account was accepted; idling lets its registration complete.
		assertNull(JNI.createNewAccountFromSimpleXml("<account><title>Office</title><username>alice</username>"
				+ "<host>sip.example.org</host></account>"));
		Host.idle();
	}

	private DialerActivity dialer() {
		return (DialerActivity) main.get().getLocalActivityManager().getActivity("dialerId");
	}

	private ActivityController<CallActivity> dial(String number) {
		DialerActivity dialer = dialer();
		// '+' is entered by a long press on 0; every other character must be a digit, or DIGITS is
		// indexed out of range.
		for (char c : number.toCharArray())
			if (c == '+')
				dialer.findViewById(R.id.dial_button_0).performLongClick();
			else
				dialer.findViewById(DIGITS[c - '0']).performClick();
		click(dialer, R.id.dial_button_call);
		return open(CallActivity.class);
	}

	/** The engine's incoming call reaches MainTabActivity, which opens the prompt over it. */
	private ActivityController<DeclineAcceptCallActivity> prompt() {
		Host.idle();
		// The incoming call first starts MainTabActivity, so its intent is handed to the running
		// main screen, which is then paused as it would be under the prompt.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), intent.getComponent().getClassName());
		main.newIntent(intent);
		main.pause();
		return open(DeclineAcceptCallActivity.class);
	}

	private <T extends Activity> ActivityController<T> open(Class<T> cls) {
		Intent intent;
		// Skips intents for other activities and fails if the queue runs out before one for cls
		// appears.
		do {
			intent = shadowOf(app).getNextStartedActivity();
			assertNotNull(cls.getSimpleName() + " was not started", intent);
		} while (!cls.getName().equals(intent.getComponent().getClassName()));
		// setup() drives the activity through create, start, resume and visible.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		Host.idle();
		return controller;
	}

	private String notificationText() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the text of the first notification posted, which these tests take to be the
		// registration status.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static void click(Activity activity, int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// the test; idling then applies the click's effects.
		assertTrue(activity.findViewById(id).performClick());
		Host.idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
