/*
 * Opens a web page for signing in, then watches for the page to request a resource with a custom
 * scheme that carries the new account. The start URL gets a query parameter built from the device
 * login, model and OS release, passed through JNI.base64DesEncode. When the web client sees a
 * resource URL with that scheme while the page is on the login site, it takes the C parameter,
 * decodes it through JNI, hands the result to JNI.createNewAccountFromSimpleXml and closes the
 * activity. An options menu item also closes it.
 */
package cz.dorvezo.softphone.bramamobile;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class WebLoginActivity extends SoftphoneActivity {

	private static final String SIPINFO_HEADER = "bramamobilesipinfo://";
	private static final String LOGIN_SITE = "https://www.provider.example/";
	private static final int MENU_EXIT_THE_BROWSER = Menu.FIRST + 999;

	/**
	 * The plain text has the form "udid=...&model=...&sysver=...", and only its encoded form is
	 * sent, as the single query parameter C.
	 */
	private String calculateUrlExtra() {
		String info = "udid=" + Shop.getLogin(Shop.getImei()) + "&model=" + Build.MODEL + "&sysver=" + Build.VERSION.RELEASE;
		return "?C=" + JNI.base64DesEncode(info);
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
		setContentView(R.layout.login_dialog);

		WebView wv = (WebView) findViewById(R.id.login_dialog_web);

		WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSavePassword(false);

		wv.loadUrl(LOGIN_SITE + "htc/register.php" + calculateUrlExtra());

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// The length check keeps substring from throwing on URLs shorter than the scheme
				// prefix.
				if (url.length() >= SIPINFO_HEADER.length()) {
					String probableHeader = url.substring(0, SIPINFO_HEADER.length());
					// String.valueOf turns a null page URL into "null", so a resource loaded while
					// there is no current page never matches the login site.
					if (probableHeader.equals(SIPINFO_HEADER) && String.valueOf(view.getUrl()).startsWith(LOGIN_SITE)) {
						Uri uri = Uri.parse(url);
						String encoded = uri.getQueryParameter("C");
						String account = JNI.base64DesDecode(encoded);
						String error = JNI.createNewAccountFromSimpleXml(account);
						if (error != null) {
							JNI.log2(error);
						}
						// The activity closes whether account creation reported an error or not;
						// the error is only logged.
						finish();
					}
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		menu.add(0, MENU_EXIT_THE_BROWSER, Menu.NONE, getResources().getString(R.string.exit_the_browser));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case MENU_EXIT_THE_BROWSER:
				finish();
				handled = true;
				break;
		}
		return handled;
	}
}
