/*
 * Robolectric tests of placing calls through JNI and of choosing the codec set from the network,
 * run against the launched host with the dialer taken from the main tab's embedded activities
 * under "dialerId".
 */
package cz.dorvezo.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.softphone.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.host.Host;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerRulesTest {
	private Application app;
	private android.app.Activity dialer;
	private final List<Integer> dialogs = new ArrayList<Integer>();
	/**
	 * Stands in for a call screen: createDialog only records ids, so a test can check that no
	 * dialog was asked for.
	 */
	private final CallActivityInterface screen = new CallActivityInterface() {
		public void createDialog(int id) {
			dialogs.add(id);
		}

		public Context getContext() {
			return app;
		}
	};

	@Before
	public void launch() throws Exception {
		app = Host.setUp();
		dialer = Host.launch().get().getLocalActivityManager().getActivity("dialerId");
	}

	/** No default account places nothing; a number the engine refuses is still recalled. */
	@Test
	public void callRefused() {
		// No account was created, so there is no default account to call from.
		assertNull(JNI.callDefaultCodecsSet("600700", screen));
		assertEquals(0, dialogs.size());

		assertNull(JNI.call(app, "no-such-account", "Nobody", 0, "600700"));
		assertEquals(0, JNI.getActiveCallCount());
		// Nothing was typed into the dialer, so the number shown after the click comes from the
		// refused call.
		dialer.findViewById(R.id.dial_button_call).performClick();
		assertEquals("600700", ((TextViewWithSwKeyboard) dialer.findViewById(R.id.dial_text)).getText());
	}

	/** No network and Wi-Fi give codec set 0; a mobile network gives 1. */
	@Test
	public void networkPicksCodecSet() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// A null active network stands for no connection at all.
		cm.setActiveNetworkInfo(null);
		assertEquals(0, JNI.getNetworkType(app));
		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertEquals(0, JNI.getNetworkType(app));

		cm.setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(1, JNI.getNetworkType(app));
	}

	private static NetworkInfo network(int type) {
		// Only the type varies; every network built here is connected and available.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}
}
