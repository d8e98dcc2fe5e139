/*
 * Robolectric tests of the form helpers: FormActivity.getString cleaning plist titles,
 * FormPriorityList parsing, reordering and its addon-dependent row layout, and ListData.fillLists
 * splitting accounts read from an accounts.xml that the test writes into the app's private data
 * directory before the host launches. The priority-list test turns on a global addon flag and
 * turns it off again at its end.
 */
package cz.dorvezo.forms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.jni.JNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

	/** Plist strings lose their localized prefixes and everything after '|'. */
	@Test
	public void getStringStripsPrefixesAndAlternatives() {
		assertEquals("Name", FormActivity.getString("localized:Name|x"));
		assertEquals("Name", FormActivity.getString("localized(key:Name"));
		// Without a colon, the text after the opening parenthesis is kept whole.
		assertEquals("key", FormActivity.getString("localized(key"));
		assertEquals("ab", FormActivity.getString("ab|c"));
		assertEquals("Plain title", FormActivity.getString("Plain title"));
		assertEquals("", FormActivity.getString(""));
	}

	/** A value is trimmed and unknown keys dropped; down swaps inside the list; G.729a has no lock once bought. */
	@Test
	public void priorityListRules() {
		FormPriorityList on = new FormPriorityList(RuntimeEnvironment.getApplication(), "codecs", Arrays.asList("0", "8", "3", "18"),
				Arrays.asList("PCMU", "PCMA", "GSM", "G.729a"));
		// Only ids from the list survive: "99" is dropped and the spaces around "8" are trimmed,
		// giving "0,8,3".
		on.setValue(" 0, 8 ,99,3");
		// A null value leaves the order set just before, as the next assertion shows.
		on.setValue(null);
		assertEquals("0,8,3", on.getValue());
		// Row 0's down arrow swaps it with row 1, so "0,8,3" becomes "8,0,3".
		arrow(on, 0, false).performClick();
		assertEquals("8,0,3", on.getValue());

		JNI.setAddonEnabled(JNI.getG729AddonId(), true);
		on.setValue("18");
		// With the addon enabled, the fourth row holds exactly three views.
		assertEquals(3, ((ViewGroup) on.getChildAt(3)).getChildCount());
		JNI.setAddonEnabled(JNI.getG729AddonId(), false);
	}

	/** The account lists are refilled; incoming allowed only when absent or "0"; "???" without title. */
	@Test
	public void accountLists() throws Exception {
		Application app = Host.setUp();
		File data = app.getDir("data", Context.MODE_PRIVATE);
		try (FileOutputStream out = new FileOutputStream(new File(data, "accounts.xml"))) {
			// Cases: g1 has no title and no incoming element; a1 is enabled with an empty
			// incomingDisabled; a2 is disabled with "0"; a3 lacks the disabled attribute and has
			// "1".
			out.write(("<accounts default=\"a1\"><account id=\"g1\" type=\"gsm\"/>"
					+ "<account id=\"a1\" disabled=\"0\" type=\"sip\"><title>A</title><incomingDisabled/></account>"
					+ "<account id=\"a2\" disabled=\"1\" type=\"sip\"><title>B</title><incomingDisabled>0</incomingDisabled></account>"
					+ "<account id=\"a3\" type=\"sip\"><title>C</title><incomingDisabled>1</incomingDisabled></account></accounts>").getBytes("UTF-8"));
		}
		Host.launch();

		List<ListData> enabled = new ArrayList<ListData>();
		List<ListData> disabled = new ArrayList<ListData>();
		// A stale entry shows that fillLists replaces the contents, since three entries remain,
		// not four.
		enabled.add(new ListData("old", false, "old", false, false));
		ListData.fillLists(enabled, disabled);
		assertEquals(3, enabled.size());
		assertEquals(1, disabled.size());
		ListData gsm = enabled.get(0);
		assertEquals("???", gsm.mTitle);
		assertTrue(gsm.mGSM);
		assertFalse(gsm.mIncomingDisabled);
		// An empty incomingDisabled element (a1) counts as disabled, just like "1" (a3).
		assertTrue(enabled.get(1).mIncomingDisabled);
		assertTrue(enabled.get(2).mIncomingDisabled);
		assertFalse(disabled.get(0).mIncomingDisabled);
	}

	/**
	 * Each row ends with its up arrow and then its down arrow, so the last child is down and the
	 * one before it is up.
	 */
	private static android.view.View arrow(FormPriorityList list, int row, boolean up) {
		ViewGroup r = (ViewGroup) list.getChildAt(row);
		return r.getChildAt(r.getChildCount() - (up ? 2 : 1));
	}
}
