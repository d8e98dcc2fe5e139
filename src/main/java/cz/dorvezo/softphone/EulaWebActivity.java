/*
 * Shows a disclaimer page with the app's version in a `WebView`. Agree records acceptance and
 * closes, and Read switches the view to the full remote terms. Acceptance is stored as `ACCEPT` =
 * true in the private `EULA` preferences, and both names are public constants for other code to
 * read.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import cz.dorvezo.util.SoftphoneActivity;

public class EulaWebActivity extends SoftphoneActivity {
	public static final String EULA = "EULA";
	public static final String ACCEPT = "ACCEPT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eula_web);
		final WebView wv = (WebView)findViewById(R.id.eula_web_web);
		// A transparent background lets the layout show behind the page's light-coloured text.
		wv.setBackgroundColor(0x00000000);
		PackageManager packageManager = getPackageManager();
		String thisPackage = getPackageName();
		String name = "";
		// If the version lookup fails, the exception is swallowed and the page shows an empty
		// version.
		try {
			PackageInfo pi = packageManager.getPackageInfo(thisPackage, 0);
			name = pi.versionName;
		} catch (Exception e) {
		}
		String html = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" +
				"<HTML>\n" +
				"<HEAD>\n" +
				"<BODY>\n" +
				"<CENTER>\n" +
				"<H2><FONT color=\"#FFFFFF\">ExampleMobile</FONT></H2>\n" +
				"<H5><FONT color=\"#FFFFFF\">version " + name + "</FONT></H5>\n" +
				"</CENTER>\n" +
				"<H3><FONT color=\"#FF0000\">911 not supported</FONT></H3>\n" +
				"<P>\n" +
				"<FONT color=\"#CCCCCC\" size = \"-1\">ExampleMobile deas not provide 911 dialing!</FONT>\n" +
				"</P>\n" +
				"<P>\n" +
				"<FONT color=\"#CCCCCC\" size = \"-1\">Please remember that 911 Dialing service will\n not function with this application. If you need\n to contact 911, please use your telephone.</FONT>\n" +
				"</P>\n" +
				"<H3><FONT color=\"#FF0000\">View the ExampleMobile terms of service</FONT></H3>\n" +
				"<P>\n" +
				"<FONT color=\"#CCCCCC\" size = \"-1\">Press \"Agree\" button, if you represent that you\n have read, understand and agree to the\n \"Terms of Service\" and the above\n E911 disclosure.</FONT>\n" +
				"</P>\n" +
				"</BODY>\n" +
				"</HTML>";
		wv.loadData(html, "text/html", "utf-8");
		Button agree = (Button)findViewById(R.id.eula_agree);
		agree.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// `commit` writes synchronously, so acceptance is stored before `finish` closes
				// the screen.
				SharedPreferences p = getSharedPreferences(EULA, Context.MODE_PRIVATE);
				Editor e = p.edit();
				e.putBoolean(ACCEPT, true);
				e.commit();
				finish();
			}
		});
		Button read = (Button)findViewById(R.id.eula_read);
		read.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
				// The Read button hides itself and the page gets a white background before the
				// remote terms load.
				v.setVisibility(View.GONE);
				wv.setBackgroundColor(0xffffffff);
				wv.setBackgroundResource(R.drawable.empty);
				wv.loadUrl("http://www.terms.example/iphone/terms.php");
			}
		});
	}

}
