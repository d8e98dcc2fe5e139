package cz.dorvezo.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.CallActivity;
import cz.dorvezo.softphone.MainTabActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers shared by the screens. Those that need a Context and take none use the running
 * SoftphoneService, and do nothing while it is not running.
 */
@SuppressWarnings("deprecation")
public class Util {
	private static final int NOTIFICATION_ID = 1;

	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * Engine options hold booleans as "1" and "0".
	 */
	public static String boolean2String(boolean value) {
		return value ? "1" : "0";
	}

	/**
	 * Only "1" is true; null (option not set) is false.
	 */
	public static boolean string2Boolean(String value) {
		return "1".equals(value);
	}

	/**
	 * Stores the number that DialerActivity.loadTextDial reads back: the last called number when
	 * lastCall is set, else the text left in the dialer.
	 */
	public static void saveTextDial(String number, boolean lastCall) {
		Context context = SoftphoneService.getInstance();
		if (context != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE).edit();
			editor.putString(lastCall ? "LAST_CALL_NUMBER" : "LAST_DIALED_NUMBER", number);
			editor.commit();
		}
	}

	/**
	 * Shows or updates the status bar notification of the default account while the
	 * "rebootNotify" option is on. Tapping it opens the main screen.
	 */
	public static void simpleNotify(Context context, RegistrationNotification r) {
		if (context == null || !string2Boolean(JNI.getOptionValue("rebootNotify"))) {
			return;
		}
		Intent intent = new Intent(context, MainTabActivity.class);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(r.mTopBarIconResource)
				.setContentTitle(r.mAccountName)
				.setContentText(r.mRegistrationName)
				.setContentIntent(pending)
				.setOngoing(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, notification);
	}

	public static void clearNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID);
	}

	/**
	 * Opens the call screen for the given call, which becomes the current CallData; null opens it
	 * for the current call.
	 */
	public static void startCallActivity(Context context, CallData data) {
		if (data != null) {
			CallData.setCallData(data);
		}
		Intent intent = new Intent(context, CallActivity.class);
		if (context instanceof Activity) {
			// Its result tells the starter that the call screen closed (DeclineAcceptCallActivity).
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			context.startActivity(intent);
		}
	}

	/**
	 * The default account, or null when there is none.
	 */
	public static AccountInfo getDefaultAccountInfo() {
		String id = JNI.getDefaultAccountId();
		if (id == null || id.length() == 0) {
			return null;
		}
		Account account = new Account(JNI.getAccount(id));
		return new AccountInfo(id, account.mMap.get("title"), account.mType);
	}

	/**
	 * Copies the account tree's properties, its child elements that have no child elements of
	 * their own, into values (name to text), replacing values already there. Groups such as
	 * "core" are left out.
	 */
	public static void addPropsToDefaultValues(Tree tree, HashMap<String, String> values) {
		for (Tree child : tree.getChildren()) {
			if (child.getChildren().isEmpty()) {
				values.put(child.getName(), child.getData());
			}
		}
	}

	/**
	 * The whole file as UTF-8 text, or null if it can't be read.
	 */
	public static String readFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A new unique account id.
	 */
	public static String generateId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Loads an image from an http, https or file URL. It is scaled down, keeping its proportions,
	 * so that its width (width set) or height is at most size. Blocks, so it runs off the UI
	 * thread.
	 */
	public static Drawable loadAndScaleImage(String url, int size, boolean width) throws IOException {
		InputStream in = new URL(url).openStream();
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int current = width ? w : h;
		if (current > size) {
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, w * size / current), Math.max(1, h * size / current), true);
		}
		return new BitmapDrawable(bitmap);
	}

	/**
	 * Opens the whitelabel account login through the static start(Context) of
	 * Settings.loginDialogClass; does nothing without that class.
	 */
	public static void startWhitelableAccountDialog(Context context) {
		if (Settings.loginDialogClass != null) {
			try {
				Method start = Settings.loginDialogClass.getMethod("start", Context.class);
				start.invoke(null, context);
			} catch (Exception e) {
				JNI.log2("startWhitelableAccountDialog " + e.toString());
			}
		}
	}

	/**
	 * Turns the screen on and keeps it on until makeSleepPossible.
	 */
	public static synchronized void simpleWakeUp() {
		Context context = SoftphoneService.getInstance();
		if (context == null) {
			return;
		}
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "softphone:call");
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

	public static synchronized void makeSleepPossible() {
		if (wakeLock != null) {
			wakeLock.release();
		}
	}

	/**
	 * Unregisters every account, removes the notification and stops the service.
	 */
	public static void exitWithUnregisterAll() {
		JNI.unregisterAll();
		Context context = SoftphoneService.getInstance();
		if (context != null) {
			clearNotifications(context);
			context.stopService(new Intent(context, SoftphoneService.class));
		}
	}

	/**
	 * Sets the key listener on view and on every view inside it, except on the view except.
	 */
	public static void setOnKeyListenerToAll(View view, View.OnKeyListener listener, View except) {
		if (view == except) {
			return;
		}
		view.setOnKeyListener(listener);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setOnKeyListenerToAll(group.getChildAt(i), listener, except);
			}
		}
	}

	/**
	 * Index of key in list, -1 if it is not there.
	 */
	public static int getIndex(String key, List<String> list) {
		return list.indexOf(key);
	}

	public static ColorStateList loadColorStateList(int resource, Context context) {
		return context.getResources().getColorStateList(resource);
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on.
	 */
	public static String getHumanReadableTime(long milis) {
		return TimeNames.formatSeconds(milis / 1000);
	}
}
