package cz.dorvezo.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
	private Application app;
	private final List<String> heard = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = Host.setUp();
	}

	/** The start time is taken on the first ESTABLISHED only; only end states run the listeners. */
	@Test
	public void standardCallCallback() {
		Registration.listeners.put(CallRulesTest.class, () -> heard.add(String.valueOf(Registration.callState)));
		Registration.callState = Observer.CALL_STATE_RINGING;
		Registration.callStartMilis = 0;
		Registration.standardCallCallback(Observer.CALL_STATE_ESTABLISHED);
		assertTrue(Registration.callStartMilis > 0);
		Registration.callStartMilis = 1;
		Registration.standardCallCallback(Observer.CALL_STATE_ESTABLISHED);
		assertEquals(1, Registration.callStartMilis);
		assertTrue(heard.isEmpty());

		for (int state = 0; state <= 11; state++)
			Registration.standardCallCallback(state);
		assertEquals(Arrays.asList("3", "5", "6", "7", "9", "11"), heard);
	}

	/** Busy, error and terminated clear the call data before the listener hears of them; other states keep it. */
	@Test
	public void observerClearsCallDataOnEndStates() {
		SoftphoneObserver observer = new SoftphoneObserver();
		observer.setOnCallListener(listener());
		List<String> expected = new ArrayList<String>();
		for (int state = 0; state <= 11; state++) {
			CallData.setCallData(new CallData("a", "A", "1", "c", true, false, false, false, false, 0, false));
			observer.onCallStateChanged("c", state);
			expected.add("state " + state + (state == Observer.CALL_STATE_BUSY || state == Observer.CALL_STATE_ERROR || state == Observer.CALL_STATE_TERMINATED ? " cleared" : ""));
		}
		assertEquals(expected, heard);
	}

	/** When the engine refuses to answer, nothing is returned and the audio mode stays. */
	@Test
	public void answerRefused() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setMode(AudioManager.MODE_NORMAL);
		assertNull(JNI.answerIncomingCallDefaultCodecsSet("no-such-call", app, "222"));
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	/** A call starts on the speaker only when the last route was the speaker and remembering it is on. */
	@Test
	public void speakerFollowsRememberedRoute() {
		SharedPreferences route = app.getSharedPreferences("CALL_PROPERTIES", Context.MODE_PRIVATE);
		boolean[][] cases = {{false, false}, {true, false}, {false, true}, {true, true}};
		for (boolean[] c : cases) {
			route.edit().putBoolean("PROPERTY_AUDIO_ROUTE", c[0]).commit();
			JNI.setOptionValue("rememberLastCallAudioRoute", c[1] ? "1" : "0");
			assertEquals(Arrays.toString(c), c[0] && c[1], CallData.getInstance(app, "a", "A", "1", "c", true).mSpeaker);
		}
	}

	/** Unknown call and registration codes read "?"; incoming and outgoing ringing share a text. */
	@Test
	public void stateNames() {
		assertEquals("?", Observer.getCallStateName(-1, app));
		assertEquals("?", Observer.getRegistrationStateName(-1, app));
		assertEquals(Observer.getCallStateName(Observer.CALL_STATE_RINGING, app),
				Observer.getCallStateName(Observer.CALL_STATE_INCOMMING_RINGING, app));
	}

	private CallListener listener() {
		return new CallListener() {
			@Override
			public void onCallStateChanged(String callId, int state) {
				heard.add("state " + state + (CallData.getCallData() == null ? " cleared" : ""));
			}

			@Override
			public void onIncomingCall(String id, String call) {
			}
		};
	}
}
