// Host part (Robolectric): what the phone and Android would provide to the app: servers, address book, permissions, IMEI, started and stopped services, activity results, a fresh process.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class Host {
	public static final String IMEI = "356938035643809";
	/** The services running, by class name: one instance each, as on a device. */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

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
		services.clear();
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

	/** Creates (when not running) and starts every service that the app asked for since the last call. */
	public static void startServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
			if (service == null) {
				try {
					Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
					service = Robolectric.buildService(cls, intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(intent.getComponent().getClassName(), service);
			}
			service.withIntent(intent).startCommand(0, 0);
		}
		idle();
	}

	/** Destroys every running service that the app stopped (stopService or stopSelf) since the last call. */
	private static void stopServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null)
				service.destroy();
		}
		for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> service = i.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				i.remove();
				service.destroy();
			}
		}
	}

	/** What Android does when an activity finishes: the one that started it for a result (request code 0 or more) gets it. */
	public static void deliverResult(Activity starter, Activity finished) {
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		Object started = ReflectionHelpers.callInstanceMethod(Shadow.extract(instrumentation), "getTargetAndRequestCodeForIntent",
				ClassParameter.from(Intent.class, finished.getIntent()));
		if ((int) ReflectionHelpers.getField(started, "requestCode") >= 0)
			shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Runs what is posted on the main looper, and what the engine's threads post meanwhile; then ends the services stopped. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			stubs.engine.Engine.awaitNetwork();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
		stopServices();
	}
}
