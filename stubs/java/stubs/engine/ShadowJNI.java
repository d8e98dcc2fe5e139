// Stand-in for the native methods of softphone-jni (JNI): each answer comes from the engine's state in Engine.
package stubs.engine;

import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.CodecInfo;
import cz.dorvezo.jni.Contact;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Observer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Only the natives that the Java code calls. Reports go to the vendor server at REPORT_URL.
 */
@Implements(value = JNI.class, isInAndroidSdk = false)
public class ShadowJNI {
	static final String APPLICATION_ID = "cz.dorvezo.softphone";
	static final String REPORT_URL = "http://www.vendor.example/report/";

	@Implementation
	protected static void initSoftphone(Observer observer, String dataPath, String pathMusic) {
		Engine.init(observer, dataPath, pathMusic);
	}

	@Implementation
	protected static void savePersistentData() {
		Engine.save();
	}

	@Implementation
	protected static String makePath(String file) {
		return Engine.path(file);
	}

	@Implementation
	protected static String getApplicationId() {
		return APPLICATION_ID;
	}

	// ---- accounts and registration

	@Implementation
	protected static String[] getAccounts() {
		return Engine.getAccounts();
	}

	@Implementation
	protected static String getAccount(String id) {
		return Engine.getAccount(id);
	}

	@Implementation
	protected static int[] getEnabledAccounts() {
		return Engine.getEnabledAccounts();
	}

	@Implementation
	protected static String getAccountId(int index) {
		return Engine.getAccountId(index);
	}

	@Implementation
	protected static String getDefaultAccountId() {
		return Engine.getDefaultAccountId();
	}

	@Implementation
	protected static void setDefaultAccountId(String id) {
		Engine.setDefaultAccountId(id);
	}

	@Implementation
	protected static HashMap<String, String> getEmptyAccount() {
		return Engine.emptyAccount();
	}

	/**
	 * As FormActivity passes them: the edit form (account tree or template), the values, the id,
	 * whether it is new, whether to merge into the stored values, whether it is disabled.
	 */
	@Implementation
	protected static String createAccount(String editForm, HashMap<String, String> values, String id, boolean isNew, boolean merge,
			boolean disabled) {
		return Engine.createAccount(editForm, values, id, isNew, merge, disabled);
	}

	/** The edit form of an account (the same for each: the form reads its values with getAccount); null for an unknown account. */
	@Implementation
	protected static String createEditPlist(String id) {
		return Engine.getAccount(id) == null ? null : Engine.path("editaccount.plist");
	}

	@Implementation
	protected static void deleteAccount(String id) {
		Engine.deleteAccount(id);
	}

	@Implementation
	protected static void updateAll(boolean discover) {
		Engine.updateAll();
	}

	@Implementation
	protected static void unregisterAll() {
		Engine.unregisterAll();
	}

	@Implementation
	protected static int getRegistrationState(String id) {
		return Engine.getRegistrationState(id);
	}

	/** The account's balance, which the engine reads from its provider's balance address. */
	@Implementation
	protected static String getBalanceForAccount(String accountId) {
		return Engine.getBalance(accountId);
	}

	// ---- calls

	@Implementation
	protected static String callInternal(String accountId, int codecsSet, String number) {
		return Engine.call(accountId, codecsSet, number);
	}

	@Implementation
	protected static boolean answerIncomingCall(String callId, int codecsSet) {
		return Engine.answerIncomingCall(callId, codecsSet);
	}

	@Implementation
	protected static boolean hangUp(String callId) {
		return Engine.hangUp(callId);
	}

	@Implementation
	protected static void rejectIncomingCall(String callId) {
		Engine.rejectIncomingCall(callId);
	}

	@Implementation
	protected static boolean notifyIncomingRinging(String callId) {
		return Engine.notifyIncomingRinging(callId);
	}

	@Implementation
	protected static int getCallState(String callId) {
		return Engine.getCallState(callId);
	}

	@Implementation
	protected static int getActiveCallCount() {
		return Engine.getActiveCallCount();
	}

	/** The far party of the call. */
	@Implementation
	protected static Contact getContact(String callId) {
		String number = Engine.getNumber(callId);
		return number == null ? null : new Contact(number);
	}

	@Implementation
	protected static void setHold(String callId, boolean state) {
		Engine.setHold(callId, state);
	}

	@Implementation
	protected static void setMute(boolean state) {
		Engine.log2("microphone " + (state ? "muted" : "on"));
	}

	@Implementation
	protected static void dtmfOn(byte dtmf) {
		Engine.dtmfOn(dtmf);
	}

	@Implementation
	protected static void dtmfOff() {
	}

	@Implementation
	protected static String getCodec(String callId) {
		return Engine.getCodec(callId);
	}

