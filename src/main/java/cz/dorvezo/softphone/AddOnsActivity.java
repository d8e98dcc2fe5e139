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
	Button mG729;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addons);

		mG729 = (Button) findViewById(R.id.addons_g729);
		mG729.setOnClickListener(new OnClickListener()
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

	/**
	 * The lock icon is read on every resume, since the purchase check may have enabled the add-on
	 * meanwhile.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		boolean enabled = JNI.isAddonEnabled(JNI.getG729AddonId());
		mG729.setCompoundDrawablesWithIntrinsicBounds(0, 0, enabled ? R.drawable.unlocked : R.drawable.locked, 0);
	}
}
