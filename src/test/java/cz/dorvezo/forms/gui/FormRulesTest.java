package cz.dorvezo.forms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.forms.data.ArrayFormElement;
import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.forms.data.Tree2FormElement;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Translator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class FormRulesTest {

	/** J21: plist strings lose their localized prefixes and everything after '|'. */
	@Test
	public void getStringStripsPrefixesAndAlternatives() {
		assertEquals("Name", FormActivity.getString("localized:Name|x"));
		assertEquals("Name", FormActivity.getString("localized(key:Name"));
		assertEquals("key", FormActivity.getString("localized(key"));
		assertEquals("ab", FormActivity.getString("ab|c"));
		assertEquals("Plain title", FormActivity.getString("Plain title"));
		assertEquals("", FormActivity.getString(""));
	}

	/** J21: a plist becomes form elements; lookups of the wrong type or of absent keys give null. */
	@Test
	public void plistConversionAndTypedLookups() {
		FormElement root = convert("<plist><dict><key>S</key><string>text</string><key>I</key><integer>7</integer>"
				+ "<key>E</key><string/><key>T</key><true/><key>F</key><false/><key>A</key><array><string>a</string><string>b</string></array>"
				+ "<key>Empty</key><array/><key>D</key><array><dict><key>Type</key><string>X</string></dict></array>"
				+ "<key>Odd</key><date>2020</date><key>S</key><string>second</string><key>Last</key></dict></plist>");
		assertEquals("text", root.getStringValue("S"));
		assertEquals("7", root.getStringValue("I"));
		assertEquals("", root.getStringValue("E"));
		assertEquals(Boolean.TRUE, root.getBooleanValue("T"));
		assertEquals(Boolean.FALSE, root.getBooleanValue("F"));
		assertEquals(Arrays.asList("a", "b"), root.getArrayStringValue("A"));
		assertEquals(0, root.getArrayStringValue("Empty").size());
		assertEquals("X", ((ArrayFormElement) root.getValue("D")).mElements.get(0).getStringValue("Type"));

		assertNull(root.getStringValue("T"));
		assertNull(root.getBooleanValue("S"));
		assertNull(root.getArrayStringValue("S"));
		assertNull(root.getArrayStringValue("D"));
		assertNull(root.getValue("Odd"));
		assertNull(root.getValue("Last"));
		assertNull(root.getStringValue("Missing"));

		assertEquals("x", convert("<dict><key>k</key><string>x</string></dict>").getStringValue("k"));
		assertTrue(convert("<plist><array/></plist>").mAttrs.isEmpty());
		Tree account = tree("<account><core><host>h</host></core><newaccount><dict><key>k</key><string>n</string></dict></newaccount></account>");
		assertEquals("n", Tree2FormElement.convertAccount(account, FormActivity.NEWACCOUNT).getStringValue("k"));
		assertTrue(Tree2FormElement.convertAccount(account, FormActivity.EDITACCOUNT).mAttrs.isEmpty());
		assertTrue(Tree2FormElement.convertAccount(account, null).mAttrs.isEmpty());
	}

	/** J21: up on the top row and down on the bottom row move an item into the paired list; G.729a is locked until bought. */
	@Test
	public void priorityListMoves() {
		Application app = RuntimeEnvironment.getApplication();
		List<String> keys = Arrays.asList("0", "8", "3", "18");
		List<String> names = Arrays.asList("PCMU", "PCMA", "GSM", "G.729a");
		FormPriorityList on = new FormPriorityList(app, "codecs", keys, names);
		FormPriorityList off = new FormPriorityList(app, "disabledCodecs", keys, names);
		on.setOther(off);
		off.setOther(on);
		on.setValue(" 0, 8 ,99,3");
		off.setValue(null);
		assertEquals("0,8,3", on.getValue());
		assertEquals("", off.getValue());

		arrow(on, 1, true).performClick();
		assertEquals("8,0,3", on.getValue());
		arrow(on, 1, false).performClick();
		assertEquals("8,3,0", on.getValue());
		arrow(on, 0, true).performClick();
		assertEquals("3,0", on.getValue());
		assertEquals("8", off.getValue());
		arrow(on, 1, false).performClick();
		assertEquals("3", on.getValue());
		assertEquals("0,8", off.getValue());
		arrow(off, 0, true).performClick();
		assertEquals("3,0", on.getValue());
		assertEquals("8", off.getValue());
		assertEquals(3, ((ViewGroup) on.getChildAt(1)).getChildCount());

		JNI.setAddonEnabled(JNI.getG729AddonId(), false);
		off.setValue("18");
		ViewGroup row = (ViewGroup) off.getChildAt(1);
		assertEquals(R.drawable.locked, org.robolectric.Shadows.shadowOf(((ImageView) row.getChildAt(1)).getDrawable()).getCreatedFromResId());
		JNI.setAddonEnabled(JNI.getG729AddonId(), true);
		arrow(off, 1, false).performClick();
		assertEquals("18,3,0", on.getValue());
		assertEquals(3, ((ViewGroup) on.getChildAt(0)).getChildCount());
		JNI.setAddonEnabled(JNI.getG729AddonId(), false);
	}

	/** J19: only disabled="1" disables an account; missing attributes read as empty; unparsable XML leaves no map. */
	@Test
	public void accountParsing() {
		Account a = new Account("<account id=\"x\" disabled=\"1\" type=\"gsm\"><title>T</title><title>U</title><host/></account>");
		assertEquals("x", a.mId);
		assertTrue(a.mDisabled);
		assertTrue(a.isGsm());
		assertEquals("U", a.mMap.get("title"));
		assertEquals("", a.getNotNull("host"));
		assertEquals("", a.getNotNull("username"));
		assertFalse(new Account("<account disabled=\"true\"/>").mDisabled);
		assertFalse(new Account("<account disabled=\"0\"/>").mDisabled);
		Account bare = new Account("<account/>");
		assertFalse(bare.mDisabled);
		assertEquals("", bare.mId);
		assertEquals("", bare.mType);
		assertFalse(bare.isGsm());
		assertNull(new Account("not xml").mMap);
	}

	/**
	 * J19, J20: the account lists (default flag, incoming rule, "???" title), a new account from
	 * simple XML over the template, and the translation of form titles.
	 */
	@Test
	public void accountListsTemplateAndTranslation() throws Exception {
		Application app = Host.setUp();
		File data = app.getDir("data", 0);
		try (FileOutputStream out = new FileOutputStream(new File(data, "accounts.xml"))) {
			out.write(("<accounts default=\"a1\"><account id=\"g1\" type=\"gsm\"/>"
					+ "<account id=\"a1\" disabled=\"0\" type=\"sip\"><title>A</title><incomingDisabled/></account>"
					+ "<account id=\"a2\" disabled=\"1\" type=\"sip\"><title>B</title><incomingDisabled>0</incomingDisabled></account>"
					+ "<account id=\"a3\" type=\"sip\"><title>C</title><incomingDisabled>1</incomingDisabled></account></accounts>").getBytes("UTF-8"));
		}
		Host.launch();

		List<ListData> enabled = new ArrayList<ListData>();
		List<ListData> disabled = new ArrayList<ListData>();
		enabled.add(new ListData("old", false, "old", false, false));
		ListData.fillLists(enabled, disabled);
		assertEquals(3, enabled.size());
		assertEquals(1, disabled.size());
		ListData gsm = enabled.get(0);
		assertEquals("???", gsm.mTitle);
		assertTrue(gsm.mGSM);
		assertFalse(gsm.mDef);
		assertFalse(gsm.mIncomingDisabled);
		assertTrue(enabled.get(1).mDef);
		assertTrue(enabled.get(1).mIncomingDisabled);
		assertTrue(enabled.get(2).mIncomingDisabled);
		assertFalse(disabled.get(0).mIncomingDisabled);
		assertFalse(disabled.get(0).mDef);

		assertNull(JNI.createNewAccountFromSimpleXml("<account><username>carol</username><title>Mine</title></account>"));
		String[] all = JNI.getAccounts();
		assertEquals(5, all.length);
		Account made = new Account(all[4]);
		assertEquals("Mine", made.mMap.get("title"));
		assertEquals("carol", made.mMap.get("username"));
		assertEquals("sip.vendor.example", made.mMap.get("host"));
		assertEquals("300", made.mMap.get("expires"));
		assertFalse(made.mDisabled);
		assertNotNull(JNI.createNewAccountFromSimpleXml("<account><title>No user</title></account>"));
		assertEquals(5, JNI.getAccounts().length);

		Translator.init(app);
		for (Field f : R.string.class.getFields())
			if (f.getName().startsWith("src_")) {
				int translated = R.string.class.getField(f.getName().substring(4)).getInt(null);
				assertEquals(f.getName(), app.getString(translated), Translator.translate(app.getString(f.getInt(null))));
			}
		assertEquals("Not a form title", Translator.translate("Not a form title"));
	}

	private static Tree tree(String xml) {
		Tree t = new Tree();
		assertTrue(t.load(xml));
		return t;
	}

	private static FormElement convert(String xml) {
		return Tree2FormElement.convertPlist(tree(xml));
	}

	private static android.view.View arrow(FormPriorityList list, int row, boolean up) {
		ViewGroup r = (ViewGroup) list.getChildAt(row);
		return r.getChildAt(r.getChildCount() - (up ? 2 : 1));
	}
}
