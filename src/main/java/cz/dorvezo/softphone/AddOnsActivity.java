/*
 * Shows the add-ons screen, whose G.729 button opens AddOnDetailsActivity with that add-on's
 * title, description and enabled state. The enabled state is asked of the core at the moment of
 * the tap, not when the screen opens.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;

public class AddOnsActivity extends SoftphoneActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addons);

		Button g729 = (Button) findViewById(R.id.addons_g729);
		g729.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(AddOnsActivity.this, AddOnDetailsActivity.class);
				i.putExtra(AddOnDetailsActivity.TITLE, getResources().getString(R.string.g729));
				i.putExtra(AddOnDetailsActivity.DESCRIPTION, getResources().getString(R.string.g729_description));
				i.putExtra(AddOnDetailsActivity.ENABLED, JNI.isAddonEnabled(JNI.getG729AddonId()));
				startActivity(i);
			}
		});
	}
}
