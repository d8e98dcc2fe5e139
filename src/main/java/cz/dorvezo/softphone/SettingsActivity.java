/*
 * Builds the settings menu screen, where each button opens another settings activity. In
 * whitelabel builds the accounts button opens an account dialog through Util instead of the
 * accounts list.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class SettingsActivity extends SoftphoneActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView, because Android rejects
		// window features once the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings);
		if (Settings.whitelabel)
		{
			Button b = (Button)findViewById(R.id.settings_sip_accounts);
			b.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					Util.startWhitelableAccountDialog(SettingsActivity.this);
				}});
		}
		else
			setStartActivityButton(R.id.settings_sip_accounts, SipAccountsActivity.class);
		setStartActivityButton(R.id.settings_preferences, PreferencesActivity.class);
		setStartActivityButton(R.id.settings_sip_log, SipLogActivity.class);
		setStartActivityButton(R.id.settings_about, AboutActivity.class);
		setStartActivityButton(R.id.settings_addons, AddOnsActivity.class);

		// When started with this flag, the screen passes it on to the accounts list, which then
		// begins the add-account flow itself. The extra defaults to false when absent.
		boolean createProvidersActivity = getIntent().getBooleanExtra("CreateProvidersActivity", false);
		if (createProvidersActivity)
		{
			Intent i = new Intent();
			i.setClass(this,SipAccountsActivity.class);
			i.putExtra("CreateProvidersActivity", true);
			startActivity(i);
		}
	}
}
