// Host part (Robolectric): the start of the program here. Launches the app as the phone's launcher would, prints what the screen shows and writes a screenshot to target/.
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.softphone.MainTabActivity;
import cz.dorvezo.softphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Runs as one Robolectric test: after Host.setUp and Host.launch it prints the app name, every
 * tab's text, the dialer's top text, any showing dialog and the next started activity, then draws
 * the main window, with a showing dialog centred on it, into a PNG under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = Host.setUp();
		MainTabActivity main = Host.launch().get();

		System.out.println("== " + app.getString(R.string.app_name) + (Settings.whitelabel ? " (whitelabel build)" : ""));
		TabWidget tabs = main.getTabHost().getTabWidget();
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tabs.getChildCount(); i++)
			names.append(i == 0 ? "" : " | ").append(texts(tabs.getChildAt(i)));
		System.out.println("Tabs: " + names);
		Activity dialer = main.getLocalActivityManager().getActivity("dialerId");
		System.out.println("Dialer: " + ((TextView) dialer.findViewById(R.id.main_tab_dialing_left_top_text)).getText().toString().trim());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + (dialog instanceof AlertDialog ? " - " + shadowOf((AlertDialog) dialog).getMessage() : ""));
		Intent next = shadowOf(app).peekNextStartedActivity();
		if (next != null && next.getComponent() != null)
			System.out.println("Opened: " + next.getComponent().getShortClassName());

		String file = "target/" + (Settings.whitelabel ? "start-whitelabel" : "start") + ".png";
		screenshot(main.getWindow().getDecorView(), dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, file);
		System.out.println("Screenshot: " + file);
	}

	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static void screenshot(View screen, View dialog, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null) {
			canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
