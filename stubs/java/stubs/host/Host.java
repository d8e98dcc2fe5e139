// Host part (Robolectric): what the phone and Android would provide to the app: servers, address book, permissions, IMEI, started services, a fresh process.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

public final class Host {
	public static final String IMEI = "356938035643809";

	private Host() {
	}

	/**
	 * Starts the vendor servers and the address book, grants the manifest's permissions, sets the
	 * device id and gives the app the fresh process state that a new start has.
	 */
	public static Application setUp() throws Exception {
		stubs.server.VendorServer.start();
		stubs.contacts.ContactsStub.register();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		newProcess();
		return app;
	}

	/** Static state lives as long as the process; each start of the app is a new process. */
	private static void newProcess() throws Exception {
		Registration.initialized = false;
		Settings.whitelabel = false;
		Settings.loginDialogClass = null;
		Settings.loggingEnabled = false;
		Registration.listeners.clear();
		Registration.observer = new SoftphoneObserver();
		CallData.setCallData(null);
		setStatic(MainTabActivity.class, "first", true);
		MainTabActivity.instance = null;
		setStatic(SoftphoneService.class, "instance", null);
		setStatic(SoftphoneService.class, "ready", false);
		setStatic(cz.dorvezo.util.Translator.class, "translator", null);
		setStatic(cz.dorvezo.config.Data.class, "preconfiguredProviders", null);
		setStatic(cz.dorvezo.config.Data.class, "preconfiguredProvidersTree", null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches the app as the launcher does, creates the service it starts and lets the main looper run. */
	public static ActivityController<MainTabActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class, launcher).setup();
		startServices();
		return controller;
	}

	/** Creates and starts every service that the app asked for since the last call. */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				Robolectric.buildService(cls, intent).create().startCommand(0, 0);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		idle();
	}

	/** Runs what is posted on the main looper, and what the engine's threads post meanwhile. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			stubs.engine.Engine.awaitNetwork();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
