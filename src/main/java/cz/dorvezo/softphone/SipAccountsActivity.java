/*
 * Shows the softphone's accounts in an enabled table and a disabled table, rebuilding both from
 * ListData on every resume and after the default account changes. Each row has a default marker,
 * the account name, an incoming marker and, for non-GSM accounts, an edit button that opens
 * FormActivity. The add button either opens a whitelabel account dialog or starts the provider
 * picker for a result. That result code then chooses which new-account form FormActivity loads.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.forms.data.ListData;
import cz.dorvezo.forms.gui.FormActivity;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipAccountsActivity extends SoftphoneActivity
{
	/**
	 * Filled by ListData.fillLists at the start of every fillTables call and read straight after
	 * to build the rows.
	 */
	private List<ListData> mEnabled = new ArrayList<ListData>();
	private List<ListData> mDisabled = new ArrayList<ListData>();

	/**
	 * Looked up in onCreate, which always runs before onResume, so they are set by the time
	 * fillTables first uses them.
	 */
	LinearLayout mEnabledList;
	LinearLayout mDisabledList;
	Button mAddButton;

	private LinearLayout.LayoutParams wrapWrap()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	private LinearLayout.LayoutParams wrapFill()
	{
		return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
	}
	
	/**
	 * Builds one horizontal row from an account. The enabledAccount flag decides whether the
	 * markers are drawn and whether tapping the name is active.
	 */
	private LinearLayout rowFromData(final ListData data, final boolean enabledAccount)
	{
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setBackgroundColor(0x77FFFFFF);
		// default
		ImageView leftImage = new ImageView(this);
		// Disabled rows get the empty image even when they are the default, so the marker only
		// ever appears in the enabled table.
		leftImage.setImageResource(data.mDef && enabledAccount ? R.drawable.grayout : R.drawable.empty);
		LinearLayout.LayoutParams leftImageLayout = wrapWrap();
		leftImageLayout.leftMargin = 10;
		// A fixed width keeps every name starting at the same x position, whether the marker or
		// the empty image is shown.
		leftImageLayout.width = 22;
		row.addView(leftImage, leftImageLayout);
		// name
		TextView text = new TextView(this);
		text.setTextColor(0xFF333333);
		text.setTypeface(text.getTypeface(), Typeface.BOLD);
		text.setFocusable(true);
		text.setText(data.mTitle);
		LinearLayout.LayoutParams textLayout = wrapWrap();
		textLayout.gravity = Gravity.LEFT;
		textLayout.leftMargin = 10;
		// Only enabled non-GSM names are clickable. A tap makes that account the default and
		// rebuilds both tables so the marker moves to it.
		if (enabledAccount && !data.mGSM)
			text.setOnClickListener(new IndexClickListener(data.mId){@Override
			public void onClick(View v) {
				JNI.setDefaultAccountId(mId);
				fillTables();
			}});
		LinearLayout textWrapper = new LinearLayout(this);
		textWrapper.addView(text, textLayout);
		LinearLayout.LayoutParams textWrapperLayout = wrapWrap();
		// Weight 1 lets the name take all leftover width, pushing the incoming icon and edit
		// button to the right edge.
		textWrapperLayout.weight = 1.0f;
		row.addView(textWrapper, textWrapperLayout);
		// incoming
		ImageView rightImage = new ImageView(this);
		rightImage.setImageResource(enabledAccount && !data.mIncomingDisabled ? R.drawable.grayin : R.drawable.empty);
		LinearLayout.LayoutParams rightImageLayout = wrapFill();
		rightImageLayout.gravity = Gravity.RIGHT;
		rightImageLayout.rightMargin = 10;
		LinearLayout.LayoutParams rightImageLayoutIn = wrapFill();
		rightImageLayoutIn.gravity = Gravity.CENTER_VERTICAL;
		// The vertical wrapper fills the row height, so the centred icon stays vertically centred
		// even when the row grows.
		LinearLayout lr = new LinearLayout(this);
		lr.setOrientation(LinearLayout.VERTICAL);
		lr.addView(rightImage, rightImageLayoutIn);
		row.addView(lr, rightImageLayout);
		// edit button
		if (!data.mGSM)
		{	
			ImageButton button = new ImageButton(this);
			button.setImageResource(R.drawable.edit);
			// Whitelabel edits load the account template as an edit-only, non-plist form for
			// provider index 0. Other builds get a per-account edit plist from JNI plus a menu. In
			// both cases the menu is enabled only for enabled accounts.
			button.setOnClickListener(new IndexClickListener(data.mId){@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(SipAccountsActivity.this, FormActivity.class);
				if (Settings.whitelabel)
				{
					i.putExtra("INTENT_EXTRA_PATH", JNI.makePath("accounttemplate.plist"));
					i.putExtra("INTENT_EXTRA_EDIT_ONLY", true);	
					i.putExtra("INTENT_EXTRA_ID", mId);
					i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", 0);
					i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
					i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
					
					FormActivity.requestClear();
				}
				else
				{
					i.putExtra("INTENT_EXTRA_PATH", JNI.createEditPlist(mId));
					i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
					i.putExtra("INTENT_EXTRA_ID", mId);
					i.putExtra("INTENT_EXTRA_MENU", true);
					i.putExtra("INTENT_EXTRA_MENU_ENABLED", enabledAccount);
				}
				FormActivity.requestClear();
				startActivity(i);
			}});
			row.addView(button);
		}
		
		return row; 
	}

	
	/**
	 * Refreshes the default-account notification, reloads both lists, and rebuilds both tables
	 * from scratch.
	 */
	private void fillTables()
	{
		Util.simpleNotify(this, SoftphoneObserver.createDefaultAccountNotification());

		ListData.fillLists(mEnabled, mDisabled);

		// Old rows are removed first, otherwise each resume would append a second copy of every
		// row.
		mEnabledList.removeAllViews();
		mDisabledList.removeAllViews();

		Iterator<ListData> i = mEnabled.iterator();
		// One LayoutParams instance is shared by all rows. Its 1-pixel bottom margin leaves a thin
		// gap between them.
		LinearLayout.LayoutParams tl = wrapWrap();
		tl.bottomMargin = 1;
		tl.width = LinearLayout.LayoutParams.FILL_PARENT;
		// Counts accounts across both lists, skipping GSM ones. For example, an enabled GSM
		// account plus a disabled SIP account gives 1.
		int nonGSMCount = 0;
		while (i.hasNext())
		{
			ListData data = i.next();
			if (!data.mGSM)
				++nonGSMCount;
			LinearLayout enabledRow = rowFromData(data, true);
			
			mEnabledList.addView(enabledRow, tl);
		}
		i = mDisabled.iterator();
		while (i.hasNext())
		{
			ListData data = i.next();
			if (!data.mGSM)
				++nonGSMCount;
			LinearLayout disabledRow = rowFromData(data, false);
			mDisabledList.addView(disabledRow, tl);
		}
		
		// whitelabel builds allow adding only while no SIP account exists
		if (Settings.whitelabel)
			mAddButton.setEnabled(nonGSMCount <= 0);
	}
	
	private void createProvidersActivity()
	{
		Intent i = new Intent();
		if (Settings.whitelabel)
		{
			Util.startWhitelableAccountDialog(SipAccountsActivity.this);
		}
		else
		{
			i.setClass(this,NewAccountListActivity.class);
			// Request code 0; the chosen provider comes back as the result code in
			// onActivityResult.
			startActivityForResult(i, 0);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilding on resume makes edits made in FormActivity visible as soon as the user
		// returns here.
		fillTables();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sip_accounts);
		mEnabledList = (LinearLayout) findViewById(R.id.sip_accounts_enabled);
		mDisabledList = (LinearLayout) findViewById(R.id.sip_accounts_disabled);
		mAddButton = (Button) findViewById(R.id.sip_accounts_add_new);
		
		mAddButton.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				createProvidersActivity();
			}
		});

		boolean createProvidersActivity = getIntent().getBooleanExtra("CreateProvidersActivity", false);
		// The savedInstanceState check starts the add flow only on first creation, not again when
		// the activity is recreated.
		if (createProvidersActivity && savedInstanceState == null)
		{
			createProvidersActivity();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is not checked. A result of 0 opens the local new-account plist, and a
		// positive result is the provider index for the remote new-only form, e.g. 3 gives
		// provider index 3. Negative results, such as RESULT_OK (-1), open nothing.
		if (resultCode >= 0)
		{
			Intent i = new Intent();
			i.setClass(this, FormActivity.class);
			if (resultCode == 0)
			{
				i.putExtra("INTENT_EXTRA_PATH", JNI.makePath("newaccount.plist"));
				i.putExtra("INTENT_EXTRA_PLIST_FILE", true);
			}
			else
			{
				i.putExtra("INTENT_EXTRA_PATH", "https://providers.vendor.example/api/accounts");
				i.putExtra("INTENT_EXTRA_PROVIDER_INDEX", resultCode);
				i.putExtra("INTENT_EXTRA_PLIST_FILE", false);
				i.putExtra("INTENT_EXTRA_NEW_ONLY", true);
			}
			FormActivity.requestClear();
			startActivity(i);
		}
	}
}
