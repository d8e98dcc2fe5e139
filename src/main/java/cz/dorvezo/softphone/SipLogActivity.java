/*
 * Shows the native SIP log in an editable text field. Buttons clear the log, upload it with a
 * typed description, or copy it to the clipboard. The options menu jumps the cursor to a position
 * chosen in SipLogMoverDialog, or saves the log to a file. Both dialogs are built in
 * onCreateDialog and shown through showDialog with their ids.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.SoftphoneActivity;

public class SipLogActivity extends SoftphoneActivity
{
	EditText mLog;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int SEND_DIALOG = 1;
	private static final int SAVE_DIALOG = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sip_log);
		mLog = (EditText) findViewById(R.id.sip_log_log);
		// The field is filled only here, so entries logged while the screen stays open are not
		// added to it.
		mLog.setText(JNI.getLog());
		Button clear = (Button) findViewById(R.id.sip_log_clear);
		clear.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Empties both the field and the native log, so reopening the screen starts from
				// an empty log.
				mLog.setText("");
				JNI.clearLog();
			}
		});
		Button send = (Button) findViewById(R.id.sip_log_send_to_dorvezo);
		send.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				showDialog(SEND_DIALOG);
			}
		});
		Button copy = (Button) findViewById(R.id.sip_log_copy_all);
		copy.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// Copies a fresh read of the native log, not the field's text, so edits typed into
				// the field are not copied.
				clipboardManager.setText(JNI.getLog());        	
			}
		});
		// Putting the cursor at the end scrolls to the newest entries.
		mLog.setSelection(mLog.getText().toString().length());
	}
	

    /**
     * Android keeps each dialog created here for the activity's lifetime, so each text field is
     * built once and keeps what was typed between showings.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Builder alert;
    	switch (id)
        {
	        case SEND_DIALOG:
	    		final EditText edSend = new EditText(this);
	    		edSend.setText("");
	    		alert = new AlertDialog.Builder(this)
	    			.setTitle(getResources().getString(R.string.description))
	    			.setMessage(getResources().getString(R.string.please_enter_description))
	    			.setPositiveButton(getResources().getString(R.string.send), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{
	    					String title = edSend.getText().toString();
	    					// The typed description is sent with the log through JNI. An empty
	    					// description is passed as is.
	    					JNI.postSipLog("https://www.vendor.example/SIPLog/upload.php", title);
	    				}
	    			})
	    			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{
	    					
	    				}
	    			})
	    			.setView(edSend);
	    		return alert.create();	
	                 
	        case SAVE_DIALOG:
	    		final EditText edSave = new EditText(this);
	    		// Prefilled with a default path that the user can change before JNI writes the log
	    		// there.
	    		edSave.setText("/sdcard/siplog.txt");
	    		alert = new AlertDialog.Builder(this)
	    			.setTitle(getResources().getString(R.string.save))
	    			.setMessage(getResources().getString(R.string.please_enter_filename))
	    			.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{
	    					String filename = edSave.getText().toString();
	    					JNI.saveSipLog(filename);
	    				}
	    			})
	    			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
	    			{
	    				public void onClick(DialogInterface dialog, int whichButton) 
	    				{
	    					
	    				}
	    			})
	    			.setView(edSave);
	    		return alert.create();
		}
    	// Unknown ids fall through to the Activity default.
    	return super.onCreateDialog(id);
    }

	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first prevents duplicate items if the menu is built again.
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sip_log_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_sip_log_move_to:
            	Intent i = new Intent(this, SipLogMoverDialog.class);
            	// Passes the total length and current cursor position so the mover dialog can pick
            	// a new position. Its reply arrives in onActivityResult.
            	i.putExtra(SipLogMoverDialog.INTENT_EXTRA_ALL_CHARACTERS, mLog.getText().toString().length());
            	i.putExtra(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS, mLog.getSelectionStart());
            	startActivityForResult(i, 0);
                return true;
            case R.id.menu_sip_log_save:
            	showDialog(SAVE_DIALOG);
            	return true;
            default:
                return false;
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (data != null)
		{
			// -1 stands for no position returned. Only a non-negative value moves the cursor, e.g.
			// 120 puts it before character 120.
			int pos = data.getExtras().getInt(SipLogMoverDialog.INTENT_EXTRA_POS_CHARACTERS, -1);
			if (pos >= 0)
			{
				mLog.setSelection(pos);
			}
		}
	}    
}
