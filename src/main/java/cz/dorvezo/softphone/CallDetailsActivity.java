/*
 * Shows one call-history record, loaded through JNI by the id in the launching intent, as a header
 * with number, direction and contact, plus a table with date, time, duration, result and an
 * optional recording with a play button. onCreate reads the id and calls refreshData, which
 * rebuilds every dynamic view from a freshly loaded record. Deleting the recording from the menu
 * reruns refreshData. refreshData also sets whether the number matches a contact, and
 * onPrepareOptionsMenu uses that flag and the record's recording field to pick the menu.
 */
package cz.dorvezo.softphone;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.ContactsUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TimeNames;

public class CallDetailsActivity extends SoftphoneActivity {
	public final static String INTENT_EXTRA_RECORD_ID = "INTENT_EXTRA_RECORD_ID";
	
	/**
	 * Null when JNI found no record for mId; onPrepareOptionsMenu allows for that.
	 */
	CallHistoryRecord mHr;
	/**
	 * True when no contact name or photo was found for the number; written by refreshData and read
	 * by onPrepareOptionsMenu to keep or drop the add-to-contacts item.
	 */
	boolean mAddTocontacts = false;
	
	long mId;
	
	/**
	 * When JNI returns null, nothing on screen is touched, so the views keep what the layout or an
	 * earlier call put there.
	 */
	protected void refreshData() {
		mHr = JNI.getHistory(mId);
    	if (mHr != null) {
    		setTextViewString(R.id.call_detail_number, mHr.number);
    		setTextViewString(R.id.call_detail_description, 
    				getResources().getString(mHr.direction==CallHistoryRecord.DIRECTION_OUTGOING ? R.string.outgoing_call : R.string.incoming_call));
    		
    		setImageViewResource(R.id.call_detail_direction, getCallImageResource(mHr.direction, mHr.result));
            
    		ContactsUtil.NamePhoto  contact = ContactsUtil.loadContactInfo(this, mHr.number);
    		// A contact counts as known only if it gives a name or a photo; a null result, or one
    		// with both missing, offers add-to-contacts instead.
    		if (contact == null || (contact.mName == null && contact.mPhoto == null)) {
    			mAddTocontacts = true;
    		} else {
    			mAddTocontacts = false;
    			
                // set image
    			if (contact.mPhoto != null) {
            		ImageView iv = (ImageView) findViewById(R.id.call_detail_portrait);
                	iv.setImageBitmap(contact.mPhoto);
    			}
                if (contact.mName != null) {
                	setTextViewString(R.id.call_detail_contact_name, contact.mName);
                }
    		}
    			
    		TableLayout table = (TableLayout)findViewById(R.id.call_detail_table);
    		// Clearing first stops a repeated call, such as after deleting the recording, from
    		// appending a second copy of the rows.
    		table.removeAllViews();
    		addHeadindg(table, TimeNames.milis2StringDate(this, mHr.time, true, true));
    		addData(table, TimeNames.milis2StringHours(mHr.time), TimeNames.formatSeconds(mHr.duration), (String) mHr.getResultLabel(this), mHr.direction, mHr.recording);
    		addLine(table);
    		// Column 2 is the recording icon cell (see addData's cell order), so it takes the
    		// spare row width.
    		table.setColumnStretchable(2, true);
        	
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The caller must put the record id as a long extra under INTENT_EXTRA_RECORD_ID.
        mId = getIntent().getExtras().getLong(INTENT_EXTRA_RECORD_ID);

        setContentView(R.layout.call_details);
        
        refreshData();
    }
    
    private void addHeadindg(TableLayout table, String text) {
    	TextView heading = new TextView(this);
    	heading.setText(text);
    	int c = getResources().getColor(R.color.call_details_dark_green_text);
    	heading.setTextColor(c);
    	
    	TableRow tr = new TableRow(this);
    	c = getResources().getColor(R.color.call_details_dark_green_background);
    	tr.setBackgroundColor(c);
    	TableRow.LayoutParams prm = new TableRow.LayoutParams();
    	// Spanning 4 columns matches the four cells of the row built by addData, so the date
    	// heading covers the full width.
    	prm.span = 4;
    	prm.gravity = Gravity.CENTER_HORIZONTAL;
    	prm.weight = 1;
    	tr.addView(heading, prm);
    	table.addView(tr);
    }
    
    private void addLine(TableLayout table) {
    	TableRow tr = new TableRow(this);
    	// An opaque grey row whose only child has a minimum height of 1, drawn as a thin separator
    	// under the data row.
    	tr.setBackgroundColor(0xFF777777);
    	View v = new View(this);
    	v.setMinimumHeight(1);
    	tr.addView(v);
    	table.addView(tr);
    }
    
    /**
     * Hands the recording path to RecordingActivity under EXTRA_WAV_FILE; any exception from
     * startActivity is swallowed, so a failed start shows nothing.
     */
    private void openFile(String file) {
    	Intent i = new Intent();
    	i.putExtra("EXTRA_WAV_FILE", file);
    	i.setClass(this, RecordingActivity.class);
    	
    	try {
    		startActivity(i);
    	} catch (Exception e) {}
    }
    
    /**
     * Success is coded differently per branch: accepted for incoming calls, and answered for any
     * other direction, including outgoing. Any other result gives a red arrow.
     */
    public static int getCallImageResource(int direction, int result) {
        // Example: an outgoing call with RESULT_ACCEPTED gets arrow_red_l, because that branch
        // checks only RESULT_ANSWERED.
        int image_resource;
        
		if (direction == CallHistoryRecord.DIRECTION_INCOMING) {
			if (result == CallHistoryRecord.RESULT_ACCEPTED) {
				image_resource = R.drawable.arrow_green_r;
			} else {
				image_resource = R.drawable.arrow_red_r;				
			}
		} else {
			if (result == CallHistoryRecord.RESULT_ANSWERED) {
				image_resource = R.drawable.arrow_green_l;
			} else {
				image_resource = R.drawable.arrow_red_l;				
			}
		}  
		
		return image_resource;
    }

    /**
     * Builds one four-cell row: time, then duration with direction icon above the result label,
     * then recording icon, then play button.
     */
    private void addData(TableLayout table, String time, String length, String result, int direction, String recording) {
    	TableRow.LayoutParams prmCenter = new TableRow.LayoutParams();
    	prmCenter.gravity = Gravity.CENTER_VERTICAL;
    	prmCenter.setMargins(0, 0, 10, 0);
    	TextView timeView = new TextView(this);
    	timeView.setTextColor(Color.BLACK);
    	timeView.setText(time);
    	
    	View recordingView;
    	View playView;
    	if (recording != null) {
	    	recordingView = new ImageView(this);
	    	((ImageView)recordingView).setImageResource(R.drawable.recording);

	    	playView = new ImageButton(this);
	    	((ImageButton)playView).setImageResource(R.drawable.menu_arrow);
	    	playView.setOnClickListener(new IndexClickListener(recording){
				@Override
				public void onClick(View v) {
					openFile(recording);
				}
			});
    	} else {
    		// Empty TextViews keep four cells in the row when there is no recording, so the
    		// columns still line up with the heading span.
    		recordingView = new TextView(this);
    		playView = new TextView(this);
    	}
    	
    	TextView lengthView = new TextView(this);
    	lengthView.setText(length);
    	
    	ImageView directionView = new ImageView(this);
    	// Outgoing calls get grayout; any other direction gets grayin.
    	directionView.setImageResource(direction == CallHistoryRecord.DIRECTION_OUTGOING ? 
    			R.drawable.grayout : R.drawable.grayin);	
    	
    	LinearLayout lengthLayout = new LinearLayout(this);
    	lengthLayout.addView(directionView);
    	lengthLayout.addView(lengthView);
    	
    	TextView resultView = new TextView(this);
    	resultView.setText(result);
    	
    	LinearLayout detailsLayout = new LinearLayout(this);
    	detailsLayout.setOrientation(LinearLayout.VERTICAL);
    	detailsLayout.addView(lengthLayout);
    	detailsLayout.addView(resultView);
    	
    	TableRow tr = new TableRow(this);
    	tr.addView(timeView, prmCenter);
    	tr.addView(detailsLayout);
    	tr.addView(recordingView);
    	tr.addView(playView, prmCenter);
    	
    	table.addView(tr);    	
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// This runs each time before the menu is shown, so clearing stops items from piling up
    	// across openings.
    	menu.clear();
    	MenuInflater mi = getMenuInflater();
    	// The recording menu is used only when a record is loaded and it has a recording.
    	mi.inflate(mHr == null || mHr.recording==null ? R.menu.call_detail_menu : R.menu.call_detail_menu_recording, menu);
    	
    	if (!mAddTocontacts) {
    		menu.removeItem(R.id.menu_call_detail_add_to_contacts);
    	}
    	
    	return true;    	
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean res = true;
    	int id = item.getItemId();
    	
    	switch (id) {
	    	case R.id.menu_call_detail_delete:
	    		JNI.callLogDeleteRecordWithId(mId);
	    		finish();
	    		break;
	    	case R.id.menu_call_detail_add_to_contacts:
	    		ContactsUtil.addToContacts(this, mHr.number);
	    		break;
	    	case R.id.menu_call_detail_delete_recording:
	    		// Only the audio is deleted; refreshData reloads the record so the table is
	    		// rebuilt, and the next menu preparation sees the updated recording field.
	    		JNI.callLogDeleteWavWithId(mId);
	    		refreshData();
	    		break;
    		default:
    			// Returning false leaves other items to default handling.
    			res = false;
    	}
    	
    	return res;
    }
}
