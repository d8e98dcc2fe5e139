/*
 * Performs one-time startup of the native softphone and keeps the static call state and
 * end-of-call listeners the app shares. initialize stores the context and runs JNI.init with the
 * private data path and the external Music path. It then refreshes all accounts, copies the
 * bundled template files, and installs a call listener that feeds standardCallCallback and opens
 * MainTabActivity for incoming calls. standardCallCallback tracks the current state and start
 * time, and runs every registered listener when a call ends.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Registration {
	private static Context context;

	public static boolean initialized = false;

	private static final String REGISTRATION_PREFERENCES = "REGISTRATION_PREFERENCES";
	private static final String REGISTRATION_INITIALIZED = "REGISTRATION_INITIALIZED";

	public static SoftphoneObserver observer = new SoftphoneObserver();

	
	
	/**
	 * Runnables are keyed by class, so each class has at most one; all of them run whenever a call
	 * reaches an ending state.
	 */
	public static Map<Class<?>, Runnable> listeners = new HashMap<Class<?>, Runnable>();
	
	public static long callStartMilis;
	public static int callState;

	private static CallListener callListener;

	
	
	public static void standardCallCallback( int state ){
		
		// Stamps the start time only on the transition into ESTABLISHED, so a repeated ESTABLISHED
		// report keeps the first time.
		if( state == Observer.CALL_STATE_ESTABLISHED && callState != state)
			callStartMilis = Calendar.getInstance().getTimeInMillis();
		
		callState = state;

		if( state != Observer.CALL_STATE_ERROR &&
				state != Observer.CALL_STATE_TERMINATED && 
				state != Observer.CALL_STATE_BUSY && 
				state != Observer.CALL_STATE_INCOMMING_IGNORED &&
				state != Observer.CALL_STATE_INCOMMING_MISSED &&
				state != Observer.CALL_STATE_INCOMMING_REJECTED )
			return;

		
		for( Iterator<Class<?>> i = listeners.keySet().iterator() ; i.hasNext() ; )
			listeners.get( i.next() ).run();
		
		
	}
	
	
	/**
	 * Copies a raw resource into the native data path in 4096-byte chunks; I/O errors are printed
	 * and the target file may be left partial or missing.
	 */
	private static void createFile(Context context, int resource, String file) {

		try {
			InputStream input = context.getResources().openRawResource( resource );
			String fileName = JNI.makePath(file);

			byte[] buffer = new byte[4096];
			int length = 0;
			FileOutputStream output = new FileOutputStream(new File(fileName));

			while ((length = input.read(buffer)) > 0)
				output.write(buffer, 0, length);

			input.close();
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	private static void createFiles(Context context) {
		SharedPreferences pref = context.getSharedPreferences(REGISTRATION_PREFERENCES, Context.MODE_PRIVATE);
		boolean initialized;
		// Version of the bundled files; raising it makes every install with a lower stored value
		// rewrite all eight files once.
		int initializedId = 29;
		try {
			initialized = pref.getInt(REGISTRATION_INITIALIZED, 0) >= initializedId;
		} catch (ClassCastException e) {
			initialized = false;
		}
		if (initialized)
			return;

		createFile(context, R.raw.newaccount, "newaccount.plist");
		createFile(context, R.raw.editaccount, "editaccount.plist");
		createFile(context, R.raw.accounttemplate, "accounttemplate.plist");
		createFile(context, R.raw.advanced, "advanced.plist");
		createFile(context, R.raw.dtmf, "dtmf.plist");
		createFile(context, R.raw.codec, "codec.plist");
		createFile(context, R.raw.codec3g, "codec3g.plist");
		createFile(context, R.raw.rp, "rp.wav");

		// The version is recorded after all copies, so the next start skips them.
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(REGISTRATION_INITIALIZED, initializedId);
		editor.commit();
	}

	
	
	public static void setStandardCallListener() {
		observer.setOnCallListener(callListener);
	}

	
	
	/**
	 * Returns false and does nothing on repeat calls; the flag is set before any native work.
	 */
	public static boolean initialize(Context context) {
		if (initialized)
			return false;

		Registration.context = context;
		initialized = true;

		String path = context.getDir("data", Context.MODE_PRIVATE).getAbsolutePath();
		String pathMusic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music";
		JNI.init(observer, path, pathMusic);

		JNI.updateAll(true);
		createFiles(context);

		callListener = new CallListener() {
			@Override
			public void onCallStateChanged(String callId, int state) {
				standardCallCallback( state );
			}

			@Override
			public void onIncomingCall(String id, String call) {
				Util.simpleWakeUp();
				Intent i = new Intent();
				i.setClass(Registration.context, MainTabActivity.class);
				i.putExtra("INTENT_EXTRA_ACCOUNT", id);
				i.putExtra("INTENT_EXTRA_NUMBER", call);
				// Needed because the stored context may not be an Activity, and starting an
				// activity from such a context requires a new task.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Registration.context.startActivity(i);
			}
		};

		setStandardCallListener();

		return true;
	}
}
