/*
 * Runs the dialing screen inside a parent activity: `getParent()` supplies the context for new
 * screens and is the activity finished on exit or hide. On-screen keys, a long press on 0 and
 * hardware keys all append characters to `mTextDial`. The field's change listener keeps the
 * country flag and the clear button in step with the text. Touch down and up on the keypad start
 * and stop DTMF key tones through `JNI`, while the click on the same key appends its digit. A
 * registration listener is installed in `onCreate` and removed in `onDestroy`, and the typed
 * number is saved on destroy and restored on create.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.components.TextViewWithSwKeyboard;
import cz.dorvezo.components.TextViewWithSwKeyboard.ChangeInterface;
import cz.dorvezo.jni.CallActivityInterface;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.jni.Registration;
import cz.dorvezo.jni.RegistrationListener;
import cz.dorvezo.jni.RegistrationNotification;
import cz.dorvezo.jni.SoftphoneObserver;
import cz.dorvezo.service.SoftphoneService;
import cz.dorvezo.settings.Settings;
import cz.dorvezo.util.Code2flag;
import cz.dorvezo.util.ContactsUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

public class DialerActivity extends SoftphoneActivity implements OnClickListener, OnTouchListener {
	
	// method to save the current number
	private void saveTextDial(boolean lastCall) {
		Util.saveTextDial(mTextDial.getText(), lastCall);
	}
	
	// method to check for an existing number for the current or last call
	private void loadTextDial(boolean lastCall) {
		SharedPreferences pref = getSharedPreferences("CALL_PREFERENCES", Context.MODE_PRIVATE);
		String number = pref.getString(lastCall ? "LAST_CALL_NUMBER" : "LAST_DIALED_NUMBER", "");
		mTextDial.setText(number);
	}
	
	/**
	 * Public hook that calls the field's `callChangeListener`; the listener registered in
	 * `onCreate` routes changes into `updateScrossAndFlag`.
	 */
	public void dialingField(){
		mTextDial.callChangeListener();
	}
	
	// Declare our View variables
    LinearLayout mCountryLayout;
	ImageView mFlag;
	TextView mCountry;
	ImageButton mButton0;
    ImageButton mButton1;
    ImageButton mButton2;
    ImageButton mButton3;
    ImageButton mButton4;
    ImageButton mButton5;
    ImageButton mButton6;
    ImageButton mButton7;
    ImageButton mButton8;
    ImageButton mButton9;
    ImageButton mButtonAsta;
    ImageButton mButtonHash;
    ImageButton mButtonDelete;
    ImageButton mButtonAdd;
    ImageButton mButtonCall;
    TextViewWithSwKeyboard mTextDial;
    /**
     * The clear button for the dial field, shown only while the field holds text.
     */
    ImageView mScross;
    
    /**
     * Both are created in `onCreate`, and `updateRegistrationState` attaches one of them to the
     * provider icon depending on how many providers exist.
     */
    OnClickListener mSelectProviderListener, mNewProviderListener;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialer);
        View background = findViewById(R.id.dial_layout);
        
        // Assign our View Variables to the correct views
        mScross = (ImageView) findViewById(R.id.dial_scross);
        mCountryLayout = (LinearLayout) findViewById(R.id.dial_country_layout);
       	mFlag = (ImageView) findViewById(R.id.dial_flag);
        mCountry = (TextView) findViewById(R.id.dial_country);
        mTextDial = (TextViewWithSwKeyboard) findViewById(R.id.dial_text);
        // On each change, `flag` may be null, which hides the country row; an empty text hides the
        // clear button.
        mTextDial.setChangeListener(new ChangeInterface() {
			@Override
			public void changed(boolean edit, String text, String flag) {
				updateScrossAndFlag(flag, text.length() == 0);
			}
		});
        // Restores the number that `onDestroy` saved under the non-`lastCall` key.
        loadTextDial(false);
        
        // Set the listener for keyboard input
        Util.setOnKeyListenerToAll(background, new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are handled. `getUnicodeChar` gives 0 for keys without a
                // character, so those keys and other control codes return false and fall through
                // to normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    char c = (char) event.getUnicodeChar();
                    if (c < ' ') // skip control characters
                        return false;
                    // Appends directly, bypassing `addNumberChar`, so hardware key presses are not
                    // written to the traffic log.
                    mTextDial.addChar(c);
                    return true;
                }
                return false;
			}
        }, mTextDial.getEditText());
        
        // Button to take user to Settings
        Button buttonSettings = (Button) findViewById(R.id.dial_settings);
        buttonSettings.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Clicks are ignored until the service reports ready.
				if (SoftphoneService.isReady()) {
					Intent i = new Intent();
					i.setClass(getParent(), SettingsActivity.class);
					startActivity(i);
				}
			}        	
		});

        // Get the Buttons
        mButton0 = (ImageButton) findViewById(R.id.dial_button_0);
        mButton1 = (ImageButton) findViewById(R.id.dial_button_1);
        mButton2 = (ImageButton) findViewById(R.id.dial_button_2);
        mButton3 = (ImageButton) findViewById(R.id.dial_button_3);
        mButton4 = (ImageButton) findViewById(R.id.dial_button_4);
        mButton5 = (ImageButton) findViewById(R.id.dial_button_5);
        mButton6 = (ImageButton) findViewById(R.id.dial_button_6);
        mButton7 = (ImageButton) findViewById(R.id.dial_button_7);
        mButton8 = (ImageButton) findViewById(R.id.dial_button_8);
        mButton9 = (ImageButton) findViewById(R.id.dial_button_9);
        mButtonAsta = (ImageButton) findViewById(R.id.dial_button_asta);
        mButtonHash = (ImageButton) findViewById(R.id.dial_button_hash);
        mButtonDelete = (ImageButton) findViewById(R.id.dial_button_delete);
        mButtonAdd = (ImageButton) findViewById(R.id.dial_button_add);
        mButtonCall = (ImageButton) findViewById(R.id.dial_button_call);
        // Set onclick listeners for click input
        mButtonAdd.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				ContactsUtil.addToContacts(getParent(), mTextDial.getText());
			}
        });
        mButton0.setOnClickListener(this);
        // Returning true consumes the long press, so the normal click does not also append '0'
        // after the '+'.
        mButton0.setOnLongClickListener(new Button.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				addNumberChar('+');
				return true;
			}
        });
        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButtonAsta.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);
        // Set Touch listeners for input
        mButton0.setOnTouchListener(this);
        mButton1.setOnTouchListener(this);
        mButton2.setOnTouchListener(this);
        mButton3.setOnTouchListener(this);
        mButton4.setOnTouchListener(this);
        mButton5.setOnTouchListener(this);
        mButton6.setOnTouchListener(this);
        mButton7.setOnTouchListener(this);
        mButton8.setOnTouchListener(this);
        mButton9.setOnTouchListener(this);
        mButtonAsta.setOnTouchListener(this);
        mButtonHash.setOnTouchListener(this);
        // Listener to manage providers
        mSelectProviderListener = new OnClickListener(){
			public void onClick(View v) {
				// In whitelabel mode the provider icon does nothing when providers exist.
				if (!Settings.whitelabel) {
					Intent i = new Intent();
					i.setClass(getParent(), ProvidersDialogActivity.class);
					startActivity(i);
				}
			}
        };
        if (mNewProviderListener == null)
	        mNewProviderListener = new OnClickListener(){
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(getParent(), SettingsActivity.class);
					// The extra asks `SettingsActivity` to open on provider creation; it is used
					// when no provider exists yet.
					i.putExtra("CreateProvidersActivity", true);
					startActivity(i);
				}
	        };
        mButtonCall.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				String number = mTextDial.getText();
				// With an empty field, the first press loads the last called number instead of
				// calling, so a second press redials it.
				if (number.length() == 0) {
					loadTextDial(true);
				} else {
					// The callback gives the call code this activity as its context and lets it
					// raise dialogs through `showDialog`.
					CallData data = JNI.callDefaultCodecsSet(number, new CallActivityInterface() {
						@Override
						public Context getContext() {
							return DialerActivity.this;
						}

						@Override
						public void createDialog(int id) {
							showDialog(id);
						}
					});
					// A null result means no call was started, so the typed number is kept.
					if (data != null) {
						mTextDial.setText("");
						Util.startCallActivity(getParent(), data);
					}
				}
			}
        });
        // button for deleting
        mButtonDelete.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTextDial.deleteChar();
			}
        });
        // button for clearing the entry field
        mScross.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mTextDial.setText("");
			}
        });
        
        mTextDial.requestFocus();
        // Registration changes refresh the provider row and call button; `onDestroy` clears this
        // listener.
        Registration.observer.setOnRegistrationListener(new RegistrationListener() {
			@Override
			public void onRegistrationStateChanged(RegistrationNotification notification) {
				updateRegistrationState(notification);
			}
		});
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the default account's state on every resume, but only once the service is
        // ready.
        if (SoftphoneService.isReady()) {
        	RegistrationNotification r = SoftphoneObserver.createDefaultAccountNotification();
			updateRegistrationState(r);
	        Util.simpleNotify(this, r);
        }
    }

	@Override
	public void onClick(View v) {
		// `c` stays '?' only for a view matched by none of the branches; every view given this
		// listener in `onCreate` is matched.
		char c = '?';
		if (v == mButton0) c = '0';
		else if (v == mButton1) c = '1';
		else if (v == mButton2) c = '2';
		else if (v == mButton3) c = '3';
		else if (v == mButton4) c = '4';
		else if (v == mButton5) c = '5';
		else if (v == mButton6) c = '6';
		else if (v == mButton7) c = '7';
		else if (v == mButton8) c = '8';
		else if (v == mButton9) c = '9';
		else if (v == mButtonAsta) c = '*';
		else if (v == mButtonHash) c = '#';
		addNumberChar(c);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// -1 marks "no keypad key"; the key characters are ASCII, so they fit in a byte unchanged.
		byte c = -1;
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			// Any release or cancelled touch stops the tone, whichever key started it.
			JNI.dtmfOff();
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN){
			if (v == mButton0) c = '0';
			else if (v == mButton1) c = '1';
			else if (v == mButton2) c = '2';
			else if (v == mButton3) c = '3';
			else if (v == mButton4) c = '4';
			else if (v == mButton5) c = '5';
			else if (v == mButton6) c = '6';
			else if (v == mButton7) c = '7';
			else if (v == mButton8) c = '8';
			else if (v == mButton9) c = '9';
			else if (v == mButtonAsta) c = '*';
			else if (v == mButtonHash) c = '#';
			// The tone plays only if the "keyTones" option parses as true. Returning false leaves
			// the touch unconsumed for the click handler.
			if ((c != -1) && Util.string2Boolean(JNI.getOptionValue("keyTones")))
				 JNI.dtmfOn(c);
		}
		return false;
	}
	
	/**
	 * Updates the display based upon the registration status.
	 * Changes the Widgets on the display to tell the user that they are not registered
	 * @param r registration info for the currently selected account
	 */
	public void updateRegistrationState(RegistrationNotification r) {
		// Views are looked up by id on each call. If the account cannot call, the call button is
		// removed from layout (GONE), not just hidden.
		TextView topText = (TextView) findViewById(R.id.main_tab_dialing_left_top_text);
		View callButton = findViewById(R.id.dial_button_call);
		ImageView leftImageButton = (ImageView) findViewById(R.id.dial_provider);
		if (r.mCanCall)
			callButton.setVisibility(View.VISIBLE);
		else
			callButton.setVisibility(View.GONE);
		topText.setText(" "+r.mAccountName);
		leftImageButton.setImageResource(r.mDialerIconResource);
		// With one or more providers, the icon opens provider selection; with zero, it opens
		// settings to create a provider.
		leftImageButton.setOnClickListener((r.mProvidersCount>0) ? mSelectProviderListener: mNewProviderListener);
	}
	
	// method updates the country flag and the clear button for the dialed text
    private void updateScrossAndFlag(String flag, boolean empty) {
        // A null flag hides the whole country row. A code with no flag resource (0) still shows
        // its text, but the image is hidden.
        if (flag == null) {
            mCountryLayout.setVisibility(View.INVISIBLE);
        }
        else {
        	mCountry.setText(flag);
        	int resource = Code2flag.getFlagResource(flag);
            if (resource != 0) {
            	mFlag.setVisibility(View.VISIBLE);
            	mFlag.setImageResource(resource);
            }
            else
                mFlag.setVisibility(View.INVISIBLE);
            mCountryLayout.setVisibility(View.VISIBLE);
        }
        
        mScross.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
    }
    
    /**
     * Appends a character to the number. Also logs the key press.
     * */
    private void addNumberChar(char c) {
		// Every keypad press and the long-press '+' are logged before being appended.
		JNI.trafficLog("Softphone dialing, char '" + c + "'\n");
		mTextDial.addChar(c);
	}
    
    @Override
    protected void onDestroy() {
        // The listener is detached first, so registration callbacks stop reaching this activity.
        // The number is then saved as the last dialed one.
        Registration.observer.setOnRegistrationListener(null);
        saveTextDial(false);
    	super.onDestroy();
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
    
    /**
     * Three choices are offered: Exit unregisters all accounts and finishes the parent, Hide only
     * finishes the parent, and Cancel just closes the dialog.
     */
    private void onMenuExit() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
        	.setTitle(getResources().getString(R.string.really_exit))
        	.setMessage(getResources().getString(R.string.exit_warning))
        	.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) {
		        		Util.exitWithUnregisterAll();
		        		getParent().finish();        		
		        	}
        	})
        	.setNeutralButton(getResources().getString(R.string.hide), new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int whichButton) {
	        		getParent().finish();
	        	}
        	})
        	.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    		}
			})
    		.create();
        alertDialog.show();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Exit asks for confirmation, while Hide finishes the parent at once. Other items go to
		// the superclass.
		switch (item.getItemId()) {
		case R.id.menu_dialer_exit:
			onMenuExit();
			result = true;
			break;
		case R.id.menu_dialer_hide:
			getParent().finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
