package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
	}

	/** The stored shop answer, the local result, sets G.729 either way; the server's unpaid answer is the next one. */
	@Test
	public void purchaseCheck_localResultThenServerResult() throws Exception {
		Application app = Host.setUp();
		app.getSharedPreferences("SHOP_PREFERENCES", Context.MODE_PRIVATE).edit()
				.putString("cz.dorvezo.softphone", " cz.dorvezo.softphone \n\ncz.dorvezo.softphone.g729\n").commit();
		ActivityController<MainTabActivity> controller = Host.launch();
		assertTrue(JNI.isAddonEnabled(JNI.getG729AddonId()));
		controller.pause();

		Host.setUp();
		Host.launch();
		assertFalse(JNI.isAddonEnabled(JNI.getG729AddonId()));
	}

	/** A demo build shows the demo dialog once per process and no buy dialog; OK quits once the demo has expired. */
	@Test
	public void demoBuild() throws Exception {
		Host.setUp();
		Settings.demo = true;
		MainTabActivity main = Host.launch().get();
		AlertDialog demo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Demo version", shadowOf(demo).getTitle());
		demo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertNull(SoftphoneService.getInstance());
		assertTrue(main.isFinishing());

		Host.launch();
		assertSame(demo, ShadowDialog.getLatestDialog());
	}

	/** A beta build's dialog names the login code and only exits. */
	@Test
	public void betaBuild() throws Exception {
		Host.setUp();
		Settings.beta = true;
		MainTabActivity main = Host.launch().get();
		AlertDialog beta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Limited beta version", shadowOf(beta).getTitle());
		assertTrue(shadowOf(beta).getMessage().toString().matches(".* include the code [0-9A-F]{8}"));
		assertFalse(beta.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
		beta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertNull(SoftphoneService.getInstance());
		assertTrue(main.isFinishing());
	}

	/** An intent missing the account or the number opens no prompt. */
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
