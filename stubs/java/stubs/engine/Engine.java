// Stand-in for the native engine softphone-jni: its state (accounts, registration, calls, history, recordings, options, add-ons, SIP log) kept under the data path, and the far end of calls; no SIP traffic.
package stubs.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.Observer;
import cz.dorvezo.jni.PreferenceKeys;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The engine's state, behind ShadowJNI and ShadowPreferenceKeys. Files in the data path:
 * accounts.xml (the accounts, as getAccount gives them, and the default one), options.properties
 * (options and add-ons) and history.txt (the call history, one record a line); recordings are WAV
 * files in the music path. Events reach the Observer given to init on the main looper. The far
 * end (ring, answer, busy, hangUp) is the network's part, for tries and tests.
 */
public final class Engine {
	static final String ACCOUNTS = "accounts.xml";
	static final String OPTIONS = "options.properties";
	static final String HISTORY = "history.txt";
	static final String G729 = "g729";
	static final String G729_PAYLOAD = "18";
	/** Payload number and name of each codec the engine has. */
	static final String[][] CODECS = {{"0", "PCMU"}, {"8", "PCMA"}, {"3", "GSM"}, {"9", "G.722"}, {G729_PAYLOAD, "G.729a"}};
	/** The engine's value of every account key of the forms (res/raw/*.plist). */
	static final String[] ACCOUNT_DEFAULTS = {"title", "", "username", "", "password", "", "host", "", "displayName", "",
			"incomingDisabled", "0", "authUsername", "", "callerId", "", "discoverGlobalIp", "Off", "stun", "", "proxy", "",
			"proxyPort", "", "transport", "udp", "sipPort", "", "rtpPortStart", "", "rtpPortEnd", "", "expires", "300",
			"keepAlive", "On", "codecs", "0,8,3,9", "disabledCodecs", G729_PAYLOAD, "packetTime", "20", "forcePacketTime", "Off",
			"codecs3g", "3,0,8,9", "disabledCodecs3g", G729_PAYLOAD, "packetTime3g", "20", "forcePacketTime3g", "Off",
			"dtmfModes", "rfc2833,info", "disabledDtmfModes", "inband", "dtmfSendAll", "Off"};
	/** The options' values until set; booleans are "1" or "0", and one not set here is off. */
	static final Properties OPTION_DEFAULTS = new Properties();
	static {
		String[] d = {"keyTones", "1", "sipTrafficLogging", "1", "rebootNotify", "1", "volumeBoostMicrophone", "1", "volumeBoostPlayback", "1"};
		for (int i = 0; i < d.length; i += 2)
			OPTION_DEFAULTS.setProperty(d[i], d[i + 1]);
	}

	static class Account {
		String id;
		boolean disabled;
		String type;
		LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
		int state = Observer.REGISTRATION_STATE_NONE;
	}

	static class Call {
		String id;
		Account account;
		String number;
		boolean incoming;
		int state;
		int codecsSet;
		boolean live = true;
		boolean hold;
		long time = System.currentTimeMillis();
		long established;
		boolean recording;
		boolean recorded;
		long recordingSince;
		long recordedMs;
	}

	static Observer observer;
	static String dataPath;
	static String musicPath;
	static final List<Account> accounts = new ArrayList<Account>();
	static String defaultId = "";
	static Properties options = new Properties(OPTION_DEFAULTS);
	static final Map<String, Call> calls = new LinkedHashMap<String, Call>();
	static int lastCallId;
	static final List<CallHistoryRecord> history = new ArrayList<CallHistoryRecord>();
	static long lastHistoryId;
	static long historyVersion;
	static final Set<Long> changedIds = new LinkedHashSet<Long>();
	static final StringBuilder log = new StringBuilder();
	static final StringBuilder tones = new StringBuilder();
	static String playFile;
	static long playStart;
	static int playLength;
	static final List<Thread> threads = new ArrayList<Thread>();
	/** The balances that the providers told, by account id; "" while the answer is awaited. */
	static final Map<String, String> balances = new LinkedHashMap<String, String>();

	private Engine() {
	}

