package cz.dorvezo.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.softphone.PreferencesActivity;
import cz.dorvezo.util.Util;

/**
 * Build and run-time switches of the program. The defaults are the generic softphone; a
 * whitelabel build changes whitelabel and loginDialogClass from WhitelableSpecificSettings,
 * which JNI.init runs.
 */
public class Settings {
	public static boolean whitelabel = false;
	public static boolean demo = false;
	public static boolean beta = false;
	public static boolean showEula = true;
	public static boolean loggingEnabled = false;
	/**
	 * Class with a static start(Context) that opens the whitelabel account login.
	 */
	public static Class<?> loginDialogClass = null;
	/**
	 * Numeric SDK level, as text.
	 */
	public static String osVersionCode = String.valueOf(Build.VERSION.SDK_INT);
	/**
	 * The package's numeric versionCode, as text.
	 */
	public static String appVersionCode = "";

	/**
	 * Reads the app's version and, once the engine runs, the logging option.
	 */
	public static void initSettings(Context context) {
		try {
			appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The engine's options exist only after Registration.initialize has started it.
		if (Registration.initialized) {
			loggingEnabled = Util.string2Boolean(JNI.getOptionValue(PreferencesActivity.LOG_SDCARD));
		}
	}
}
