/*
 * Robolectric tests of how registration state reaches the UI and how the engine starts. Accounts
 * are created through JNI.createAccount, and SoftphoneObserver.createDefaultAccountNotification
 * turns an account id and state into an account name, a state text, a call permission and two
 * icons. Registration.observer forwards changes only for the default account. JNI.init prepares
 * the data path, and Registration.initialize runs once per process, copying raw resources
 * according to a mark kept in the "REGISTRATION_PREFERENCES" shared preferences.
 */
package cz.dorvezo.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.softphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {

	/**
	 * Creates an account from a property map; the username is "u" plus the id, and a null result
	 * means the engine accepted it.
	 */
	private static void account(String id, String title, String incomingDisabled) {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("title", title);
		v.put("username", "u" + id);
		v.put("host", "sip.example");
		v.put("incomingDisabled", incomingDisabled);
		assertNull(JNI.createAccount("<account/>", v, id, true, false, false));
	}

	/** The default account's texts, call button and icons follow its state. */
	@Test
	public void defaultAccountNotification() throws Exception {
		Application app = Host.setUp();
		Host.launch();
		// With no account yet, the id "x" matches nothing, so even a registered state yields the
		// no-provider text and the red phone icon.
		RegistrationNotification none = SoftphoneObserver.createDefaultAccountNotification("x", Observer.REGISTRATION_STATE_REGISTERED);
		assertEquals(app.getString(R.string.no_provider), none.mRegistrationName);
		assertEquals(R.drawable.phonered, none.mTopBarIconResource);

		account("in", "Both", "0");
		account("out", "Out", "1");
		int[] states = {Observer.REGISTRATION_STATE_REGISTERED, Observer.REGISTRATION_STATE_NOT_REGISTERED,
				Observer.REGISTRATION_STATE_REGISTERIG, Observer.REGISTRATION_STATE_ERROR};
		// One row per account and two entries per state, in the order of states: the dialer icon
		// at 2*s and the top bar icon at 2*s+1. For example, account "out" while not registered
		// (a=1, s=1) expects conn_indicator_out and phonegreen.
		int[][] icons = {
				{R.drawable.conn_indicator_inout, R.drawable.phonegreen2, R.drawable.conn_indicator_out, R.drawable.phonegreen,
						R.drawable.conn_indicator_changing_inout, R.drawable.phoneyellow2, R.drawable.conn_indicator_err, R.drawable.phonered},
				{R.drawable.conn_indicator_out, R.drawable.phonegreen, R.drawable.conn_indicator_out, R.drawable.phonegreen,
						R.drawable.conn_indicator_changing_out, R.drawable.phoneyellow, R.drawable.conn_indicator_err, R.drawable.phonered}};
		String[] ids = {"in", "out"};
		for (int a = 0; a < 2; a++)
			for (int s = 0; s < states.length; s++) {
				RegistrationNotification n = SoftphoneObserver.createDefaultAccountNotification(ids[a], states[s]);
				String at = ids[a] + " state " + states[s];
				assertEquals(at, a == 1, n.mIncomingDisabled);
				// Calling is allowed while registered or not registered, but not while registering
				// or after an error.
				assertEquals(at, states[s] == Observer.REGISTRATION_STATE_REGISTERED || states[s] == Observer.REGISTRATION_STATE_NOT_REGISTERED, n.mCanCall);
				assertArrayEquals(at, new int[] {icons[a][2 * s], icons[a][2 * s + 1]}, new int[] {n.mDialerIconResource, n.mTopBarIconResource});
				assertEquals(at, Observer.getRegistrationStateName(states[s], app), n.mRegistrationName);
			}
		// -1 is none of the tested states; it yields the started text together with the account's
		// title.
		RegistrationNotification started = SoftphoneObserver.createDefaultAccountNotification("out", -1);
		assertEquals("Out", started.mAccountName);
		assertEquals(app.getString(R.string.program_has_been_started), started.mRegistrationName);
	}

	/** Registration changes of other accounts than the default one reach no listener. */
	@Test
	public void onlyDefaultAccountNotifies() throws Exception {
		Host.setUp();
		Host.launch();
		account("a", "A", "0");
		account("b", "B", "0");
		Host.idle();
		// The first account created became the default.
		assertEquals("a", JNI.getDefaultAccountId());
		final List<RegistrationNotification> heard = new ArrayList<RegistrationNotification>();
		Registration.observer.setOnRegistrationListener(new RegistrationListener() {
			public void onRegistrationStateChanged(RegistrationNotification n) {
				heard.add(n);
			}
		});
		Registration.observer.onRegistrationStateChanged("b", Observer.REGISTRATION_STATE_REGISTERED);
		assertTrue(heard.isEmpty());
		Registration.observer.onRegistrationStateChanged("a", Observer.REGISTRATION_STATE_ERROR);
		assertEquals(1, heard.size());
		assertEquals("A", heard.get(0).mAccountName);
		assertEquals(R.drawable.conn_indicator_err, heard.get(0).mDialerIconResource);
	}

	/** A plain file at the data path is replaced by a directory at the engine's start. */
	@Test
	public void dataPathBecomesDirectory() throws Exception {
		Application app = Host.setUp();
		// A one-byte plain file occupies the path before the engine starts.
		File data = new File(app.getFilesDir(), "engine");
		try (FileOutputStream out = new FileOutputStream(data)) {
			out.write(1);
		}
		JNI.init(new SoftphoneObserver(), data.getPath(), app.getFilesDir().getPath());
		assertTrue(data.isDirectory());
		File kept = new File(data, "kept");
		assertTrue(kept.createNewFile());
		// A second call finds the directory in place, returns true and keeps its contents.
		assertTrue(JNI.createPathIfDoesNotExist());
		assertTrue(kept.exists());
	}

	/**
	 * The engine starts once per process, and the raw files are copied to the data path
	 * once per version mark (an older or unreadable mark copies them again).
	 */
	@Test
	public void initializeOnceAndCopyFilesOncePerMark() throws Exception {
		Application app = Host.setUp();
		Host.launch();
		assertTrue(Registration.initialized);
		File template = new File(JNI.makePath("accounttemplate.plist"));
		byte[] raw;
		try (InputStream in = app.getResources().openRawResource(R.raw.accounttemplate)) {
			raw = in.readAllBytes();
		}
		// Launching copied the raw template byte for byte.
		assertArrayEquals(raw, Files.readAllBytes(template.toPath()));

		account("a", "A", "0");
		Host.idle();
		// Already initialized in this process, a second call returns false and leaves account "a"
		// registered.
		assertFalse(Registration.initialize(app));
		assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState("a"));

		// By the expected results, an integer 29 counts as current and 28 as older, while the
		// string "29" cannot be read as the integer mark and so forces a copy.
		Object[] marks = {29, 28, "29"};
		boolean[] copied = {false, true, true};
		for (int i = 0; i < marks.length; i++) {
			// The template is cut to one byte, so a fresh copy shows up as a length equal to the
			// raw resource.
			Files.write(template.toPath(), new byte[] {'x'});
			SharedPreferences.Editor e = app.getSharedPreferences("REGISTRATION_PREFERENCES", Context.MODE_PRIVATE).edit();
			e.remove("REGISTRATION_INITIALIZED");
			if (marks[i] instanceof Integer)
				e.putInt("REGISTRATION_INITIALIZED", (Integer) marks[i]);
			else
				e.putString("REGISTRATION_INITIALIZED", (String) marks[i]);
			e.commit();
			// Clearing the flag lets initialize run again as if in a new process.
			Registration.initialized = false;
			assertTrue(Registration.initialize(app));
			assertEquals("mark " + marks[i], copied[i], Files.readAllBytes(template.toPath()).length == raw.length);
		}
	}
}