	/** Starts the engine on the state saved in dataPath. */
	static synchronized void init(Observer o, String data, String music) {
		observer = o;
		dataPath = data;
		musicPath = music;
		accounts.clear();
		calls.clear();
		balances.clear();
		history.clear();
		changedIds.clear();
		log.setLength(0);
		tones.setLength(0);
		defaultId = "";
		lastHistoryId = 0;
		playFile = null;
		OPTION_DEFAULTS.setProperty("normalAudioMode", PreferenceKeys.normalModeFixDefault() ? "1" : "0");
		options = new Properties(OPTION_DEFAULTS);
		try (InputStream in = new FileInputStream(path(OPTIONS))) {
			options.load(in);
		} catch (Exception e) {
			// first start: defaults
		}
		Element root = parse(read(path(ACCOUNTS)));
		if (root != null) {
			defaultId = root.getAttribute("default");
			NodeList list = root.getElementsByTagName("account");
			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				Account a = new Account();
				a.id = e.getAttribute("id");
				a.disabled = "1".equals(e.getAttribute("disabled"));
				a.type = e.getAttribute("type");
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						a.values.put(n.getNodeName(), n.getTextContent());
				accounts.add(a);
			}
		}
		String text = read(path(HISTORY));
		for (String line : text == null ? new String[0] : text.split("\n")) {
			String[] f = line.split("\t", -1);
			if (f.length == 7) {
				CallHistoryRecord r = new CallHistoryRecord(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[5], Long.parseLong(f[3]),
						Long.parseLong(f[0]), Long.parseLong(f[4]), f[6].length() == 0 ? null : f[6]);
				history.add(r);
				lastHistoryId = Math.max(lastHistoryId, r.id);
			}
		}
		fixDefault();
	}

	static synchronized void save() {
		StringBuilder b = new StringBuilder("<accounts default=\"" + escape(defaultId) + "\">\n");
		for (Account a : accounts)
			b.append(xml(a)).append('\n');
		write(path(ACCOUNTS), b.append("</accounts>\n").toString());
		try (OutputStream out = new FileOutputStream(path(OPTIONS))) {
			options.store(out, "softphone-jni options");
		} catch (Exception e) {
			log2("save options: " + e);
		}
		b = new StringBuilder();
		for (CallHistoryRecord r : history)
			b.append(r.id).append('\t').append(r.direction).append('\t').append(r.result).append('\t').append(r.time).append('\t')
					.append(r.duration).append('\t').append(r.number).append('\t').append(r.recording == null ? "" : r.recording).append('\n');
		write(path(HISTORY), b.toString());
	}

	static String path(String file) {
		return dataPath + "/" + file;
	}

	// ---- accounts and registration

	static Account find(String id) {
		for (Account a : accounts)
			if (a.id.equals(id))
				return a;
		return null;
	}

	/** The account as Account (forms) parses it. */
	static String xml(Account a) {
		StringBuilder b = new StringBuilder("<account id=\"" + escape(a.id) + "\" disabled=\"" + (a.disabled ? "1" : "0") + "\" type=\""
				+ escape(a.type) + "\">");
		for (Map.Entry<String, String> e : a.values.entrySet())
			b.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
		return b.append("</account>").toString();
	}

	static synchronized String getAccount(String id) {
		Account a = find(id);
		return a == null ? null : xml(a);
	}

	static synchronized String[] getAccounts() {
		String[] out = new String[accounts.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = xml(accounts.get(i));
		return out;
	}

	static synchronized int[] getEnabledAccounts() {
		int n = 0;
		int[] out = new int[accounts.size()];
		for (int i = 0; i < out.length; i++)
			if (!accounts.get(i).disabled)
				out[n++] = i;
		return Arrays.copyOf(out, n);
	}

	static synchronized String getAccountId(int index) {
		return index >= 0 && index < accounts.size() ? accounts.get(index).id : null;
	}

	static LinkedHashMap<String, String> emptyAccount() {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i < ACCOUNT_DEFAULTS.length; i += 2)
			map.put(ACCOUNT_DEFAULTS[i], ACCOUNT_DEFAULTS[i + 1]);
		return map;
	}

	/**
	 * Creates or changes the account id: a new one, or one not merged, gets the engine's defaults
	 * under the given values; a merged one keeps the values it had. The type is the edit form's
	 * root's type attribute, else sip. Returns null, or the text of the missing field; a saved
	 * account is (re)registered.
	 */
	static synchronized String createAccount(String editForm, Map<String, String> values, String id, boolean isNew, boolean merge,
			boolean disabled) {
		Account a = find(id);
		LinkedHashMap<String, String> v = isNew || !merge || a == null ? emptyAccount() : new LinkedHashMap<String, String>(a.values);
		for (Map.Entry<String, String> e : values.entrySet())
			if (e.getValue() != null)
				v.put(e.getKey(), e.getValue());
		if (isEmpty(v.get("username")))
			return "The username is missing.";
		if (isEmpty(v.get("host")))
			return "The domain is missing.";
		if (a == null) {
			a = new Account();
			a.id = id;
			accounts.add(a);
		}
		a.values = v;
		a.disabled = disabled;
		Element form = parse(editForm);
		a.type = form == null || isEmpty(form.getAttribute("type")) ? "sip" : form.getAttribute("type");
		fixDefault();
		register(a);
		return null;
	}

	static synchronized void deleteAccount(String id) {
		accounts.remove(find(id));
		fixDefault();
	}

	/** The first enabled account becomes the default when the default is missing or disabled. */
	static void fixDefault() {
		Account d = find(defaultId);
		if (d == null || d.disabled) {
			for (Account a : accounts)
				if (!a.disabled) {
					defaultId = a.id;
					return;
				}
			if (d == null)
				defaultId = "";
		}
	}

	static synchronized String getDefaultAccountId() {
		return defaultId;
	}

	static synchronized void setDefaultAccountId(String id) {
		if (find(id) != null)
			defaultId = id;
	}

	static synchronized int getRegistrationState(String id) {
		Account a = find(id);
		return a == null ? Observer.REGISTRATION_STATE_NONE : a.state;
	}

	static synchronized void updateAll() {
		for (Account a : accounts)
			register(a);
	}

	/**
	 * REGISTERING, then REGISTERED with username and domain, NOT_REGISTERED (outgoing calls only)
	 * with incoming calls off, ERROR without them; a disabled account is not registered.
	 */
	static void register(final Account a) {
		if (a.disabled) {
			setState(a, Observer.REGISTRATION_STATE_NONE);
			return;
		}
		setState(a, Observer.REGISTRATION_STATE_REGISTERIG);
		post(() -> {
			synchronized (Engine.class) {
				if (a.state != Observer.REGISTRATION_STATE_REGISTERIG || !accounts.contains(a))
					return;
				if (isEmpty(a.values.get("username")) || isEmpty(a.values.get("host")))
					setState(a, Observer.REGISTRATION_STATE_ERROR);
				else if ("1".equals(a.values.get("incomingDisabled")))
					setState(a, Observer.REGISTRATION_STATE_NOT_REGISTERED);
				else
					setState(a, Observer.REGISTRATION_STATE_REGISTERED);
			}
		});
	}

	/** Unregistering is the engine's own: each account's new state is reported before the call returns. */
	static synchronized void unregisterAll() {
		for (Account a : accounts)
			setState(a, Observer.REGISTRATION_STATE_NONE, true);
	}

	static void setState(final Account a, final int state) {
		setState(a, state, false);
	}

	static void setState(final Account a, final int state, boolean now) {
		if (a.state == state)
			return;
		a.state = state;
		String uri = "sip:" + a.values.get("username") + "@" + a.values.get("host");
		traffic(state == Observer.REGISTRATION_STATE_REGISTERIG ? "REGISTER " + uri
				: state == Observer.REGISTRATION_STATE_REGISTERED ? "SIP/2.0 200 OK (" + uri + " registered)"
						: "Registration of " + uri + ": state " + state);
		final Observer o = observer;
		if (o != null && now)
			o.onRegistrationStateChanged(a.id, state);
		else if (o != null)
			post(() -> o.onRegistrationStateChanged(a.id, state));
	}

	/**
	 * The balance that the account's provider tells at its balance address (balanceUrl) for its
	 * username, read once in the background; "" until the answer is there, or without an address.
	 */
	static synchronized String getBalance(final String id) {
		Account a = find(id);
		if (a == null || isEmpty(a.values.get("balanceUrl")))
			return "";
		if (!balances.containsKey(id)) {
			balances.put(id, "");
			final String url = a.values.get("balanceUrl") + "?user=" + URLEncoder.encode(a.values.get("username"), StandardCharsets.UTF_8);
			background(() -> {
				String answer = http(url, null);
				synchronized (Engine.class) {
					balances.put(id, answer == null ? "" : answer.trim());
				}
			});
		}
		return balances.get(id);
	}

	// ---- calls

	static Call newCall(Account a, String number, boolean incoming, int state) {
		// Each call reads its account's balance anew.
		balances.remove(a.id);
		Call c = new Call();
		c.id = "call-" + ++lastCallId;
		c.account = a;
		c.number = number;
		c.incoming = incoming;
		c.state = state;
		calls.put(c.id, c);
		return c;
	}

	static Call live(String id) {
		Call c = calls.get(id);
		return c != null && c.live ? c : null;
	}

	/** TRYING, then RINGING at the far end if the account can call (registered, or outgoing only), else ERROR. */
	static synchronized String call(String accountId, int codecsSet, String number) {
		Account a = find(accountId);
		if (a == null || number == null || number.length() == 0)
			return null;
		final Call c = newCall(a, number, false, Observer.CALL_STATE_TRYING);
		c.codecsSet = codecsSet;
		traffic("INVITE sip:" + number + "@" + a.values.get("host"));
		report(c);
		post(() -> {
			synchronized (Engine.class) {
				if (!c.live || c.state != Observer.CALL_STATE_TRYING)
					return;
				if (c.account.state == Observer.REGISTRATION_STATE_REGISTERED || c.account.state == Observer.REGISTRATION_STATE_NOT_REGISTERED)
					change(c, Observer.CALL_STATE_RINGING, "SIP/2.0 180 Ringing");
				else
					end(c, Observer.CALL_STATE_ERROR, CallHistoryRecord.RESULT_ERROR, "SIP/2.0 503 Service Unavailable");
			}
		});
		return c.id;
	}

	static void report(final Call c) {
		final Observer o = observer;
		final int state = c.state;
		if (o != null)
			post(() -> o.onCallStateChanged(c.id, state));
	}

	static void change(Call c, int state, String traffic) {
		c.state = state;
		traffic(traffic);
		if (state == Observer.CALL_STATE_ESTABLISHED) {
			c.established = SystemClock.uptimeMillis();
			if (c.recording) {
				c.recordingSince = c.established;
				c.recorded = true;
			}
		}
		report(c);
	}

	/** The call ends in state, and its history record gets result and the recording, if any. */
	static void end(Call c, int state, int result, String traffic) {
		long now = SystemClock.uptimeMillis();
		if (c.recording && c.established > 0)
			c.recordedMs += now - c.recordingSince;
		c.live = false;
		CallHistoryRecord r = new CallHistoryRecord(c.incoming ? CallHistoryRecord.DIRECTION_INCOMING : CallHistoryRecord.DIRECTION_OUTGOING,
				result, c.number, c.time, ++lastHistoryId, c.established > 0 ? (now - c.established) / 1000 : 0, null);
		if (c.recorded)
			r.recording = writeSilence(new File(musicPath, "call-" + r.id + ".wav"), c.recordedMs);
		history.add(r);
		changed(r.id);
		change(c, state, traffic);
	}

	static synchronized boolean hangUp(String id) {
		Call c = live(id);
		if (c == null)
			return false;
		if (c.state == Observer.CALL_STATE_ESTABLISHED)
			end(c, Observer.CALL_STATE_TERMINATED, c.incoming ? CallHistoryRecord.RESULT_ACCEPTED : CallHistoryRecord.RESULT_ANSWERED, "BYE");
		else
			end(c, Observer.CALL_STATE_TERMINATED, CallHistoryRecord.RESULT_CANCELLED, "CANCEL");
		return true;
	}

	static synchronized void rejectIncomingCall(String id) {
		Call c = live(id);
		if (c != null && c.state == Observer.CALL_STATE_INCOMMING_RINGING)
			end(c, Observer.CALL_STATE_INCOMMING_REJECTED, CallHistoryRecord.RESULT_REJECTED, "SIP/2.0 603 Decline");
	}

	static synchronized boolean answerIncomingCall(String id, int codecsSet) {
		Call c = live(id);
		if (c == null || c.state != Observer.CALL_STATE_INCOMMING_RINGING)
			return false;
		c.codecsSet = codecsSet;
		change(c, Observer.CALL_STATE_ESTABLISHED, "SIP/2.0 200 OK");
		return true;
	}

	static synchronized boolean notifyIncomingRinging(String id) {
		Call c = live(id);
		if (c == null || c.state != Observer.CALL_STATE_INCOMMING_RINGING)
			return false;
		traffic("SIP/2.0 180 Ringing");
		return true;
	}

	static synchronized int getCallState(String id) {
		Call c = calls.get(id);
		return c == null ? Observer.CALL_STATE_UNKNOWN : c.state;
	}

	static synchronized int getActiveCallCount() {
		int n = 0;
		for (Call c : calls.values())
			if (c.live)
				n++;
		return n;
	}

	static synchronized String getNumber(String id) {
		Call c = calls.get(id);
		return c == null ? null : c.number;
	}

	static synchronized void setHold(String id, boolean hold) {
		Call c = live(id);
		if (c != null && c.hold != hold) {
			c.hold = hold;
			traffic("INVITE sip:" + c.number + " (" + (hold ? "hold" : "resume") + ")");
		}
	}

	/** A tone while a call is established is sent to the far end; otherwise it is a key tone. */
	static synchronized void dtmfOn(byte dtmf) {
		tones.append((char) dtmf);
		for (Call c : calls.values())
			if (c.live && c.state == Observer.CALL_STATE_ESTABLISHED)
				traffic("DTMF '" + (char) dtmf + "' to sip:" + c.number);
	}

	/** The first codec of the call's list (Wi-Fi or 3G) that the engine may use, once the call is established. */
	static synchronized String getCodec(String id) {
		Call c = live(id);
		if (c == null || c.state != Observer.CALL_STATE_ESTABLISHED)
			return "";
		String list = c.account.values.get(c.codecsSet == 1 ? "codecs3g" : "codecs");
		for (String p : list == null ? new String[0] : list.split(","))
			for (String[] codec : CODECS)
				if (codec[0].equals(p.trim()) && (!codec[0].equals(G729_PAYLOAD) || isAddonEnabled(G729)))
					return codec[1];
		return "";
	}

	static synchronized void startRecording(String id) {
		Call c = live(id);
		if (c != null && !c.recording) {
			c.recording = true;
			if (c.established > 0) {
				c.recordingSince = SystemClock.uptimeMillis();
				c.recorded = true;
			}
		}
	}

	static synchronized void pauseRecording(String id) {
		Call c = live(id);
		if (c != null && c.recording) {
			c.recording = false;
			if (c.established > 0)
				c.recordedMs += SystemClock.uptimeMillis() - c.recordingSince;
		}
	}

	// ---- history and recordings

	static void changed(long id) {
		historyVersion++;
		changedIds.add(id);
	}

	static CallHistoryRecord record(long id) {
		for (CallHistoryRecord r : history)
			if (r.id == id)
				return r;
		return null;
	}

	/** Newest first, new objects as the native engine gives; what changed before is in it, so the changes start anew. */
	static synchronized CallHistoryRecord[] getAllHistory() {
		changedIds.clear();
		CallHistoryRecord[] out = new CallHistoryRecord[history.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = getHistory(history.get(i).id);
		Arrays.sort(out, (a, b) -> a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.id, a.id));
		return out;
	}

	static synchronized CallHistoryRecord getHistory(long id) {
		CallHistoryRecord r = record(id);
		return r == null ? null : new CallHistoryRecord(r.direction, r.result, r.number, r.time, r.id, r.duration, r.recording);
	}

	static synchronized long getHistoryVersion() {
		return historyVersion;
	}

	static synchronized long[] getChangedHistoryIds() {
		long[] out = new long[changedIds.size()];
		int i = 0;
		for (long id : changedIds)
			out[i++] = id;
		changedIds.clear();
		return out;
	}

	static synchronized void deleteAll() {
		for (CallHistoryRecord r : new ArrayList<CallHistoryRecord>(history))
			delete(r.id, true);
	}

	static synchronized void delete(long id, boolean record) {
		CallHistoryRecord r = record(id);
		if (r == null)
			return;
		if (r.recording != null)
			new File(r.recording).delete();
		r.recording = null;
		if (record)
			history.remove(r);
		changed(id);
	}

	/** 8 kHz 16-bit mono silence of that length: there is no microphone. */
	static String writeSilence(File file, long ms) {
		int size = (int) (ms * 16);
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.writeBytes("RIFF");
			f.writeInt(Integer.reverseBytes(36 + size));
			f.writeBytes("WAVEfmt ");
			f.writeInt(Integer.reverseBytes(16));
			f.writeShort(Short.reverseBytes((short) 1));
			f.writeShort(Short.reverseBytes((short) 1));
			f.writeInt(Integer.reverseBytes(8000));
			f.writeInt(Integer.reverseBytes(16000));
			f.writeShort(Short.reverseBytes((short) 2));
			f.writeShort(Short.reverseBytes((short) 16));
			f.writeBytes("data");
			f.writeInt(Integer.reverseBytes(size));
			f.setLength(44 + size);
			return file.getAbsolutePath();
		} catch (Exception e) {
			log2("recording " + file + ": " + e);
			return null;
		}
	}

	/** The duration in ms of a PCM WAV file (its only field the app reads), or null. */
	static int[] getWavFileInfo(String file) {
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			f.seek(28);
			int bytesPerSecond = Integer.reverseBytes(f.readInt());
			return new int[] {(int) ((f.length() - 44) * 1000 / bytesPerSecond)};
		} catch (Exception e) {
			return null;
		}
	}

	/** Playback follows the clock: it ends when the position reaches the file's length. */
	static synchronized boolean playWavFile(String file) {
		int[] info = getWavFileInfo(file);
		if (info == null)
			return false;
		playFile = file;
		playLength = info[0];
		playStart = SystemClock.uptimeMillis();
		return true;
	}

	static synchronized int getPlaybackPosition() {
		return playFile == null ? 0 : (int) Math.min(SystemClock.uptimeMillis() - playStart, playLength);
	}

	static synchronized void setPlaybackPosition(int position) {
		playStart = SystemClock.uptimeMillis() - position;
	}

	static synchronized boolean isPlayback() {
		if (playFile != null && getPlaybackPosition() >= playLength)
			playFile = null;
		return playFile != null;
	}

	static synchronized void stopPlayback() {
		playFile = null;
	}

	// ---- options, add-ons, log

	static synchronized String getOption(String key) {
		return options.getProperty(key);
	}

	static synchronized void setOption(String key, String value) {
		options.setProperty(key, value);
	}

	static boolean getBoolean(String key) {
		return "1".equals(getOption(key));
	}

	static void setBoolean(String key, boolean value) {
		setOption(key, value ? "1" : "0");
	}

	static int getInt(String key) {
		return Integer.parseInt(getOption(key));
	}

	static synchronized boolean isAddonEnabled(String id) {
		return getBoolean("addon." + id);
	}

	static synchronized void setAddonEnabled(String id, boolean enabled) {
		setBoolean("addon." + id, enabled);
	}

	static void log2(String text) {
		Log.d("softphone-jni", text);
	}

	/** A line of the SIP log, while SIP traffic logging is on. */
	static synchronized void traffic(String text) {
		if (getBoolean("sipTrafficLogging"))
			log.append(new SimpleDateFormat("HH:mm:ss ").format(new Date())).append(text).append(text.endsWith("\n") ? "" : "\n");
	}

	static synchronized String getLog() {
		return log.toString();
	}

	static synchronized void clearLog() {
		log.setLength(0);
	}

	static boolean saveLog(String file) {
		return write(file, getLog());
	}

	// ---- network and files

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	/** Runs network work off the main thread. */
	static void background(Runnable r) {
		Thread t = new Thread(r, "softphone-jni");
		t.setDaemon(true);
		synchronized (threads) {
			threads.removeIf(old -> !old.isAlive());
			threads.add(t);
		}
		t.start();
	}

	/** The body of a GET (body null) or form POST, or null on failure or a status other than 200. */
	static String http(String url, String body) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				in.transferTo(b);
				return b.toString("UTF-8");
			}
		} catch (Exception e) {
			log2(url + ": " + e);
			return null;
		}
	}

	/** A form POST in the background; the answer is only logged. */
	static void postForm(final String url, String... fields) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			b.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(String.valueOf(fields[i + 1]), StandardCharsets.UTF_8));
		background(() -> traffic("POST " + url + (http(url, b.toString()) == null ? " failed" : " done")));
	}

	static String read(String file) {
		try {
			return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	static boolean write(String file, String text) {
		try {
			Files.write(new File(file).toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			log2("write " + file + ": " + e);
			return false;
		}
	}

	static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	// ---- the far end (the network's part), for tries and tests

	/**
	 * An incoming call from number to the account (null: the default one), which must be
	 * registered for incoming calls. Returns the call id, or null when the call can't reach it.
	 */
	public static synchronized String ring(String accountId, String number) {
		Account a = find(accountId == null ? defaultId : accountId);
		if (a == null || a.state != Observer.REGISTRATION_STATE_REGISTERED)
			return null;
		final Call c = newCall(a, number, true, Observer.CALL_STATE_INCOMMING_RINGING);
		traffic("INVITE from sip:" + number + "@" + a.values.get("host"));
		final Observer o = observer;
		final String account = a.id;
		if (o != null)
			post(() -> o.onIncomingCall(account, c.id));
		return c.id;
	}

	/** The newest live call, outgoing and not answered yet when outgoing is set. */
	static Call current(boolean outgoing) {
		Call found = null;
		for (Call c : calls.values())
			if (c.live && (!outgoing || !c.incoming && c.state != Observer.CALL_STATE_ESTABLISHED))
				found = c;
		return found;
	}

	/** The far end answers the outgoing call; false if there is none ringing. */
	public static synchronized boolean answer() {
		Call c = current(true);
		if (c == null)
			return false;
		change(c, Observer.CALL_STATE_ESTABLISHED, "SIP/2.0 200 OK");
		return true;
	}

	/** The far end is busy for the outgoing call; false if there is none ringing. */
	public static synchronized boolean busy() {
		Call c = current(true);
		if (c == null)
			return false;
		end(c, Observer.CALL_STATE_BUSY, CallHistoryRecord.RESULT_BUSY, "SIP/2.0 486 Busy Here");
		return true;
	}

	/**
	 * The far end hangs up the newest call: an established one terminates, an incoming one that
	 * still rings is missed, an outgoing one is left unanswered. False if there is no call.
	 */
	public static synchronized boolean hangUp() {
		Call c = current(false);
		if (c == null)
			return false;
		if (c.state == Observer.CALL_STATE_ESTABLISHED)
			end(c, Observer.CALL_STATE_TERMINATED, c.incoming ? CallHistoryRecord.RESULT_ACCEPTED : CallHistoryRecord.RESULT_ANSWERED, "BYE");
		else if (c.incoming)
			end(c, Observer.CALL_STATE_INCOMMING_MISSED, CallHistoryRecord.RESULT_MISSED, "CANCEL");
		else
			end(c, Observer.CALL_STATE_TERMINATED, CallHistoryRecord.RESULT_UNANSWERED, "SIP/2.0 480 Temporarily Unavailable");
		return true;
	}

	/**
	 * DES with the engine's own key, then URL-safe Base64: the encoding of the whitelabel web
	 * login's data, both ways.
	 */
	public static String desEncode(String text) {
		return des(Cipher.ENCRYPT_MODE, text);
	}

	/** The text desEncode gave, or null if input is not such a text. */
	public static String desDecode(String input) {
		return des(Cipher.DECRYPT_MODE, input);
	}

	static String des(int mode, String input) {
		try {
			Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec("sp-jni-1".getBytes(StandardCharsets.US_ASCII), "DES"));
			if (mode == Cipher.ENCRYPT_MODE)
				return Base64.getUrlEncoder().withoutPadding().encodeToString(c.doFinal(input.getBytes(StandardCharsets.UTF_8)));
			return new String(c.doFinal(Base64.getUrlDecoder().decode(input.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** The tones played or sent so far (key tones and DTMF), oldest first. */
	public static synchronized String tones() {
		return tones.toString();
	}

	/** Waits until the engine's network work (HTTPS reads, uploads, reports) is done; its answers are then posted to the main looper. */
	public static void awaitNetwork() throws InterruptedException {
		while (true) {
			Thread t;
			synchronized (threads) {
				if (threads.isEmpty())
					return;
				t = threads.remove(0);
			}
			t.join();
		}
	}
}
