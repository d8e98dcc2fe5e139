/*
 * Robolectric test of the whitelabel flow, run on the stub host, engine and vendor server. With
 * the whitelabel flags set, it launches the main tabs and logs in through the web page. It then
 * edits the account through its form, makes two calls and counts what the vendor server received.
 * The helpers pick started activities from the shadow application's queue and search view trees.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.forms.gui.FormEditText;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.softphone.bramamobile.LoginDialog;
import cz.dorvezo.softphone.bramamobile.WebLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.engine.Engine;
import stubs.host.Host;
import stubs.server.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class WhitelabelJobsTest {

	/** Web login creates the account, template edit, adding only without account, reports once per user, no buy dialog. */
	@Test
	public void j26_whitelabel() throws Exception {
		Application app = Host.setUp();
		// Set before launch so the main tabs start in whitelabel mode, as
		// WhitelableSpecificSettings.initSettings does.
		Settings.whitelabel = true;
		Settings.loginDialogClass = LoginDialog.class;
		MainTabActivity main = Host.launch().get();
		assertNull("no buy dialog", ShadowDialog.getLatestDialog());

		Activity dialer = main.getLocalActivityManager().getActivity("dialerId");
		TextView account = dialer.findViewById(R.id.main_tab_dialing_left_top_text);
		assertEquals("No provider", account.getText().toString().trim());
		dialer.findViewById(R.id.dial_provider).performClick();
		Host.idle();
		open(app, SettingsActivity.class);
		ActivityController<SipAccountsActivity> accounts = open(app, SipAccountsActivity.class);
		View add = accounts.get().findViewById(R.id.sip_accounts_add_new);
		assertTrue(add.isEnabled());

		WebLoginActivity login = open(app, WebLoginActivity.class).get();
		WebView web = login.findViewById(cz.dorvezo.softphone.bramamobile.R.id.login_dialog_web);
		// The page's C query parameter is DES text; decoding it must give the device login (from
		// the host IMEI) and the model.
		String asked = Engine.desDecode(Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("C"));
		assertTrue(asked, asked.startsWith("udid=" + Shop.getLogin(Host.IMEI) + "&model="));
		// The nanoTime suffix gives a new username each run, so the bodies counted at the end name
		// only this run's user.
		String user = "wl" + System.nanoTime();
		String answer = Engine.desEncode("<account><username>" + user + "</username><password>pw</password></account>");
		// Feeds the WebView client a load of the account scheme URL carrying the encoded username
		// and password, which should finish the login activity and add the account.
		shadowOf(web).getWebViewClient().onLoadResource(web, "bramamobilesipinfo://account?C=" + answer);
		Host.idle();
		assertTrue(login.isFinishing());
		assertEquals("Vendor SIP", account.getText().toString().trim());
		assertEquals(View.VISIBLE, dialer.findViewById(R.id.dial_button_call).getVisibility());

		// Pausing and resuming the accounts screen comes before checking the add button and the
		// new row.
		accounts.pause().resume();
		Host.idle();
		assertFalse("adding offered only without account", add.isEnabled());
		ViewGroup row = (ViewGroup) ((LinearLayout) accounts.get().findViewById(R.id.sip_accounts_enabled)).getChildAt(0);
		// The last child of the first enabled row is clicked and must start FormActivity.
		row.getChildAt(row.getChildCount() - 1).performClick();
		FormActivity form = open(app, FormActivity.class).get();
		assertEquals(user, field(form.getWindow().getDecorView(), "username").getValue());
		field(form.getWindow().getDecorView(), "title").setText("My line");
		find(form.getWindow().getDecorView(), "OK").performClick();
		Host.idle();
		assertEquals("My line", account.getText().toString().trim());

		// Each round dials 5 and has the far end answer, then hang up; the idles let posted engine
		// events reach the app.
		for (int i = 0; i < 2; i++) {
			dialer.findViewById(R.id.dial_button_5).performClick();
			dialer.findViewById(R.id.dial_button_call).performClick();
			Host.idle();
			assertTrue(Engine.answer());
			Host.idle();
			assertTrue(Engine.hangUp());
			Host.idle();
		}
		// Two calls were made, yet each report body must arrive exactly once.
		assertEquals(1, reports("/report/registration", "username=" + user + "&domain=sip.vendor.example"));
		assertEquals(1, reports("/report/call", "username=" + user + "&number=5"));
	}

	/**
	 * Counts received bodies equal to body in full; 0 when none match.
	 */
	private static int reports(String path, String body) {
		int n = 0;
		for (String b : VendorServer.received(path))
			n += b.equals(body) ? 1 : 0;
		return n;
	}

	/**
	 * Drains started intents in order: those for other classes are consumed and lost, and the
	 * first match is built, set up and idled. Callers must open activities in the order they were
	 * started, or an AssertionError is thrown.
	 */
	private static <T extends Activity> ActivityController<T> open(Application app, Class<T> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
				Host.idle();
				return c;
			}
		throw new AssertionError(cls.getSimpleName() + " not opened");
	}

	/**
	 * Depth-first search in child order for the form field whose XML tag equals key; null if none.
	 */
	private static FormEditText field(View v, String key) {
		if (v instanceof FormEditText && key.equals(((FormEditText) v).getXmlTag()))
			return (FormEditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			FormEditText f = field(((ViewGroup) v).getChildAt(i), key);
			if (f != null)
				return f;
		}
		return null;
	}

	/**
	 * The same depth-first search for a button whose text equals text exactly.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}
}