	@Implementation
	protected static CodecInfo[] getAllCodecs() {
		CodecInfo[] out = new CodecInfo[Engine.CODECS.length];
		for (int i = 0; i < out.length; i++)
			out[i] = new CodecInfo(Engine.CODECS[i][0], Engine.CODECS[i][1]);
		return out;
	}

	@Implementation
	protected static void startRecording(String callId) {
		Engine.startRecording(callId);
	}

	@Implementation
	protected static void pauseRecording(String callId) {
		Engine.pauseRecording(callId);
	}

	// ---- history and playback

	@Implementation
	protected static CallHistoryRecord[] getAllHistory() {
		return Engine.getAllHistory();
	}

	@Implementation
	protected static CallHistoryRecord getHistory(long id) {
		return Engine.getHistory(id);
	}

	@Implementation
	protected static void callLogDeleteAll() {
		Engine.deleteAll();
	}

	@Implementation
	protected static void callLogDeleteRecordWithId(long id) {
		Engine.delete(id, true);
	}

	@Implementation
	protected static void callLogDeleteWavWithId(long id) {
		Engine.delete(id, false);
	}

	@Implementation
	protected static long getHistoryVersion() {
		return Engine.getHistoryVersion();
	}

	@Implementation
	protected static long[] getChangedHistoryIds() {
		return Engine.getChangedHistoryIds();
	}

	@Implementation
	protected static int[] getWavFileInfo(String file) {
		return Engine.getWavFileInfo(file);
	}

	@Implementation
	protected static boolean playWavFile(String file, int timeOut) {
		return Engine.playWavFile(file);
	}

	@Implementation
	protected static boolean isPlaybackFile() {
		return Engine.isPlayback();
	}

	@Implementation
	protected static int getCurrentPlaybackPosition() {
		return Engine.getPlaybackPosition();
	}

	@Implementation
	protected static void setCurrentPlaybackPosition(int position) {
		Engine.setPlaybackPosition(position);
	}

	@Implementation
	protected static void stopPlayback() {
		Engine.stopPlayback();
	}

	// ---- options and add-ons

	@Implementation
	protected static String getOptionValue(String key) {
		return Engine.getOption(key);
	}

	@Implementation
	protected static void setOptionValue(String key, String value) {
		Engine.setOption(key, value);
	}

	@Implementation
	protected static void triggerSettingsChanged() {
		Engine.traffic("Settings changed");
	}

	@Implementation
	protected static String getG729AddonId() {
		return Engine.G729;
	}

	@Implementation
	protected static boolean isAddonEnabled(String id) {
		return Engine.isAddonEnabled(id);
	}

	@Implementation
	protected static void setAddonEnabled(String id, boolean enabled) {
		Engine.setAddonEnabled(id, enabled);
	}

	// ---- log

	@Implementation
	protected static void log2(String text) {
		Engine.log2(text);
	}

	@Implementation
	protected static void trafficLog(String text) {
		Engine.traffic(text);
	}

	@Implementation
	protected static String getLog() {
		return Engine.getLog();
	}

	@Implementation
	protected static void clearLog() {
		Engine.clearLog();
	}

	@Implementation
	protected static boolean saveSipLog(String file) {
		return Engine.saveLog(file);
	}

	/** Uploads the SIP log with its title to url (form fields title and log). */
	@Implementation
	protected static void postSipLog(String url, String title) {
		Engine.postForm(url, "title", title, "log", Engine.getLog());
	}

	// ---- network and codes

	/** A GET in the background; the body, or null on failure, reaches callback on the main looper. */
	@Implementation
	protected static boolean readHttps(final String url, final HttpsCallback callback) {
		Engine.background(() -> {
			String answer = Engine.http(url, null);
			Engine.post(() -> callback.onResponse(answer));
		});
		return true;
	}

	@Implementation
	protected static void postCall(String username, String number) {
		Engine.postForm(REPORT_URL + "call", "username", username, "number", number);
	}

	@Implementation
	protected static void postRegistration(String username, String domain) {
		Engine.postForm(REPORT_URL + "registration", "username", username, "domain", domain);
	}

	/** Eight hex digits of the IMEI's SHA-1. */
	@Implementation
	protected static String imeiLoginString(String imei) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(String.valueOf(imei).getBytes(StandardCharsets.UTF_8));
			return String.format("%02X%02X%02X%02X", d[0], d[1], d[2], d[3]);
		} catch (Exception e) {
			return "";
		}
	}

	@Implementation
	protected static String base64DesEncode(String input) {
		return Engine.desEncode(input);
	}

	@Implementation
	protected static String base64DesDecode(String input) {
		return Engine.desDecode(input);
	}
}
