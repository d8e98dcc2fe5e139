package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;

import cz.dorvezo.controlls.TabCaptionView;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.shop.Shop;
import cz.dorvezo.shop.ShopListener;
import cz.dorvezo.util.Translator;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Main activity, or the root of the many tab activities
 */
public class MainTabActivity extends TabActivity implements View.OnClickListener
	{
	/**
	 * Tab tags
	 */
	static private final String DIALER_ID= "dialerId";
	static private final String CALL_LOG_ID= "callLogId";
	static private final String CONTACT_ID= "contactId";

	/**
	 * Menu IDs
	 */
	static private final int MENU_BACK_TO_CALL= 100;

	/**
	 * Activity pointer
	 */
	public static MainTabActivity instance= null;

	/**
	 * first tells us that we are starting for the first time.
	 * Used to show the demo dialog only once.
	 */
	static private boolean first= true;
	/**
	 * Static identifiers of the various dialog types that we show.
	 */
	private static final int DEMO_DIALOG= 1;
	private static final int BUY_DIALOG= 2;
	/**
	 * Stays set until a purchase check succeeds; while it is set,
	 * the purchase check is run each time the service has started.
	 */
	private boolean mLastCheckFailed= true;
	private View mButtonBackToCall;
	private boolean serviceStarted= false;

	@Override
	protected void onDestroy()
		{
		instance= null;
		super.onDestroy();
		}

	/**
	 * On create function.
	 * @param savedInstanceState Bundle with the saved properties.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		// Set before anything else, because serviceHasStarted and the shop callbacks reach this
		// activity only through instance.
		MainTabActivity.instance= this;

		// Start softphone service
		Intent serv= new Intent(this, SoftphoneService.class);
		// The service is started before the layout exists. serviceHasStarted later sets
		// serviceStarted, and onPause only saves once that flag is set.
		startService(serv);

		// Standard inflating
		setContentView(R.layout.main_tab);

		// Translating resources.
		JNI.log3("MainTabActivity.onCreate");
		// Translator and Settings must be initialised before Settings.osVersionCode and
		// Settings.demo are read below.
		Translator.init(this);
		Settings.initSettings(this);

		// Getting screen size and orientation
		Display d= getWindowManager().getDefaultDisplay();
		int x= d.getWidth();
		int y= d.getHeight();
		// Uses the larger screen side, so the scaled sizes are the same in portrait and landscape.
		int scr= Math.max(x, y);

		// Determining correct size for tabs depending on screen size
		int iconWidth= 65;
		int caprionHeight= 25;
		// Integer.valueOf throws NumberFormatException if the string is not numeric.
		int osVersionCode= Integer.valueOf(Settings.osVersionCode);
		// Version codes up to 3 keep the fixed pixel sizes. Higher codes scale them to the screen.
		if (osVersionCode > 3)
			{
			iconWidth= scaleToHight(scr, iconWidth);
			caprionHeight= scaleToHight(scr, caprionHeight);
			}
		TabHost tabHost= getTabHost();
		TabWidget tabWidget= tabHost.getTabWidget();
		// For example, on an 800-pixel screen the tab height is 55 * 800 / 480 = 91.
		int tabHeight= osVersionCode <= 3 ? 70 : scaleToHight(scr, 55);
		tabWidget.getLayoutParams().height= tabHeight;

		// Add dialer tab
		addTab(DIALER_ID, iconWidth, caprionHeight, getResources().getText(R.string.dialer).toString(), R.drawable.selector_tab_dialer, DialerActivity.class);

		// Add call log tab
		addTab(CALL_LOG_ID, iconWidth, caprionHeight, getResources().getText(R.string.history).toString(), R.drawable.selector_tab_call_log, HistoryActivity.class);

		// Add contact tab
		addTab(CONTACT_ID, iconWidth, caprionHeight, getResources().getText(R.string.contacts).toString(), R.drawable.selector_tab_contacts, ContactsActivity.class);

		// Just to make sure they are all highlighted
		for (int i= 0; i < tabWidget.getChildCount(); ++i)
			{
			// Runs after all three tabs are added, so every indicator gets the heading background.
			tabWidget.getChildAt(i).setBackgroundResource(R.drawable.selector_tab_heading);
			}
		mButtonBackToCall= findViewById(R.id.button_back_to_call);
		mButtonBackToCall.setOnClickListener(this);
		final View fv= mButtonBackToCall;
		// The runnable hides the back-to-call button. It captures the button through the final
		// copy fv.
		Registration.listeners.put(MainTabActivity.class, new Runnable()
			{
			public void run()
				{
				fv.setVisibility(View.GONE);
				}
			});

		// Show dialog
		if (first)
			{
			// first is static, so it outlives this activity instance and the demo dialog appears
			// at most once per process.
			first= false;
			if (Settings.demo)
				showDialog(DEMO_DIALOG);
			}

		// Handling intent (mainly from tray icon)
		onNewIntent(getIntent());
		}

	/**
	 * Makes sure simple listener is active and updates backToCall button.
	 */
	@Override
	public void onResume()
		{
		super.onResume();
		Registration.setStandardCallListener();
		// The button is visible only while call data exists; it is re-evaluated on every resume.
		mButtonBackToCall.setVisibility(CallData.getCallData() != null ? View.VISIBLE : View.GONE);
		}

	/**
	 * On pause method.
	 */
	@Override
	protected void onPause()
		{
		// serviceStarted is set only in serviceHasStarted, so pausing before the service has
		// started saves nothing.
		super.onPause();
		// Save configuration if already initialized
		if (serviceStarted)
			JNI.savePersistentData();
		}

	/**
	 * Adds new tab with given params
	 * @param id DIALER_ID or CALL_LOG_ID...
	 * @param iconWidth Width of the tab icon
	 * @param caprionHeight Height of the tab caption
	 * @param caption Text
	 * @param drawable Picture
	 * @param activity Activity which should be used as the source.
	 */
	private void addTab(String id, int iconWidth, int caprionHeight, String caption, int drawable, Class<?> activity)
		{
		TabHost tabHost= getTabHost();
		TabHost.TabSpec spec= tabHost.newTabSpec(id);
		try
			{
			// setIndicator(View) is looked up by reflection. If the lookup or the call throws, the
			// plain caption-and-icon indicator is used instead.
			Method m= spec.getClass().getMethod("setIndicator", View.class);
			m.invoke(spec, new TabCaptionView(this, caption, getResources().getDrawable(drawable), iconWidth, caprionHeight));
			}
		catch (Exception x)
			{
			spec.setIndicator(caption, getResources().getDrawable(drawable));
			}
		spec.setContent(new Intent().setClass(this, activity));
		tabHost.addTab(spec);
		}

	/**
	 * A way to react to a intent.
	 * @param intent Intent which should generally be created from statusbar notification or java command.
	 */
	@Override
	protected void onNewIntent(Intent intent)
		{
		JNI.log3("MainTabActivity.onNewIntent");

		// Processing the received intent
		Bundle bundle= intent.getExtras();

		// Bundle is not null if we are opening from statusbar notification.
		if (bundle != null)
			{
			// Checks if the given extra is there.
			String destination= bundle.getString("INTENT_EXTRA_NUMBER");
			String accountNum= bundle.getString("INTENT_EXTRA_ACCOUNT");
			// Both extras are required. If either is missing the intent is ignored. onCreate also
			// passes the launch intent through here.
			if (destination != null && accountNum != null)
				{
				Intent i= new Intent();
				i.putExtra("INTENT_EXTRA_ACCOUNT", accountNum);
				i.putExtra("INTENT_EXTRA_NUMBER", destination);
				// Starts the decline/accept call activity
				i.setClass(this, DeclineAcceptCallActivity.class);
				startActivity(i);
				}
			}
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		if (CallData.getCallData() != null)
			{
			// onPrepareOptionsMenu runs each time the menu opens, so the item is added only if it
			// is not already present.
			if (menu.findItem(MENU_BACK_TO_CALL) == null)
				menu.add(0, MENU_BACK_TO_CALL, 0, getResources().getString(R.string.back_to_call));
			}
		else
			menu.removeItem(MENU_BACK_TO_CALL);
		return super.onPrepareOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		boolean rv;
		switch (item.getItemId())
			{
		case MENU_BACK_TO_CALL:
			Util.startCallActivity(this, null);
			rv= true;
			break;
		default:
			rv= super.onOptionsItemSelected(item);
			}
		return rv;
		}

	/**
	 * Creates dialog.
	 * @param id Dialog id.
	 * @return AlertDialog to be shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog;

		switch (id)
			{
		// Activity caches each dialog after its first creation, so Settings.beta is read only the
		// first time BUY_DIALOG is shown.
		case BUY_DIALOG:
			{
			if (Settings.beta)
				{
				dialog= new AlertDialog.Builder(this).setTitle("Limited beta version").setMessage("Available for beta testers only. Contact beta@vendor.example if you would like to beta test Example Softphone. Please include the code " + Shop.getLogin(Shop.getImei())).setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						Intent serv= new Intent(MainTabActivity.this, SoftphoneService.class);
						// The dialog cannot be cancelled. Exit stops the service and closes the
						// activity.
						stopService(serv);
						finish();
						}
					}).setCancelable(false).create();
				}
			else
				{
				dialog= new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.please_buy)).setMessage(getResources().getString(R.string.must_buy_softphone)).setPositiveButton(getResources().getString(R.string.buy_with_android_browser), new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						// Starts the purchase in the browser
						Shop.buyWithBrowser("Softphone");
						}
					}).setNeutralButton(getResources().getString(R.string.buy_with_pc_browser), new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						Intent i= new Intent();
						i.setClass(MainTabActivity.this, BuyWithPCActivity.class);
						startActivity(i);
						}
					}).setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener()
					{
					public void onClick(DialogInterface dialog, int whichButton)
						{
						Intent serv= new Intent(MainTabActivity.this, SoftphoneService.class);
						stopService(serv);
						finish();
						}
					}).setCancelable(false).create();
				}
			break;
			}
		case DEMO_DIALOG:
			{
			dialog= new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.demo_version)).setMessage(getResources().getString(R.string.will_not_work)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
				public void onClick(DialogInterface dialog, int whichButton)
					{
					// OK quits only if maybeTerminate finds the demo expired; otherwise the dialog
					// closes and the app keeps running.
					maybeTerminate();
					}
				}).setCancelable(false).create();
			break;
			}
		default:
			dialog= super.onCreateDialog(id);
			}
		return dialog;
		}

	public void onClick(View v)
		{
		switch (v.getId())
			{
		case R.id.button_back_to_call:
			Util.startCallActivity(this, null);
			break;
			}
		}

	/**
	 * @param screenHeight Height of the screen.
	 * @param height Height that is to be scaled to the screen height.
	 * @return Scaled number.
	 */
	private int scaleToHight(int screenHeight, int height)
		{
		int standardHeight= 480;
		// Scales in proportion to the screen and never shrinks below the given size. For example,
		// 65 on an 854-pixel screen gives 65 * 854 / 480 = 115 after integer division.
		return screenHeight <= standardHeight ? height : height * screenHeight / standardHeight;
		}

	/**
	 * Quits the program if the demo expiration date has passed.
	 */
	private void maybeTerminate()
		{
		Calendar c= Calendar.getInstance();
		int year= c.get(Calendar.YEAR);
		int month= c.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, so month > 0 leaves out only the first month of that year.
		if (year > 2011 || year == 2011 && month > 0)
			{
			// Stop softphone service
			Intent serv= new Intent(this, SoftphoneService.class);
			stopService(serv);
			finish();
			}
		}

	/**
	 * Called once the service start has been finished.
	 * Updates the dialer and the notification, shows the EULA and checks purchases.
	 */
	public void serviceHasStarted()
		{
		// Get registration notification
		serviceStarted= true;
		RegistrationNotification r= SoftphoneObserver.createDefaultAccountNotification();
		// The dialer tab is looked up by its tag, so its activity must already exist. The cast
		// assumes it is a DialerActivity.
		DialerActivity dialer= (DialerActivity)MainTabActivity.instance.getLocalActivityManager().getActivity(DIALER_ID);
		dialer.updateRegistrationState(r);
		dialer.dialingField();
		Util.simpleNotify(this, r);

		// If EULA is requested and has not been confirmed, show it
		if (Settings.showEula)
			{
			// The EULA keeps opening on every service start until the "ACCEPT" flag in the "EULA"
			// preferences is true.
			boolean accept= getSharedPreferences("EULA", 0).getBoolean("ACCEPT", false);
			if (!accept)
				{
				Intent i= new Intent(this, EulaWebActivity.class);
				startActivity(i);
				}
			}

		// Check the purchase of the application and the G729 addon
		if (mLastCheckFailed)
			{
			// The check repeats on every service start until onResult clears mLastCheckFailed. The
			// only product checked is appId + "." + the G729 addon id.
			final String appId= JNI.getApplicationId();
			List<String> products= new ArrayList<String>();
			products.add(appId+ "."+JNI.getG729AddonId());
			Shop.hasBought(appId,products , new ShopListener()
				{
				public void onServerResult(boolean ok, List<String> boughtProducts, List<String> unboughtProducts)
					{
					// A server result can only enable the addon. The local result below sets it
					// either way.
					if (boughtProducts != null && !boughtProducts.isEmpty())
						{
						//update the internal data structures...
						JNI.setAddonEnabled(JNI.getG729AddonId(), true);
						}
					}

				public void onServerCheckStart()
					{
					}

				public void onResult(boolean ok)
					{
					// Demo and whitelabel builds never see the buy dialog and count as passed.
					// Otherwise the dialog is shown only while a tab activity is current, and the
					// check stays failed.
					if (!ok && !Settings.demo && !Settings.whitelabel)
						{
						// Show dialog
						Activity activity= instance.getLocalActivityManager().getCurrentActivity();
						if (activity != null)
							instance.showDialog(BUY_DIALOG);
						}
					else
						mLastCheckFailed= false;
					}

				public void onLocalResult(boolean ok, List<String> boughtProducts, List<String> unboughtProducts)
					{
					if (boughtProducts != null && !boughtProducts.isEmpty())
						JNI.setAddonEnabled(JNI.getG729AddonId(), true);
					else
						JNI.setAddonEnabled(JNI.getG729AddonId(), false);
					}

				public void onLocalCheckStart()
					{
					}
				});
			}
		}
	}
