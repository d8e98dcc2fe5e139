/*
 * Builds a chooser list of account types and finishes with the chosen row's index as the activity
 * result: row 0 is always the generic SIP account and rows from 1 up are preconfigured providers.
 * onCreate adds the generic row and a loading row, then a background thread fills the shared
 * provider list in Data from a remote XML tree if it is still null. It posts back to the UI
 * thread, which swaps the loading row for the provider rows. Provider icons come from a cache in
 * Data or from a second background load. mActive guards every posted UI change against a destroyed
 * activity.
 */
package cz.dorvezo.softphone;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.dorvezo.ali.AliThread;
import cz.dorvezo.ali.xml.Tree;
import cz.dorvezo.config.Data;
import cz.dorvezo.config.PreconfiguredProvider;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewAccountListActivity extends SoftphoneActivity
	{
	/**
	 * Width of the icon box; its height is derived from it as 96 * 48 / 96 = 48.
	 */
	static final int MAX_ICON_WIDTH= 96;
	public static final String CREATE_PROVIDERS_ACTIVITY= "CreateProvidersActivity";

	/**
	 * Set true in onCreate and false in onDestroy; background results that arrive later are
	 * dropped when it is false.
	 */
	boolean mActive;
	/**
	 * Created on the UI thread in onCreate, so posted Runnables run there; addRow with a non-null
	 * URL needs it already set.
	 */
	Handler mHandler;
	LinearLayout mTable;

	/**
	 * When replaceUrl is non-null the given image stays hidden behind a spinner until the URL
	 * image is found in the cache or loaded. index becomes the result code when the row is
	 * clicked.
	 */
	protected void addRow(Drawable image, String text, final String replaceUrl, boolean separator, final int index)
		{
		if (mActive)
			{
			if (separator)
				{
				ImageView im= new ImageView(this);
				im.setBackgroundResource(R.drawable.grey_line);
				im.setScaleType(ImageView.ScaleType.FIT_XY);
				mTable.addView(im);
				}

			// Table row
			LinearLayout row= new LinearLayout(this);

			// Vertical box
			LinearLayout llVerticalOut= new LinearLayout(this);
			llVerticalOut.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lpVerticalOut= new LinearLayout.LayoutParams(MAX_ICON_WIDTH, MAX_ICON_WIDTH * 48 / 96);
			lpVerticalOut.gravity= Gravity.CENTER;

			// Horizontal box inside to actually show progress
			LinearLayout llHorizontalIn= new LinearLayout(this);
			llHorizontalIn.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lpHorizontalIn= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			lpHorizontalIn.gravity= Gravity.CENTER;
			LinearLayout.LayoutParams lpImage= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpImage.gravity= Gravity.CENTER;

			// Loading status icon
			final ProgressBar progresFinal;
			final ImageView icon= new ImageView(this);
			if (replaceUrl != null)
				icon.setVisibility(View.GONE);
			icon.setAdjustViewBounds(true);
			icon.setImageDrawable(image);
			icon.setScaleType(ImageView.ScaleType.FIT_START);
			if (replaceUrl != null)
				{
				// Loading progress bar
				ProgressBar progres= new ProgressBar(this);
				progres.setIndeterminateDrawable(getResources().getDrawable(R.drawable.grey_progresbar));
				llHorizontalIn.addView(progres, lpImage);
				progresFinal= progres;
				}
			else
				progresFinal= null;
			llHorizontalIn.addView(icon, lpImage);
			llVerticalOut.addView(llHorizontalIn, lpHorizontalIn);
			row.addView(llVerticalOut, lpVerticalOut);

			// Table row text
			TextView tv= new TextView(this);
			tv.setText(text);
			tv.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams lpText= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpText.gravity= Gravity.CENTER_VERTICAL;
			lpText.leftMargin= 5;
			row.addView(tv, lpText);

			// Add final row to table
			mTable.addView(row);

			// In case it is clicked on just return saying which account was selected
			row.setOnClickListener(new IndexClickListener(index)
				{
				public void onClick(View v)
					{
					JNI.log2("NewAccountList - click on row " + mIndex);
					// Replaces the RESULT_OK set at the end of onCreate; the generic SIP row
					// returns 0 and provider rows return 1, 2, and so on.
					NewAccountListActivity.this.setResult(mIndex);
					finish();
					}
				});

			// Now load the image from the outside
			if (replaceUrl != null)
				{
				// A cached icon is shown at once with no thread; otherwise it is loaded off the UI
				// thread and stored in the cache for later rows and later instances.
				Drawable d= Data.getPreconfiguredIcon(replaceUrl);
				if (d != null)
					{
					progresFinal.setVisibility(View.GONE);
					icon.setImageDrawable(d);
					icon.setVisibility(View.VISIBLE);
					}
				else
					{
					new AliThread()
						{
						public void run()
							{
							final Drawable d;
							try
								{
								d= Util.loadAndScaleImage(replaceUrl, MAX_ICON_WIDTH, true);
								Data.addPreconfiguredIcon(replaceUrl, d);
								}
							catch (Exception ex)
								{
								JNI.log2("Load image exception: " + ex.toString());
								// On failure the spinner stays in place and the icon stays hidden.
								return;
								}
							mHandler.post(new Runnable()
								{
								public void run()
									{
									if (mActive)
										{
										progresFinal.setVisibility(View.GONE);
										icon.setImageDrawable(d);
										icon.setVisibility(View.VISIBLE);
										}
									}
								});
							}
						}.start();
					}
				}
			}
		}

	/**
	 * Adds a separator followed by a loading row; the provider callback removes exactly these two
	 * last children, so no other view may be appended between the two steps.
	 */
	protected void addProgress()
		{
		if (mActive)
			{
			// Separator
			ImageView im= new ImageView(this);
			im.setBackgroundResource(R.drawable.grey_line);
			im.setScaleType(ImageView.ScaleType.FIT_XY);
			mTable.addView(im);

			// Table row
			LinearLayout row= new LinearLayout(this);

			// Vertical box
			LinearLayout llVerticalOut= new LinearLayout(this);
			llVerticalOut.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lpVerticalOut= new LinearLayout.LayoutParams(MAX_ICON_WIDTH, MAX_ICON_WIDTH * 48 / 96);
			lpVerticalOut.gravity= Gravity.CENTER;

			// Horizontal box inside to actually show progress
			LinearLayout llHorizontalIn= new LinearLayout(this);
			llHorizontalIn.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lpHorizontalIn= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
			lpHorizontalIn.gravity= Gravity.CENTER;
			LinearLayout.LayoutParams lpImage= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpImage.gravity= Gravity.CENTER;

			// Loading progress bar
			ProgressBar progres= new ProgressBar(this);
			progres.setIndeterminateDrawable(getResources().getDrawable(R.drawable.grey_progresbar));
			llHorizontalIn.addView(progres, lpImage);
			llVerticalOut.addView(llHorizontalIn, lpHorizontalIn);
			row.addView(llVerticalOut, lpVerticalOut);

			// Table row text
			TextView tv= new TextView(this);
			tv.setText(R.string.loading_account_types);
			tv.setTextColor(Color.BLACK);
			LinearLayout.LayoutParams lpText= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lpText.gravity= Gravity.CENTER_VERTICAL;
			lpText.leftMargin= 5;
			row.addView(tv, lpText);

			// Add final row to table
			mTable.addView(row);
			}
		}

	@Override
	protected void onDestroy()
		{
		mActive= false;
		super.onDestroy();
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.providers);
		mTable= (LinearLayout)findViewById(R.id.providers_table);
		mActive= true;

		// Show generic SIP account
		addRow(getResources().getDrawable(R.drawable.generic), getResources().getString(R.string.new_sip_account), null, false, 0);

		// Show progress while the provider list is loading
		addProgress();

		mHandler= new Handler();
		Thread loadProvidersThread= new Thread(new Runnable()
			{
			public void run()
				{
				// The provider list is cached in Data, so a load that has already succeeded is not
				// repeated; after a failed load it stays null and the next creation tries again.
				if (Data.preconfiguredProviders == null)
					{
					Data.preconfiguredProvidersTree= new Tree();
					if (Data.preconfiguredProvidersTree.loadFromUrl("https://providers.vendor.example/api/accounts"))
						{
						List<Tree> accounts= Data.preconfiguredProvidersTree.getChildren();
						Iterator<Tree> i= accounts.iterator();
						// Published only after a successful load and once filled, so it can be empty
						// when there are no "account" entries but is never seen partly filled.
						List<PreconfiguredProvider> providers= new ArrayList<PreconfiguredProvider>();
						while (i.hasNext())
							{
							Tree account= i.next();
							// Only children named "account" count; other top-level entries are
							// skipped.
							if (account.getName().equals("account"))
								{
								List<Tree> tags= account.getChildren();
								PreconfiguredProvider pp= new PreconfiguredProvider();
								Iterator<Tree> it= tags.iterator();
								while (it.hasNext())
									{
									Tree tag= it.next();
									String name= tag.getName();
									if (name.equals("title"))
										pp.mTitle= tag.getData();
									else if (name.equals("icon"))
										pp.mIconUrl= tag.getData();
									// Stops scanning once both title and icon are set, so later
									// tags in the same account are ignored; an account lacking
									// either one is dropped.
									if (pp.mIconUrl != null && pp.mTitle != null)
										break;
									}
								if (pp.mIconUrl != null && pp.mTitle != null)
									providers.add(pp);
								}
							}
						Data.preconfiguredProviders= providers;
						}
					}

				// Return to the UI thread
				mHandler.post(new Runnable()
					{
					public void run()
						{
						if (mActive)
							{
							// Delete the progress bar
							mTable.removeViewAt(mTable.getChildCount() - 1); // progres bar
							// The loading row is removed first because it is the last child, then
							// the separator that addProgress added just before it.
							mTable.removeViewAt(mTable.getChildCount() - 1); // separator
							
							if (Data.preconfiguredProviders == null)
								{
								// A null list here means the remote load failed, since a
								// successful load always publishes a list, possibly empty.
								messageBox(getResources().getString(R.string.can_not_read_providers));
								}
							else
								{
								int index= 1;
								Iterator<PreconfiguredProvider> it= Data.preconfiguredProviders.iterator();
								while (it.hasNext())
									{
									PreconfiguredProvider pp= it.next();
									// Indexes start at 1 because 0 belongs to the generic SIP row.
									addRow(pp.mIcon, pp.mTitle, pp.mIconUrl, true, index++);
									}
								}
							}
						}
					});
				}
			});
		loadProvidersThread.start();
		// Default result for leaving without a click.
		setResult(RESULT_OK);
		}
	}
