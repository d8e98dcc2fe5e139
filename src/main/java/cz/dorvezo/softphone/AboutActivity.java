/*
 * Shows an About screen with the app version, Android release, device model and a license code,
 * plus a tappable web link. The layout holds two panels, normal and credits. The two buttons'
 * listeners swap their visibility, so pressing either one leaves exactly that panel shown and
 * hides the other.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class AboutActivity extends SoftphoneActivity
{
		
@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	// requestWindowFeature has to run before setContentView, because Android rejects window
	// feature requests once content has been added.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.about);

	mNormalLayout = (LinearLayout) findViewById(R.id.about_normal_layout);
	mCreditsLayout = (LinearLayout) findViewById(R.id.about_credits_layout);

	TextView link = (TextView)findViewById(R.id.about_link);
	link.setText(Html.fromHtml("<A HREF=\"http://www.vendor.example\">http://www.vendor.example</A>"));
	// The HTML anchor only styles the text, since no link movement method is set. This listener
	// opens the address through an ACTION_VIEW intent so a tap does something.
	link.setOnClickListener(new OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
			startActivity(myIntent);
		}
	});
	
	String thisPackage = getPackageName();
	PackageManager packageManager = getPackageManager();
	try
	{
		// Flags of 0 ask only for basic package info, which already includes versionName.
		PackageInfo pi = packageManager.getPackageInfo(thisPackage, 0);
		TextView version = (TextView)findViewById(R.id.about_version);
		version.setText(getResources().getString(R.string.program_version) + " " + pi.versionName);
	}
	catch ( NameNotFoundException e )
	{
	}
	
	TextView androidVersion = (TextView)findViewById(R.id.about_android_version);
	// These three views are null-checked so the screen still builds when the layout lacks them.
	// The version, link and button views are used without a check.
	if(androidVersion != null)
		androidVersion.setText(getResources().getString(R.string.android_version) + " " + android.os.Build.VERSION.RELEASE);

	TextView model = (TextView)findViewById(R.id.about_model);
	if(model != null)
		model.setText(getResources().getString(R.string.model_number) + " " + android.os.Build.MODEL);

	TextView code = (TextView)findViewById(R.id.about_code);
	if(code != null)
		code.setText(getResources().getString(R.string.license_code) + " " + Shop.getLogin(Shop.getImei()));
	
	Button toCredits = (Button)findViewById(R.id.about_credits);
	Button toNormal = (Button)findViewById(R.id.about_normal);

	toCredits.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mCreditsLayout.setVisibility(View.VISIBLE);
			mNormalLayout.setVisibility(View.GONE);
			
		}
	});

	toNormal.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mNormalLayout.setVisibility(View.VISIBLE);
			mCreditsLayout.setVisibility(View.GONE);
			
		}
	});

}

/**
 * Kept as fields so the click listeners can toggle the panels after onCreate returns.
 */
LinearLayout mCreditsLayout;
LinearLayout mNormalLayout;
}
