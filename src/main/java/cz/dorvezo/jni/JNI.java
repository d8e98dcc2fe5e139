/*
 * Bridges the Java app to the native softphone library: most members are native declarations, and
 * the Java methods here sequence them for startup, placing and answering calls, logging and
 * account creation. init must run first, because it loads the library every native method needs
 * and hands the Observer to the native side. The call paths share their setup: they pick a codecs
 * set from the network type, optionally start recording, build a CallData from the default
 * account, and switch the audio mode and speaker. They also seed Registration's static call state,
 * which its callback later updates.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.forms.data.Account;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.AccountInfo;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class JNI {

	public static void init(Observer observer, String dataPath, String pathMusic) {

		// The optional settings class is looked up by name and its method invoked statically; if
		// either is absent, the exception is only logged and startup continues.
		try {
			Class<?> cls = Class.forName("cz.dorvezo.settings.WhitelableSpecificSettings");
			Method method = cls.getMethod("initSettings");
			method.invoke(null);
		} catch (Exception e) {
			JNI.log3(e.toString());
		}

		// Must come before every native call below, including initSoftphone and makePath.
		System.loadLibrary("softphone-jni");
		AndroidUtil.initAli();
		initSoftphone(observer, dataPath, pathMusic);

		trafficLog("Program started\nAndroid version: " + Settings.osVersionCode + "\nSoftphone version: " + Settings.appVersionCode + "\nApplication: " + JNI.getApplicationId() + "\n");

		createPathIfDoesNotExist();

	}

	private static native void initSoftphone(Observer observer, String dataPath, String pathMusic);

	public static native int[] getWavFileInfo(final String fileName);

	/**
	 * Returns the new call's id; call treats null or an empty string as failure.
	 */
	private static native String callInternal(String accountId, int codecsSet, String number);

	public static native int getActiveCallCount();

	public static native void dtmfOn(byte dtmf);

	public static native void dtmfOff();

	public static native void postCall(String username, String number);

	public static native void setMute(boolean state);

	public static native void clearLog();

	public static native String getLog();

	public static native String makePath(String file);

	public static native void savePersistentData();

	public static native String getCodec(String id);

	public static native void setHold(String id, boolean state);

	public static native String getAccount(String id);

	public static native void pauseRecording(String id);

	public static native int getCurrentPlaybackPosition();

	public static native void setCurrentPlaybackPosition(int position);

	public static native void stopPlayback();

	public static native void startRecording(String id);

	public static native String getApplicationId();

	public static native void postRegistration(String username, String domain);

	public static native String[] getAccounts();

	public static native void log2(String text);

	public static native String getDefaultAccountId();

	public static native void setDefaultAccountId(String newDefaultIdAccount);

	public static native boolean isPlaybackFile();

	public static native void setAddonEnabled(String id, boolean enabled);

	public static native boolean isAddonEnabled(String id);
	
	public static native boolean playWavFile(final String file, final int timeOut);
	
	public static native String base64DesEncode(String input);
	
	public static native String base64DesDecode(String input);
	
	public static native String sha1HexaString(byte[] text);

	public static native void trafficLog(String text);
	
	public static native CallHistoryRecord[] getAllHistory();
	public static native CallHistoryRecord getHistory(long historyId);
	public static native void callLogDeleteAll();
	public static native void callLogDeleteRecordWithId(long id);
	public static native void callLogDeleteWavWithId(long id);
	public static native long[] getChangedHistoryIds();
	
	public static native int getAccountCount();
	public static native HashMap<String, String> getEmptyAccount();
	public static native int[] getEnabledAccounts();
	/**
	 * codecsSet takes the value from getNetworkType; false means the call was not answered.
	 */
	protected static native boolean answerIncomingCall( String callId , int codecsSet );
	public static native int getCallState( String callId );
	public static native String getOptionValue(String key);
	public static native void setOptionValue(String key, String value);	
	public static native void triggerSettingsChanged();
	public static native boolean hangUp( String callId );
	public static native boolean notifyIncomingRinging( String callId );
	public static native void rejectIncomingCall( String callId );
	public static native Contact getContact( String callId );
	public static native String getG729AddonId();
	public static native String getBalanceForAccount(String accountId);
	public static native boolean readHttps(String request, HttpsCallback cb);
	public static native long getHistoryVersion();
	public static native String imeiLoginString(String imei);
	public static native String createEditPlist(String accountId);	
	public static native String accountFromAccounts(String accounts, int index);
	public static native String createAccount(String editForm, HashMap<String, String> values, String id, boolean isNew, boolean merge, boolean disabled); 
	public static native CodecInfo[] getAllCodecs();
	public static native boolean saveSipLog(String filename);
	public static native void updateAccount(String id, boolean discover);
	public static native void deleteAccount(String id);
	public static native void updateAll(boolean discover);
	public static native void postSipLog(String url, String title);
	public static native void unregisterAll();
	public static native String getAccountId(int index);
	public static native int getRegistrationState(String id);
	
	public static native void createAccountSimple( String xmlValues) ;

	/**
	 * Answers an incoming call and prepares audio the same way call does for outgoing ones,
	 * returning null only when the native answer fails. With no default account, the CallData is
	 * still built with a null account id and title.
	 */
	static public CallData answerIncomingCallDefaultCodecsSet(String callId,
			Context context, String number) {
		if (answerIncomingCall(callId, JNI.getNetworkType(context)) == false) {
			return null;
		}

		if (PreferenceKeys.getRecordAllCalls() == true)
			startRecording(callId);

		AccountInfo account = Util.getDefaultAccountInfo();
		CallData callData = CallData.getInstance(context, account == null ? null : account.mId,
				account == null ? null : account.mTitle, number, callId, true);

		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(PreferenceKeys.getNormalAudioMode() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL );
		// The speaker is switched only when the wanted state differs from what the audio manager
		// reported when getInstance ran, so no redundant route change is made.
		if(callData.mSpeaker != callData.mOldSpeakerPhone){
			audioManager.setSpeakerphoneOn( callData.mSpeaker );
		}

		return callData;
	}

	/**
	 * Maps connectivity to a codecs-set index: 0 for Wi-Fi or no active network, and 1 for any
	 * other network type.
	 */
	static public int getNetworkType(Context context) {
		ConnectivityManager mgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = mgr.getActiveNetworkInfo();
		int type = 0;
		if (ni == null)
			type = 0;
		else {
			switch (ni.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				type = 0;
				break;
			default:
				type = 1;
				break;
			}
		}
		return type;
	}

	/**
	 * Starts an outgoing call on the default account. It shows the concurrent-call dialog and
	 * returns null whenever another call is active, and returns null without a dialog when there
	 * is no default account. For an account of type "gv", it shows that dialog but still places
	 * the call.
	 */
	static public CallData callDefaultCodecsSet(String number,
			CallActivityInterface cai) {
		if (getActiveCallCount() > 0) {
			cai.createDialog(CallActivityInterface.DIALOG_CONCURRENT_CALL);

			return null;
		}

		AccountInfo account = Util.getDefaultAccountInfo();

		if (account == null)
			return null;

		if (account.mType.equals("gv")) {
			cai.createDialog(CallActivityInterface.DIALOG_GOOGLE_VOICE_CALL);
		}

		return call(cai.getContext(), account.mId, account.mTitle,
				getNetworkType(cai.getContext()), number);
	}

	static protected CallData call(Context context, String account, String accountTitle, int networkType, String number) {

		// The dialed number is saved before the attempt, so it is kept even when the call fails.
		Util.saveTextDial(number, true);

		CallData callData = null;
		String call = callInternal(account, networkType, number);
		if (call == null || call.length() == 0)
			return null;

		if (PreferenceKeys.getRecordAllCalls() == true)
			startRecording(call);

		// Seeds the shared state read by Registration.standardCallCallback; zeroing callStartMilis
		// lets it stamp the start time when the state first becomes ESTABLISHED.
		Registration.callState = getCallState(call);
		Registration.callStartMilis = 0;


		callData = CallData.getInstance(context, account, accountTitle,  number, call, true);

		AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(PreferenceKeys.getNormalAudioMode() ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL );
		if(callData.mSpeaker != callData.mOldSpeakerPhone){
			audioManager.setSpeakerphoneOn( callData.mSpeaker );
		}

		return callData;
	}

	/**
	 * Makes sure makePath("") names a directory. Returns true if one already exists, false if a
	 * plain file sits there and cannot be deleted, and otherwise the mkdirs result.
	 */
	static public boolean createPathIfDoesNotExist() {
		String fileName = makePath("");
		File directory = new File(fileName);
		if (directory.exists()) {
			if (directory.isDirectory() == true)
				return true;
			if (directory.delete() == false)
				return false;
		}
		return directory.mkdirs();
	}

	/**
	 * Appends a timestamped line to /sdcard/log.txt only when Settings.loggingEnabled is set; any
	 * exception is caught and dropped.
	 */
	public static void log3(String log) {
		if (Settings.loggingEnabled == true) {
			try {
				FileOutputStream fOut = new FileOutputStream("/sdcard/log.txt", true);
				OutputStreamWriter osw = new OutputStreamWriter(fOut, "UTF-8");
				Calendar c = Calendar.getInstance();
				int h = c.get(Calendar.HOUR_OF_DAY);
				int m = c.get(Calendar.MINUTE);
				int s = c.get(Calendar.SECOND);
				// Fractional seconds are real division minus integer division: 12345678 ms gives
				// 12345.678 - 12345 = 0.678, printed as .678000 after the unpadded h:m:s, such as
				// 9:5:7.
				double diff = (double) c.getTimeInMillis() / 1000.0 - c.getTimeInMillis() / 1000;
				DecimalFormat df = new DecimalFormat("#.000000");

				osw.write(h + ":" + m + ":" + s + df.format(diff) + " " + log + "\n");
				osw.close();
				fOut.close();

			} catch (Exception e) {
			}
		}
	}
	/**
	 * Builds and saves a new account from a flat XML string: each child element of the root
	 * becomes a name-to-text entry, and a repeated name keeps its last value.
	 */
	public static String createNewAccountFromSimpleXml( String xmlFormat ){
		// Starts from the native defaults for an empty account; this map is what finally reaches
		// createAccount.
		HashMap<String, String> defaultValues = JNI.getEmptyAccount();

		Tree tree = new Tree();
		tree.load(xmlFormat);

		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<Tree> i = tree.getChildren().iterator();
		while (i.hasNext()){
			Tree t = i.next();
			map.put(t.getName(), t.getData() );
		}

		tree.delete();

		// Needs accounttemplate.plist, which Registration.createFiles copies into place, so
		// Registration must have initialized first.
		String file = Util.readFile(JNI.makePath("accounttemplate.plist"));
		String idAccount = Util.generateId();
		
		tree = new Tree();
		tree.load(file);

		Util.addPropsToDefaultValues(tree, defaultValues);
		tree.delete();
		
		
		// The defaults, with the template properties merged in above, go to Account.add together
		// with the parsed values before createAccount receives them.
		Account.add(defaultValues, map);
		
		
		// Creates a new, enabled, non-merged account under a freshly generated id and returns the
		// native result string unchanged.
		return JNI.createAccount(file, defaultValues, idAccount, true, false, false);

	}
}
