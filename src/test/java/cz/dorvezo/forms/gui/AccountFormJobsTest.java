/*
 * Robolectric tests that drive the account screens end to end against the stub host and engine.
 * Before each test the main tab is launched, and the dialer's settings button and then SIP
 * accounts are tapped, leaving SipAccountsActivity open. Each activity a tap starts is taken in
 * order with next, which builds it and keeps its intent in started; results from child screens are
 * handed back by hand through receiveResult. Accounts are either created straight in the core with
 * add or typed into forms, and refresh makes the list screen show the core's current accounts.
 */
package cz.dorvezo.forms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.provider.Contact;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.NewAccountListActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsActivity;
import cz.dorvezo.softphone.SipAccountsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import stubs.engine.Engine;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountFormJobsTest {
	private Application app;
	private ActivityController<SipAccountsActivity> screen;
	private SipAccountsActivity accounts;
	/**
	 * Intent of the activity last taken by next; pick uses it as the request its result answers,
	 * and j20 reads its extras.
	 */
	private Intent started;

	@Before
	public void openAccounts() throws Exception {
		app = Host.setUp();
		MainTabActivity main = Host.launch().get();
		// The dialer is a tab kept by the LocalActivityManager under "dialerId"; its settings
		// button starts SettingsActivity, which next then builds.
		main.getLocalActivityManager().getActivity("dialerId").findViewById(R.id.dial_settings).performClick();
		next(SettingsActivity.class).get().findViewById(R.id.settings_sip_accounts).performClick();
		screen = next(SipAccountsActivity.class);
		accounts = screen.get();
	}

	/** Enabled and disabled lists, default by tapping a title, edit form with disable, enable (refused while a field fails) and delete. */
	@Test
	public void j19_sipAccounts() throws Exception {
		// Two enabled accounts and one disabled, created in the core without a form.
		add("a1", "Alpha", false);
		add("a2", "Beta", false);
		add("a3", "Gamma", true);
		refresh();
		LinearLayout enabled = accounts.findViewById(R.id.sip_accounts_enabled);
		assertEquals("[Alpha, Beta]", titles(enabled).toString());
		assertEquals("[Gamma]", titles(accounts.findViewById(R.id.sip_accounts_disabled)).toString());
		// Child 0 of a row is the marker image; the next steps show grayout following the default
		// from Alpha to Beta.
		assertEquals(R.drawable.grayout, marker(enabled, 0));

		title(enabled, 1).performClick();
		// Runs the work the tap posted before the default is checked.
		Host.idle();
		assertEquals("a2", JNI.getDefaultAccountId());
		assertEquals(R.drawable.empty, marker(enabled, 0));
		assertEquals(R.drawable.grayout, marker(enabled, 1));

		ActivityController<FormActivity> form = edit(enabled, 1);
		assertEquals("Beta", ((TextView) field(form.get(), "title")).getText().toString());
		// An enabled account's menu holds disable and delete, and nothing else.
		assertMenu(form.get(), R.id.menu_account_disable);
		shadowOf(form.get()).clickMenuItem(R.id.menu_account_disable);
		assertTrue(form.get().isFinishing());
		refresh();
		assertEquals("[Alpha]", titles(enabled).toString());
		// Disabling the default account moves the default to the one still enabled.
		assertEquals("a1", JNI.getDefaultAccountId());

		// Row 1 of the disabled list is Gamma, as the later [Alpha, Gamma] shows; Beta is row 0.
		form = edit(accounts.findViewById(R.id.sip_accounts_disabled), 1);
		assertMenu(form.get(), R.id.menu_account_enable);
		type(form.get(), "username", "");
		shadowOf(form.get()).clickMenuItem(R.id.menu_account_enable);
		// An empty username fails validation: the form stays open and an alert names the field.
		assertFalse(form.get().isFinishing());
		assertEquals("The username is missing.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		type(form.get(), "username", "a3");
		shadowOf(form.get()).clickMenuItem(R.id.menu_account_enable);
		refresh();
		assertEquals("[Alpha, Gamma]", titles(enabled).toString());

		form = edit(enabled, 0);
		shadowOf(form.get()).clickMenuItem(R.id.menu_account_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.delete_account), shadowOf(dialog).getMessage());
		// The account is only deleted after the positive button of the confirmation; the default
		// then falls to a3.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		refresh();
		assertEquals("[Gamma]", titles(enabled).toString());
		assertNull(JNI.getAccount("a1"));
		assertEquals("a3", JNI.getDefaultAccountId());
	}

	/** Generic SIP form with the validation dialog, and a provider from the downloaded list, its form fetched over HTTPS; both register. */
	@Test
	public void j20_newAccount() throws Exception {
		accounts.findViewById(R.id.sip_accounts_add_new).performClick();
		NewAccountListActivity list = providers();
		ViewGroup table = list.findViewById(R.id.providers_table);
		// The generic entry comes first, then the providers of the stub list; texts collects every
		// TextView's text in view order.
		assertEquals("[New SIP account, Blue Voice, Green Tel, Orange Voice]", texts(table, new ArrayList<String>()).toString());
		// Provider icons load in the background, so the test polls until each row shows one.
		waitFor(() -> iconsShown(table));

		pick(list, "New SIP account");
		FormActivity form = next(FormActivity.class).get();
		assertNotNull(find(form.getWindow().getDecorView(), "Enter your SIP account details"));
		type(form, "title", "Home");
		type(form, "username", "alice");
		ok(form);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.validation_error), shadowOf(dialog).getTitle());
		// A missing host fails the same way, under the validation_error title.
		assertEquals("The domain is missing.", shadowOf(dialog).getMessage());
		assertFalse(form.isFinishing());
		type(form, "host", "sip.example");
		ok(form);
		assertTrue(form.isFinishing());

		accounts.findViewById(R.id.sip_accounts_add_new).performClick();
		pick(providers(), "Green Tel");
		form = next(FormActivity.class).get();
		// A provider's form comes from an https path handed over in INTENT_EXTRA_PATH.
		assertTrue(started.getStringExtra("INTENT_EXTRA_PATH").startsWith("https://"));
		ImageView header = first(form.getWindow().getDecorView(), ImageView.class);
		// The first ImageView is the provider's header, filled once its image has loaded.
		waitFor(() -> header.getDrawable() != null);
		type(form, "title", "Green");
		type(form, "username", "bob");
		ok(form);
		assertTrue(form.isFinishing());

		refresh();
		assertEquals("[Home, Green]", titles(accounts.findViewById(R.id.sip_accounts_enabled)).toString());
		String[] all = JNI.getAccounts();
		// all[1] is taken as Green Tel, the second account created; its host comes from the
		// provider's form, not from typing.
		Account green = new Account(all[1]);
		assertEquals("sip.greentel.example", green.mMap.get("host"));
		// Both the generic and the provider account end up registered with the stub engine.
		for (String xml : all)
			assertEquals(Observer.REGISTRATION_STATE_REGISTERED, JNI.getRegistrationState(new Account(xml).mId));
	}

	/** Provider accounts on a call: the balance its provider holds for the user (none for generic SIP); Google Voice's dialog. */
	@Test
	public void providerAccountsOnACall() throws Exception {
		add("a1", "Plain", false);
		String bob = providerAccount("Green Tel", "bob");
		String dave = providerAccount("Green Tel", "dave");
		String carol = providerAccount("Orange Voice", "carol");
		// Two users of the same provider see different balances, so the balance is per user; a1 is
		// a plain SIP account and shows an empty price.
		assertEquals("12.50 EUR", balanceOnCall(bob));
		assertEquals("3.20 EUR", balanceOnCall(dave));
		assertEquals("", balanceOnCall("a1"));

		JNI.setDefaultAccountId(carol);
		// Calling through the Orange Voice account shows the Google Voice dialog, and the call
		// screen is still started, as next asserts.
		Contact.call(accounts, "123");
		assertEquals(app.getString(R.string.google_voice), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		next(CallActivity.class);
	}

	/**
	 * Adds an account through the provider list and its form, with user as both title and
	 * username, and returns the id of the last account in getAccounts.
	 */
	private String providerAccount(String provider, String user) {
		accounts.findViewById(R.id.sip_accounts_add_new).performClick();
		pick(providers(), provider);
		FormActivity form = next(FormActivity.class).get();
		type(form, "title", user);
		type(form, "username", user);
		ok(form);
		String[] all = JNI.getAccounts();
		return new Account(all[all.length - 1]).mId;
	}

	/**
	 * Makes account the default and calls 123; after the stub engine answers, the call timer
	 * showing marks that the price field has had its chance to fill.
	 */
	private String balanceOnCall(String account) {
		JNI.setDefaultAccountId(account);
		Contact.call(accounts, "123");
		CallActivity call = next(CallActivity.class).get();
		assertTrue(Engine.answer());
		waitFor(() -> ((TextView) call.findViewById(R.id.call_time)).length() > 0);
		String balance = ((TextView) call.findViewById(R.id.call_price)).getText().toString();
		assertTrue(Engine.hangUp());
		// Lets the call screen handle the hang-up before the next call starts.
		Host.idle();
		return balance;
	}

	/** Fields of every kind, child panes (advanced, DTMF, codecs with the G.729 lock), lists moved, values kept. */
	@Test
	public void j21_forms() throws Exception {
		add("a1", "Alpha", false);
		refresh();
		ActivityController<FormActivity> edit = edit(accounts.findViewById(R.id.sip_accounts_enabled), 0);
		FormActivity form = edit.get();
		// Password fields mask their text; the username field doesn't.
		assertTrue(((TextView) field(form, "password")).getTransformationMethod() instanceof PasswordTransformationMethod);
		assertFalse(((TextView) field(form, "username")).getTransformationMethod() instanceof PasswordTransformationMethod);
		FormSpinner incoming = (FormSpinner) field(form, "incomingDisabled");
		// The spinner shows labels but stores values: item 1 is saved as "1".
		assertEquals("On", incoming.getSelectedItem());
		incoming.setSelection(1);
		type(form, "username", "changed");

		// A new form built from the same intent shows the edits made before pause and stop.
		edit.pause().stop();
		ActivityController<FormActivity> again = Robolectric.buildActivity(FormActivity.class, edit.getIntent()).setup();
		assertEquals("changed", ((TextView) field(again.get(), "username")).getText().toString());
		assertEquals("1", ((FormSpinner) field(again.get(), "incomingDisabled")).getValue());
		form = again.get();

		// child taps the view with this text and builds the screen it starts.
		ActivityController<FormActivity> advanced = child(form, "Advanced settings", FormActivity.class);
		View adv = advanced.get().getWindow().getDecorView();
		// The pane's help texts and labels are plain TextViews found by their text.
		assertNotNull(find(adv, "When empty, no STUN server is used."));
		assertNotNull(find(adv, "SIP listening port"));
		FormCheckBox keepAlive = (FormCheckBox) field(advanced.get(), "keepAlive");
		assertTrue(keepAlive.isChecked());
		// keepAlive starts checked; this click turns it off, saved as "Off" below.
		keepAlive.performClick();

		ActivityController<FormActivity> dtmf = child(advanced.get(), "DTMF mode", FormActivity.class);
		FormPriorityList modes = (FormPriorityList) field(dtmf.get(), "dtmfModes");
		FormPriorityList off = (FormPriorityList) field(dtmf.get(), "disabledDtmfModes");
		// Up on row 1 puts info first; then down on the new last row moves rfc2833 out into the
		// disabled list, ahead of inband.
		arrow(modes, 1, true).performClick();
		assertEquals("info,rfc2833", modes.getValue());
		arrow(modes, 1, false).performClick();
		assertEquals("info", modes.getValue());
		assertEquals("rfc2833,inband", off.getValue());
		// The child's OK result is delivered to its parent so the parent keeps the pane's values
		// for its own save.
		returnToParent(dtmf, advanced.get());

		ActivityController<CodecsFormActivity> codecs = child(advanced.get(), "Codecs for Wi-Fi", CodecsFormActivity.class);
		FormPriorityList disabledCodecs = (FormPriorityList) field(codecs.get(), "disabledCodecs");
		// The first disabled codec carries the locked icon; its up arrow moves it into the enabled
		// codecs and empties disabledCodecs.
		assertEquals(R.drawable.locked, shadowOf(((ImageView) ((ViewGroup) disabledCodecs.getChildAt(0)).getChildAt(1)).getDrawable()).getCreatedFromResId());
		arrow(disabledCodecs, 0, true).performClick();
		assertEquals("0,8,3,9,18", ((FormPriorityList) field(codecs.get(), "codecs")).getValue());
		returnToParent(codecs, advanced.get());
		// Advanced returns only after both of its children, and then the main form is saved.
		returnToParent(advanced, form);

		ok(form);
		assertTrue(form.isFinishing());
		// Every change made in the form and its panes reached the saved account.
		Account a = new Account(JNI.getAccount("a1"));
		assertEquals("changed", a.mMap.get("username"));
		assertEquals("1", a.mMap.get("incomingDisabled"));
		assertEquals("Off", a.mMap.get("keepAlive"));
		assertEquals("info", a.mMap.get("dtmfModes"));
		assertEquals("0,8,3,9,18", a.mMap.get("codecs"));
		assertEquals("", a.mMap.get("disabledCodecs"));
	}

	/**
	 * Takes the next start Robolectric recorded, checks its class, and builds and sets up the
	 * activity from that intent; a start can be taken once, so tests take them in the order the
	 * taps made them.
	 */
	private <T extends Activity> ActivityController<T> next(Class<T> cls) {
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, started).setup();
		Host.idle();
		return c;
	}

	private <T extends Activity> ActivityController<T> child(Activity parent, String button, Class<T> cls) {
		find(parent.getWindow().getDecorView(), button).performClick();
		return next(cls);
	}

	/**
	 * Clicks OK in the child and passes its result code and data to the parent as the answer to
	 * the child's own intent.
	 */
	private void returnToParent(ActivityController<? extends Activity> child, Activity parent) {
		Intent request = child.getIntent();
		ok(child.get());
		shadowOf(parent).receiveResult(request, shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
	}

	/**
	 * Waits for Orange Voice, the last provider, which shows the downloaded list has been filled
	 * in.
	 */
	private NewAccountListActivity providers() {
		NewAccountListActivity list = next(NewAccountListActivity.class).get();
		ViewGroup table = list.findViewById(R.id.providers_table);
		waitFor(() -> find(table, "Orange Voice") != null);
		return list;
	}

	/**
	 * The row text sits inside the clickable row, so its parent is clicked; the list's result
	 * reaches accounts with no data, as the answer to the list's intent saved before the click.
	 */
	private void pick(NewAccountListActivity list, String row) {
		Intent request = started;
		((View) find(list.findViewById(R.id.providers_table), row).getParent()).performClick();
		assertTrue(list.isFinishing());
		shadowOf(accounts).receiveResult(request, shadowOf(list).getResultCode(), null);
	}

	/**
	 * Checks up to 200 times, sleeping 25 ms and running the main looper between checks, about
	 * five seconds, then fails if still false.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) {
		for (int n = 0; n < 200 && !done.getAsBoolean(); n++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			Host.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Creates a bare sip account with these values in the core, expecting null back, and saves the
	 * core's data.
	 */
	private static void add(String id, String title, boolean disabled) {
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("title", title);
		v.put("username", id);
		v.put("host", "sip.example");
		assertNull(JNI.createAccount("<account type=\"sip\"/>", v, id, true, false, disabled));
		JNI.savePersistentData();
	}

	/**
	 * Pausing and resuming makes the list screen show the accounts now in the core.
	 */
	private void refresh() {
		screen.pause().resume();
		Host.idle();
	}

	/**
	 * The last child of a row is its edit button.
	 */
	private ActivityController<FormActivity> edit(ViewGroup list, int row) {
		ViewGroup r = (ViewGroup) list.getChildAt(row);
		r.getChildAt(r.getChildCount() - 1).performClick();
		return next(FormActivity.class);
	}

	/**
	 * Builds the options menu by hand and checks it holds item, delete and nothing else.
	 */
	private static void assertMenu(Activity form, int item) {
		RoboMenu menu = new RoboMenu(form);
		form.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(item));
		assertNotNull(menu.findItem(R.id.menu_account_delete));
		assertEquals(2, menu.size());
	}

	/**
	 * A row holds the marker at child 0 and, at child 1, a group whose first child is the title.
	 */
	private static View title(ViewGroup list, int row) {
		return ((ViewGroup) ((ViewGroup) list.getChildAt(row)).getChildAt(1)).getChildAt(0);
	}

	private static int marker(ViewGroup list, int row) {
		return shadowOf(((ImageView) ((ViewGroup) list.getChildAt(row)).getChildAt(0)).getDrawable()).getCreatedFromResId();
	}

	private static List<String> titles(ViewGroup list) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			r.add(((TextView) title(list, i)).getText().toString());
		return r;
	}

	/**
	 * Depth first, so texts come in on-screen order for a vertical layout.
	 */
	private static List<String> texts(View v, List<String> out) {
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/**
	 * Depth-first search for a TextView whose text is exactly text; buttons are TextViews, so they
	 * match too.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static <V extends View> V first(View v, Class<V> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V f = first(((ViewGroup) v).getChildAt(i), cls);
			if (f != null)
				return f;
		}
		return null;
	}

	private static View field(Activity form, String tag) {
		return field(form.getWindow().getDecorView(), tag);
	}

	/**
	 * Depth-first search for the form element whose XML tag is tag, or null.
	 */
	private static View field(View v, String tag) {
		if (v instanceof FormElementGuiBase && tag.equals(((FormElementGuiBase) v).getXmlTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = field(((ViewGroup) v).getChildAt(i), tag);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void type(Activity form, String tag, String text) {
		((TextView) field(form, tag)).setText(text);
	}

	/**
	 * Clicks the view labelled with the OK string, then runs the work it posted.
	 */
	private static void ok(Activity form) {
		find(form.getWindow().getDecorView(), form.getString(R.string.ok)).performClick();
		Host.idle();
	}

	/**
	 * The last two children of a priority-list row are its up and down arrows, in that order.
	 */
	private static View arrow(FormPriorityList list, int row, boolean up) {
		ViewGroup r = (ViewGroup) list.getChildAt(row);
		return r.getChildAt(r.getChildCount() - (up ? 2 : 1));
	}

	/**
	 * Only LinearLayout rows are checked; the icon is the last child of the box two levels down,
	 * and it must be visible and hold a drawable.
	 */
	private static boolean iconsShown(ViewGroup table) {
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof LinearLayout) {
				ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) table.getChildAt(i)).getChildAt(0)).getChildAt(0);
				ImageView icon = (ImageView) box.getChildAt(box.getChildCount() - 1);
				if (icon.getVisibility() != View.VISIBLE || icon.getDrawable() == null)
					return false;
			}
		return true;
	}
}
