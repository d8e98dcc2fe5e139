/*
 * Robolectric tests that walk the settings screens, starting from the dialer's settings button,
 * and check that each screen saves its values and shows them again when reopened. Each screen is
 * opened by clicking a button, taking the started intent off the application's queue and building
 * that activity by hand; open, started and click chain these steps. settings() sets the shared app
 * field and empties the start queue, so each test calls it first; started, notifications and
 * bootStartsService all read that field. The SIP log job also checks the upload body recorded by
 * the VendorServer stub and the engine log, and the add-on jobs check lock images by drawable
 * resource id.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.PreferenceKeys;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.host.Host;
import stubs.server.VendorServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Set by settings(); it stays null until that has run.
	 */
	private Application app;

	private SettingsActivity settings() throws Exception {
		app = Host.setUp();
		MainTabActivity main = Host.launch().get();
		// The empty loop drains whatever the launch started, such as the EULA screen, so started()
		// later sees only intents caused by a click.
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return open(main.getLocalActivityManager().getActivity("dialerId"), R.id.dial_settings, SettingsActivity.class);
	}

	/**
	 * Clicks the button, asserts that the next started intent targets cls, and builds and sets up
	 * that activity from it.
	 */
	private <T extends Activity> T open(Activity from, int button, Class<T> cls) {
		click(from, button);
		return Robolectric.buildActivity(cls, started(cls)).setup().get();
	}

	/**
	 * The intent is taken off the queue; an empty queue leaves i null, so the test fails instead
	 * of returning null.
	 */
	private Intent started(Class<?> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after each click lets the handler's queued work finish before the caller asserts.
		Host.idle();
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static SeekBar bar(Activity a, int id) {
		// findViewById's generic return is inferred as SeekBar, so no cast is needed.
		return a.findViewById(id);
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Only the next started service is looked at, so a service started earlier and left on the
	 * queue would hide the answer.
	 */
	private boolean bootStartsService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		Intent i = shadowOf(app).getNextStartedService();
		return i != null && i.getComponent().getClassName().equals(SoftphoneService.class.getName());
	}

	/**
	 * Flips each of the four boxes once and saves; saving finishes the screen. Calling it twice
	 * brings every box back to its starting value.
	 */
	private static void toggleAll(PreferencesActivity p) {
		for (int id : new int[] {R.id.preferences_log_sdcard, R.id.preferences_log_sip, R.id.preferences_reboot_start, R.id.preferences_reboot_notify})
			click(p, id);
		click(p, R.id.preferences_save);
		assertTrue(p.isFinishing());
	}

	/** Logging, SIP traffic, start on boot and notification, saved and shown again. */
	@Test
	public void j22_preferences() throws Exception {
		SettingsActivity settings = settings();
		assertEquals(app.getString(R.string.no_provider), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		PreferencesActivity p = open(settings, R.id.settings_preferences, PreferencesActivity.class);
		// Defaults: SD card logging off, SIP logging on, start on boot off, notification on, so a
		// boot broadcast starts no service.
		assertFalse(checked(p, R.id.preferences_log_sdcard));
		assertTrue(checked(p, R.id.preferences_log_sip));
		assertFalse(checked(p, R.id.preferences_reboot_start));
		assertTrue(checked(p, R.id.preferences_reboot_notify));
		assertFalse(bootStartsService());

		toggleAll(p);
		assertTrue(Settings.loggingEnabled);
		// With the notification box now unchecked, saving removes the posted notification.
		assertTrue(notifications().isEmpty());
		assertTrue(bootStartsService());
		p = open(settings, R.id.settings_preferences, PreferencesActivity.class);
		assertTrue(checked(p, R.id.preferences_log_sdcard));
		assertFalse(checked(p, R.id.preferences_log_sip));
		assertTrue(checked(p, R.id.preferences_reboot_start));
		assertFalse(checked(p, R.id.preferences_reboot_notify));
	}

	/** Saving with the notification on again shows it again. */
	@Test
	public void preferencesNotificationBackOn() throws Exception {
		SettingsActivity settings = settings();
		toggleAll(open(settings, R.id.settings_preferences, PreferencesActivity.class));
		toggleAll(open(settings, R.id.settings_preferences, PreferencesActivity.class));
		// The second toggle turns the notification back on, and saving posts it again with the
		// no-provider title.
		assertEquals(app.getString(R.string.no_provider), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	/** Call recording and sound settings saved and shown again. */
	@Test
	public void soundAndRecordingSaved() throws Exception {
		PreferencesActivity p = open(settings(), R.id.settings_preferences, PreferencesActivity.class);
		CallRecordingSettingsActivity rec = open(p, R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		assertFalse(checked(rec, R.id.call_recording_settings_record_all));
		click(rec, R.id.call_recording_settings_record_all);
		click(rec, R.id.call_recording_settings_save);
		assertTrue(rec.isFinishing());
		rec = open(p, R.id.preferences_call_recording, CallRecordingSettingsActivity.class);
		assertTrue(checked(rec, R.id.call_recording_settings_record_all));

		SoundSettingsActivity s = open(p, R.id.preferences_sound, SoundSettingsActivity.class);
		// The default for normal mode comes from PreferenceKeys, so the test records it and
		// expects the opposite after the click.
		boolean normal = checked(s, R.id.sound_settings_use_normal_mode);
		assertEquals(PreferenceKeys.normalModeFixDefault(), normal);
		assertFalse(checked(s, R.id.sound_settings_remember_audio));
		assertTrue(checked(s, R.id.sound_settings_key_beep));
		assertEquals(0, bar(s, R.id.sound_settings_input_boost_seek_bar).getProgress());
		for (int id : new int[] {R.id.sound_settings_remember_audio, R.id.sound_settings_use_normal_mode, R.id.sound_settings_key_beep})
			click(s, id);
		bar(s, R.id.sound_settings_input_boost_seek_bar).setProgress(3);
		bar(s, R.id.sound_settings_output_boost_seek_bar).setProgress(7);
		bar(s, R.id.sound_settings_output_volume_seek_bar).setProgress(2);
		click(s, R.id.sound_settings_save);
		assertTrue(s.isFinishing());

		s = open(p, R.id.preferences_sound, SoundSettingsActivity.class);
		assertTrue(checked(s, R.id.sound_settings_remember_audio));
		assertEquals(!normal, checked(s, R.id.sound_settings_use_normal_mode));
		assertFalse(checked(s, R.id.sound_settings_key_beep));
		assertEquals(3, bar(s, R.id.sound_settings_input_boost_seek_bar).getProgress());
		assertEquals(7, bar(s, R.id.sound_settings_output_boost_seek_bar).getProgress());
		assertEquals(2, bar(s, R.id.sound_settings_output_volume_seek_bar).getProgress());
		// The stored microphone boost is one above the bar position: a progress of 3 reads back as
		// 4.
		assertEquals(4, PreferenceKeys.getVolumeBoostMicrophone());
	}

	/**
	 * The latest dialog must carry the given title; its view is the EditText that the text is
	 * typed into before OK is pressed.
	 */
	private static void answer(int title, String typed) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getContext().getString(title), shadowOf(d).getTitle().toString());
		((EditText) shadowOf(d).getView()).setText(typed);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/** The SIP log shown, copied, sent over HTTPS with a description, saved, cursor moved, cleared. */
	@Test
	public void j23_sipLog() throws Exception {
		SettingsActivity settings = settings();
		SipLogActivity log = open(settings, R.id.settings_sip_log, SipLogActivity.class);
		EditText view = log.findViewById(R.id.sip_log_log);
		String shown = view.getText().toString();
		assertTrue(shown.contains("Program started"));
		// The log opens with the cursor at the end of its text.
		assertEquals(shown.length(), view.getSelectionStart());

		click(log, R.id.sip_log_copy_all);
		assertEquals(shown, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		click(log, R.id.sip_log_send_to_dorvezo);
		answer(R.string.description, "no audio");
		List<String> sent = VendorServer.received("/SIPLog/upload.php");
		String body = sent.get(sent.size() - 1);
		// The upload is form-encoded with the title first and the log second, so the space in "no
		// audio" becomes "+".
		assertTrue(body, body.startsWith("title=no+audio&log=") && body.contains("Program+started"));
		assertTrue(JNI.getLog().contains("POST https://www.vendor.example/SIPLog/upload.php done"));

		File file = new File(app.getFilesDir(), "siplog.txt");
		shadowOf(log).clickMenuItem(R.id.menu_sip_log_save);
		answer(R.string.save, file.getPath());
		// The file need only start with the shown text, since more lines can be added to the log
		// while the test runs.
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith(shown));

		shadowOf(log).clickMenuItem(R.id.menu_sip_log_move_to);
		Intent request = started(SipLogMoverDialog.class);
		SipLogMoverDialog mover = Robolectric.buildActivity(SipLogMoverDialog.class, request).setup().get();
		SeekBar seek = bar(mover, R.id.sip_log_mover_seek_bar);
		// The mover's bar spans the whole text and starts at the current cursor, which is at the
		// end.
		assertEquals(shown.length(), seek.getMax());
		assertEquals(shown.length(), seek.getProgress());
		seek.setProgress(5);
		click(mover, R.id.sip_log_mover_ok);
		assertTrue(mover.isFinishing());
		// The mover's result is handed to the log screen by hand; with the value 5 the cursor
		// moves to offset 5.
		shadowOf(log).receiveResult(request, Activity.RESULT_OK, shadowOf(mover).getResultIntent());
		assertEquals(5, view.getSelectionStart());

		click(log, R.id.sip_log_clear);
		assertEquals("", view.getText().toString());
		log = open(settings, R.id.settings_sip_log, SipLogActivity.class);
		// Clearing removes the stored log as well as the view's text, so reopening the screen no
		// longer shows the start line.
		assertFalse(text(log, R.id.sip_log_log).contains("Program started"));
	}

	/** The mover closed without a result leaves the cursor. */
	@Test
	public void sipLogMoverCancelled() throws Exception {
		SipLogActivity log = open(settings(), R.id.settings_sip_log, SipLogActivity.class);
		EditText view = log.findViewById(R.id.sip_log_log);
		int end = view.getSelectionStart();
		shadowOf(log).clickMenuItem(R.id.menu_sip_log_move_to);
		// A cancelled result with no data leaves the cursor at the end.
		shadowOf(log).receiveResult(started(SipLogMoverDialog.class), Activity.RESULT_CANCELED, null);
		assertEquals(end, view.getSelectionStart());
	}

	/** About shows versions, model and licence code; credits and back; the vendor link. */
	@Test
	public void j24_about() throws Exception {
		AboutActivity about = open(settings(), R.id.settings_about, AboutActivity.class);
		assertEquals(app.getString(R.string.program_version) + " 1.0", text(about, R.id.about_version));
		assertEquals(app.getString(R.string.android_version) + " " + Build.VERSION.RELEASE, text(about, R.id.about_android_version));
		assertEquals(app.getString(R.string.model_number) + " " + Build.MODEL, text(about, R.id.about_model));
		String code = text(about, R.id.about_code);
		// The licence code is eight upper-case hex digits, the same form as the buy-with-PC login
		// code.
		assertTrue(code, code.matches(app.getString(R.string.license_code) + " [0-9A-F]{8}"));

		View normal = about.findViewById(R.id.about_normal_layout);
		View credits = about.findViewById(R.id.about_credits_layout);
		// Credits and back switch between two layouts, and only one of them is visible at a time.
		click(about, R.id.about_credits);
		assertEquals(View.VISIBLE, credits.getVisibility());
		assertEquals(View.GONE, normal.getVisibility());
		click(about, R.id.about_normal);
		assertEquals(View.VISIBLE, normal.getVisibility());
		assertEquals(View.GONE, credits.getVisibility());

		click(about, R.id.about_link);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.vendor.example", i.getDataString());
	}

	private static int drawable(android.graphics.drawable.Drawable d) {
		// Returns the resource id the drawable was created from, so the lock image can be compared
		// by id.
		return shadowOf(d).getCreatedFromResId();
	}

	/** G.729 locked; its details; buy with the browser or with a PC. */
	@Test
	public void j25_addOns() throws Exception {
		SettingsActivity settings = settings();
		AddOnsActivity addOns = open(settings, R.id.settings_addons, AddOnsActivity.class);
		AddOnDetailsActivity details = open(addOns, R.id.addons_g729, AddOnDetailsActivity.class);
		assertEquals(app.getString(R.string.g729), text(details, R.id.addondetails_title));
		assertEquals(app.getString(R.string.g729_description), text(details, R.id.addondetails_description));
		// G.729 starts locked and shows the buy options.
		assertEquals(R.drawable.locked, drawable(((ImageView) details.findViewById(R.id.addondetails_enabled)).getDrawable()));
		assertEquals(View.VISIBLE, details.findViewById(R.id.addondetails_buy_layout).getVisibility());

		click(details, R.id.addondetails_buy_android);
		Intent shop = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		BuyWithPCActivity pc = open(details, R.id.addondetails_buy_pc, BuyWithPCActivity.class);
		String login = text(pc, R.id.buy_with_pc_code);
		assertTrue(login, login.matches("[0-9A-F]{8}"));
		// The shop URL names product g729 and ends with the same login code that the PC screen
		// shows.
		assertTrue(shop.getDataString(), shop.getDataString().startsWith("https://shop.vendor.example/buy?")
				&& shop.getDataString().contains("product=g729") && shop.getDataString().endsWith("login=" + login));
		assertEquals("https://shop.vendor.example/", text(pc, R.id.buy_with_pc_url));
	}

	/** An add-on enabled meanwhile shows unlocked in its details, which offer no buying. */
	@Test
	public void addOnEnabledShowsUnlockedWithoutBuying() throws Exception {
		SettingsActivity settings = settings();
		settings.findViewById(R.id.settings_addons).performClick();
		// The list is built through a controller so that it can be paused and resumed around the
		// change.
		ActivityController<AddOnsActivity> c = Robolectric.buildActivity(AddOnsActivity.class, started(AddOnsActivity.class)).setup();
		c.pause();
		// The add-on is enabled while the list is paused; after resume its details must show it
		// unlocked.
		JNI.setAddonEnabled(JNI.getG729AddonId(), true);
		c.resume();
		AddOnDetailsActivity details = open(c.get(), R.id.addons_g729, AddOnDetailsActivity.class);
		assertEquals(R.drawable.unlocked, drawable(((ImageView) details.findViewById(R.id.addondetails_enabled)).getDrawable()));
		assertEquals(View.GONE, details.findViewById(R.id.addondetails_buy_layout).getVisibility());
		// The details screen starts nothing further; the queue is empty.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
