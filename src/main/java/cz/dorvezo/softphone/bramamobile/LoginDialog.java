package cz.dorvezo.softphone.bramamobile;

import android.content.Context;
import android.content.Intent;

public class LoginDialog {

	/**
	 * Asks user to login into the service by opening the web login activity.
	 */
	public static void start(Context context) {
		Intent intent = new Intent();
    	intent.setClass(context, WebLoginActivity.class);
       context.startActivity(intent);
	}
}
