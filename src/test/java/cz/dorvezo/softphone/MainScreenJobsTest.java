/*
 * Robolectric tests that drive the main tab screen through the stubbed Host and Engine: each test
 * calls Host.setUp before Host.launch, and Host.idle runs queued work after each action that
 * changes state. Some tests call setUp and launch a second time in the same test to check what a
 * restart keeps: a saved account, the agreed EULA, or a purchase check that runs again.
 * Robolectric only records started activities, so the helpers take intents off the application's
 * started-activity queue and the tests build each target screen from them by hand.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.Engine;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

	/**
	 * Creates an account with a fixed user and host, then idles so the dialer label and the
	 * notification can pick it up. j04 expects the account passed on to the call prompt to be "1",
	 * the id given here.
	 */
	static void addAccount(String title) {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("title", title);
		values.put("username", "alice");
		values.put("host", "sip.example.org");
		// The test expects a null result from createAccount when the account is made without
		// trouble.
		assertNull(JNI.createAccount("", values, "1", true, false, false));
		Host.idle();
	}

	/**
	 * Fails unless exactly one notification is posted, so a second, duplicate notification after a
	 * restart would break the calling test.
	 */
	static Notification onlyNotification(Context context) {
		List<Notification> all = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, all.size());
		return all.get(0);
	}

	/**
	 * String.valueOf turns a missing extra into the text "null" instead of throwing, so a later
	 * assertion fails with a readable value.
	 */
	static String text(Notification n, String key) {
		return String.valueOf(n.extras.getCharSequence(key));
	}

	/**
	 * The dialer is a child activity that the tab host registers under "dialerId"; its top label
	 * shows the account name, trimmed of padding.
	 */
	static String dialerText(MainTabActivity main) {
		return ((TextView) main.getLocalActivityManager().getActivity("dialerId").findViewById(R.id.main_tab_dialing_left_top_text)).getText()
				.toString().trim();
	}

	/**
	 * Every intent popped before a match is thrown away, so a later call cannot find it; returns
	 * null once the queue is empty.
	 */
	static Intent nextStarted(Application app, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return i;
		return null;
	}

	/** The engine starts, three tabs, the dialer and the notification show the default account. */
	@Test
	public void j01_start() throws Exception {
		Application app = Host.setUp();
		MainTabActivity main = Host.launch().get();
		// Launching writes newaccount.plist with some content even before any account exists.
		assertTrue(new File(JNI.makePath("newaccount.plist")).length() > 0);
		assertEquals("No provider", dialerText(main));
		assertEquals("No provider", text(onlyNotification(app), Notification.EXTRA_TITLE));
		addAccount("Office");
		// Saving persists the new account so that it is still there after the second setUp below.
		JNI.savePersistentData();

		Host.setUp();
		main = Host.launch().get();
		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(3, tabs.getChildCount());
		String[] names = {"Dialer", "History", "Contacts"};
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) ((ViewGroup) tabs.getChildAt(i)).getChildAt(1)).getText().toString());
		assertEquals("Office", dialerText(main));
		// The call button shows once an account exists.
		assertEquals(View.VISIBLE, main.getLocalActivityManager().getActivity("dialerId").findViewById(R.id.dial_button_call).getVisibility());
		Notification n = onlyNotification(app);
		assertEquals("Office", text(n, Notification.EXTRA_TITLE));
		assertEquals("Registered", text(n, Notification.EXTRA_TEXT));
	}

	/** The EULA opens on first run; Read loads the terms; Agree stores it and it stays away. */
	@Test
	public void j02_eula() throws Exception {
		Application app = Host.setUp();
		Host.launch();
		// On first run the launch starts the EULA screen; it is built by hand because Robolectric
		// does not start it.
		Intent eula = nextStarted(app, EulaWebActivity.class);
		assertNotNull(eula);
		EulaWebActivity screen = Robolectric.buildActivity(EulaWebActivity.class, eula).setup().get();
		View read = screen.findViewById(R.id.eula_read);
		read.performClick();
		// Read hides its own button after it loads the terms page into the WebView.
		assertEquals(View.GONE, read.getVisibility());
		assertEquals("http://www.terms.example/iphone/terms.php", shadowOf((WebView) screen.findViewById(R.id.eula_web_web)).getLastLoadedUrl());
		screen.findViewById(R.id.eula_agree).performClick();
		assertTrue(screen.isFinishing());

		Host.setUp();
		Host.launch();
		// After Agree the relaunch starts no EULA screen.
		assertNull(nextStarted(app, EulaWebActivity.class));
	}

	/** Unpaid, the buy dialog offers the shop page, the PC way with the login code, and Exit. */
	@Test
	public void j03_purchaseCheck() throws Exception {
		Application app = Host.setUp();
		MainTabActivity main = Host.launch().get();
		// The launch opens the buy dialog because no purchase is recorded.
		AlertDialog buy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(buy.isShowing());
		assertEquals("Please buy", shadowOf(buy).getTitle());

		// The queue is cleared so that the next started activity is the one the Buy button opens.
		shadowOf(app).clearNextStartedActivities();
		buy.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent page = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		String url = page.getDataString();
		assertTrue(url, url.startsWith("https://shop.vendor.example/buy?app=cz.dorvezo.softphone&product=Softphone&login="));

		// Restarting the service runs the unpassed check again and shows the same dialog, so each
		// button can be tried in turn.
		recheck(main);
		assertTrue(buy.isShowing());
		buy.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Host.idle();
		BuyWithPCActivity pc = Robolectric.buildActivity(BuyWithPCActivity.class, nextStarted(app, BuyWithPCActivity.class)).setup().get();
		String code = ((TextView) pc.findViewById(R.id.buy_with_pc_code)).getText().toString();
		assertTrue(code, code.matches("[0-9A-F]{8}"));
		// The shop URL and the PC screen carry the same login code.
		assertTrue(url.endsWith("&login=" + code));
		assertEquals("https://shop.vendor.example/", ((TextView) pc.findViewById(R.id.buy_with_pc_url)).getText().toString());

		recheck(main);
		// Exit stops the service and finishes the main screen.
		buy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertNull(SoftphoneService.getInstance());
		assertTrue(main.isFinishing());
	}

	/** The service starts again (as after Hide): the unpassed purchase check runs again. */
	static void recheck(MainTabActivity main) {
		main.startService(new Intent(main, SoftphoneService.class));
		Host.startServices();
	}

	/** A tray/launch intent with account and number (here the one an incoming call sends) opens the prompt. */
	@Test
	public void j04_incomingIntentOpensPrompt() throws Exception {
		Application app = Host.setUp();
		ActivityController<MainTabActivity> controller = Host.launch();
		addAccount("Office");
		shadowOf(app).clearNextStartedActivities();
		// Engine.ring returns a call id; the tray intent carries that id in INTENT_EXTRA_NUMBER,
		// while the prompt later shows the dialled number 5551234.
		String callId = Engine.ring(null, "5551234");
		Host.idle();
		Intent tray = nextStarted(app, MainTabActivity.class);
		assertEquals(callId, tray.getStringExtra("INTENT_EXTRA_NUMBER"));
		// Handing the tray intent to the running activity is what opens the prompt.
		controller.newIntent(tray);
		Intent prompt = nextStarted(app, DeclineAcceptCallActivity.class);
		assertEquals("1", prompt.getStringExtra("INTENT_EXTRA_ACCOUNT"));
		DeclineAcceptCallActivity screen = Robolectric.buildActivity(DeclineAcceptCallActivity.class, prompt).setup().get();
		assertEquals("Office", ((TextView) screen.findViewById(R.id.decline_answer_account)).getText().toString());
		assertEquals("5551234", ((TextView) screen.findViewById(R.id.decline_answer_number)).getText().toString());
	}

	/** While a call exists the back-to-call button and menu item open the call screen; both go when it ends. */
	@Test
	public void j05_backToCall() throws Exception {
		Application app = Host.setUp();
		ActivityController<MainTabActivity> controller = Host.launch();
		MainTabActivity main = controller.get();
		addAccount("Office");
		View back = main.findViewById(R.id.button_back_to_call);
		// With no call, both the back-to-call button and menu item 100 are absent.
		assertEquals(View.GONE, back.getVisibility());
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		assertNull(menu.findItem(100));

		DialerActivity dialer = (DialerActivity) main.getLocalActivityManager().getActivity("dialerId");
		dialer.findViewById(R.id.dial_button_5).performClick();
		dialer.findViewById(R.id.dial_button_1).performClick();
		// Dials "51" and calls; the call screen opens at once.
		dialer.findViewById(R.id.dial_button_call).performClick();
		Host.idle();
		assertNotNull(nextStarted(app, CallActivity.class));
		// Pausing and resuming makes the main screen update the button's visibility, which shows
		// it.
		controller.pause().resume();
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertNotNull(nextStarted(app, CallActivity.class));
		// The menu the user opens is the tab's; Android's Activity hands it to the parent for its items.
		menu = new RoboMenu(dialer);
		dialer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		dialer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals("Back to call", menu.findItem(100).getTitle().toString());
		assertTrue(shadowOf(dialer).clickMenuItem(100));
		assertNotNull(nextStarted(app, CallActivity.class));

		// hangUp returns true when it ends a call; after idling, both the button and the menu item
		// are gone again.
		assertTrue(Engine.hangUp());
		Host.idle();
		assertEquals(View.GONE, back.getVisibility());
		dialer.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertNull(menu.findItem(100));
	}
}
