package cz.dorvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.jni.Registration;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;

/**
 * Keeps the engine running. Started by MainTabActivity and by BootReceiver; each start tells the
 * main activity, if there is one, that the engine is ready.
 */
public class SoftphoneService extends Service {
	private static SoftphoneService instance = null;
	private static boolean ready = false;

	public static SoftphoneService getInstance() {
		return instance;
	}

	public static boolean isReady() {
		return ready;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The instance is set first: the engine's callbacks use it as their Context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * Registration.initialize does its work only once per process, so a later start (a new
	 * MainTabActivity after Hide) just tells the new activity.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The engine's options (logging) can be read only once it runs.
		if (Registration.initialize(this))
			Settings.initSettings(this);
		ready = true;
		if (MainTabActivity.instance != null) {
			MainTabActivity.instance.serviceHasStarted();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		ready = false;
		instance = null;
		super.onDestroy();
	}
}
