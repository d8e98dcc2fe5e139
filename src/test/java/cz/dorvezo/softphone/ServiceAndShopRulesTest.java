package cz.dorvezo.softphone;

import static cz.dorvezo.softphone.MainScreenJobsTest.addAccount;
import static cz.dorvezo.softphone.MainScreenJobsTest.nextStarted;
import static cz.dorvezo.softphone.MainScreenJobsTest.onlyNotification;
import static cz.dorvezo.softphone.MainScreenJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndShopRulesTest {

	@After
	public void genericBuild() {
		Settings.demo = false;
		Settings.beta = false;
		Settings.whitelabel = false;
	}

	/**
	 * J03: the stored shop answer is the local result and sets G.729 either way; the shop's answer
	 * (unpaid) still shows the buy dialog, can't disable G.729, and is the next local result.
	 */
	@Test
	public void purchaseCheck_localResultThenServerResult() throws Exception {
		Application app = Host.setUp();
		app.getSharedPreferences("SHOP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("cz.dorvezo.softphone", " cz.dorvezo.softphone \n\ncz.dorvezo.softphone.g729\n").commit();
		ActivityController<MainTabActivity> controller = Host.launch();
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		assertEquals("Please buy", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		controller.pause();

		Host.setUp();
		Host.launch();
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));
	}

	/** J03: a demo build shows the demo dialog once per process and no buy dialog; OK quits once the demo has expired. */
	@Test
	public void demoBuild() throws Exception {
		Application app = Host.setUp();
		Settings.demo = true;
		MainTabActivity main = Host.launch().get();
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Demo version", shadowOf(demo).getTitle());
		demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(SoftphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());

		Host.launch();
		assertSame(demo, ShadowDialog.getLatestDialog());
	}

	/** J03: a beta build's dialog names the login code and only exits. */
	@Test
	public void betaBuild() throws Exception {
		Application app = Host.setUp();
		Settings.beta = true;
		MainTabActivity main = Host.launch().get();
		AlertDialog beta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Limited beta version", shadowOf(beta).getTitle());
		assertTrue(shadowOf(beta).getMessage().toString().matches(".* include the code [0-9A-F]{8}"));
		assertFalse(beta.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		beta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertTrue(main.isFinishing());
	}

	/** J26/J03: a whitelabel build never shows the buy dialog. */
	@Test
	public void whitelabelBuild() throws Exception {
		Host.setUp();
		Settings.whitelabel = true;
		Host.launch();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d == null || !d.isShowing());
	}

	/** J22/J01: boot starts the service (engine up, notification shown) only when "start on boot" is on. */
	@Test
	public void bootStartsServiceOnlyWhenRebootStartIsOn() throws Exception {
		Application app = Host.setUp();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		Host.launch();
		addAccount("Office");
		PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		prefs.findViewById(R.id.preferences_reboot_start).performClick();
		prefs.findViewById(R.id.preferences_save).performClick();

		Host.setUp();
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		shadowOf(app).clearNextStartedActivities();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Host.startServices();
		Notification n = onlyNotification(app);
		assertEquals("Office", text(n, Notification.EXTRA_TITLE));
		assertEquals("Registered", text(n, Notification.EXTRA_TEXT));
		assertNull(nextStarted(app, MainTabActivity.class));
	}

	/** J04: an intent missing the account or the number opens no prompt. */
	@Test
	public void newIntentNeedsBothExtras() throws Exception {
		Application app = Host.setUp();
		ActivityController<MainTabActivity> controller = Host.launch();
		shadowOf(app).clearNextStartedActivities();
		controller.newIntent(new Intent().putExtra("INTENT_EXTRA_NUMBER", "7"));
		controller.newIntent(new Intent().putExtra("INTENT_EXTRA_ACCOUNT", "1"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
