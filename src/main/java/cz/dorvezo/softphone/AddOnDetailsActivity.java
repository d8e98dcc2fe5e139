/*
 * Displays one add-on's details from the launching intent's extras: its title, its description,
 * and a locked or unlocked icon. When the add-on is enabled, the purchase section is hidden.
 * Otherwise one button buys through the browser and another opens the buy-with-PC screen.
 */
package cz.dorvezo.softphone;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.util.SoftphoneActivity;

public class AddOnDetailsActivity extends SoftphoneActivity
{
/**
 * Extra keys a caller uses when starting this activity.
 */
public static final String TITLE 	= "TITLE";
public static final String DESCRIPTION 	= "DESCRIPTION";
public static final String ENABLED	= "ENABLED";
public static final String NAME	= "NAME";

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.addondetails);

	TextView title = (TextView)findViewById(R.id.addondetails_title);
	TextView description = (TextView)findViewById(R.id.addondetails_description);
	ImageView enabledIcon= (ImageView)findViewById(R.id.addondetails_enabled);
	
	// getExtras returns null when the intent carries no extras, so callers must supply at least
	// one extra.
	Bundle extras = getIntent().getExtras();
	
	// A missing ENABLED extra counts as false, so the add-on shows as locked and the purchase
	// section stays visible.
	boolean bEnabled = extras.getBoolean(ENABLED, false);
	enabledIcon.setImageResource(bEnabled? R.drawable.unlocked : R.drawable.locked);
	
	title.setText(extras.getString(TITLE));
	description.setText(extras.getString(DESCRIPTION));
	LinearLayout buyLayout = (LinearLayout)findViewById(R.id.addondetails_buy_layout);
	if(bEnabled)
		buyLayout.setVisibility(View.GONE);
	
	Button buy = (Button) findViewById(R.id.addondetails_buy_android);
	buy.setOnClickListener(new OnClickListener() 
	{
		@Override
		public void onClick(View v) {
			// The purchase id comes from JNI.getG729AddonId, not from the intent extras.
			Shop.buyWithBrowser(JNI.getG729AddonId());
		}
	});
	setStartActivityButton(R.id.addondetails_buy_pc, BuyWithPCActivity.class);
}
}
