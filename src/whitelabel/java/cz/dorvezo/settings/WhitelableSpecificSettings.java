package cz.dorvezo.settings;

import cz.dorvezo.softphone.bramamobile.LoginDialog;

/**
 * Settings of the whitelabel build: accounts come from the web login. JNI.init looks this class
 * up by name.
 */
public class WhitelableSpecificSettings {
	public static void initSettings() {
		Settings.whitelabel = true;
		Settings.loginDialogClass = LoginDialog.class;
	}
}
