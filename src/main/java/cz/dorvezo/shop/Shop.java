package cz.dorvezo.shop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.TelephonyManager;

import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.service.SoftphoneService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Purchase check against the vendor's shop, and the once-per-user flags of the whitelabel reports.
 * The shop answers a check with the ids of the bought products, one a line; the application itself
 * is the product named by its application id. The last answer is kept and is the next local result.
 */
public class Shop {
	public static final String SHOP_URL = "https://shop.vendor.example/";

	private static final String SHOP_PREFERENCES = "SHOP_PREFERENCES";
	private static final String WHITELABEL_PREFERENCES = "WHITELABEL_PREFERENCES";

	private static Context getContext() {
		return SoftphoneService.getInstance();
	}

	public static String getImei() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public static String getLogin(String imei) {
		return JNI.imeiLoginString(imei);
	}

	/**
	 * Opens the shop page of the product for this device's login code.
	 */
	public static void buyWithBrowser(String product) {
		String url = SHOP_URL + "buy?app=" + Uri.encode(JNI.getApplicationId()) + "&product=" + Uri.encode(product) + "&login="
				+ Uri.encode(getLogin(getImei()));
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Started from the service's Context, which is not an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(i);
	}

	/**
	 * Reports the stored result first, then asks the shop and stores its answer. Without an
	 * answer the stored result stands, and it is unpaid unless the shop once said otherwise.
	 */
	public static void hasBought(final String appId, final List<String> products, final ShopListener listener) {
		final SharedPreferences pref = getContext().getSharedPreferences(SHOP_PREFERENCES, Context.MODE_PRIVATE);

		listener.onLocalCheckStart();
		Set<String> stored = parseAnswer(pref.getString(appId, ""));
		final boolean localOk = stored.contains(appId);
		listener.onLocalResult(localOk, select(products, stored, true), select(products, stored, false));

		listener.onServerCheckStart();
		String url = SHOP_URL + "check?app=" + Uri.encode(appId) + "&login=" + Uri.encode(getLogin(getImei()));
		HttpsCallback callback = new HttpsCallback() {
			public void onResponse(String response) {
				if (response == null) {
					listener.onServerResult(false, null, null);
					listener.onResult(localOk);
					return;
				}
				SharedPreferences.Editor e = pref.edit();
				e.putString(appId, response);
				e.commit();
				Set<String> bought = parseAnswer(response);
				boolean ok = bought.contains(appId);
				listener.onServerResult(ok, select(products, bought, true), select(products, bought, false));
				listener.onResult(ok);
			}
		};
		// A request that can't be started gets no callback: it counts as no answer.
		if (!JNI.readHttps(url, callback)) {
			callback.onResponse(null);
		}
	}

	private static Set<String> parseAnswer(String answer) {
		Set<String> bought = new HashSet<String>();
		for (String line : answer.split("\n")) {
			if (line.trim().length() > 0) {
				bought.add(line.trim());
			}
		}
		return bought;
	}

	/**
	 * The products that are (or, with inBought false, are not) in bought.
	 */
	private static List<String> select(List<String> products, Set<String> bought, boolean inBought) {
		List<String> out = new ArrayList<String>();
		for (String product : products) {
			if (bought.contains(product) == inBought) {
				out.add(product);
			}
		}
		return out;
	}

	private static SharedPreferences whitelabelPreferences() {
		return getContext().getSharedPreferences(WHITELABEL_PREFERENCES, Context.MODE_PRIVATE);
	}

	private static void saveFlag(String key) {
		SharedPreferences.Editor e = whitelabelPreferences().edit();
		e.putBoolean(key, true);
		e.commit();
	}

	/**
	 * The post-call report goes out once per user.
	 */
	public static boolean shouldWhitelablePostCall(String username) {
		return !whitelabelPreferences().getBoolean("call." + username, false);
	}

	public static void saveWhitelableUserCall(String username) {
		saveFlag("call." + username);
	}

	/**
	 * The registration report goes out once per user.
	 */
	public static boolean shouldWhitelablePostRegistration(String username) {
		return !whitelabelPreferences().getBoolean("registration." + username, false);
	}

	public static void saveWhitelableUserRegistration(String username) {
		saveFlag("registration." + username);
	}
}
