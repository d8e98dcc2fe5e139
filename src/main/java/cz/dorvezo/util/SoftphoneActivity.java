/*
 * Base activity that gives screens helpers to read and write views by resource id, keep boolean
 * settings in shared preferences, and pass activity results on to listeners. Listeners are stored
 * in a list created in onCreate, so one can only be registered after that. Every result that
 * reaches onActivityResult is passed to each registered listener in the order they were added.
 * Dialog creation by id is handed to CallDialogs.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.forms.gui.IndexRunnable;
import cz.dorvezo.jni.CallDialogs;
import cz.dorvezo.jni.JNI;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SoftphoneActivity extends Activity {

	List<IndexRunnable> mListeners;
	
	/**
	 * Returns the list size, which is the position the next added listener will take; with two
	 * listeners added it returns 2.
	 */
	public int getListenerIndex() {
		return mListeners.size();
	}
	
	public void addOnResultListener(IndexRunnable listener) {
		mListeners.add(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JNI.log3(getClass() + ".onCreate()");
		// Keeps the soft keyboard hidden when the screen opens, even if a text field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		mListeners = new ArrayList<IndexRunnable>();
	}
	
	@Override
	protected void onDestroy() {
		JNI.log2(getClass() + ".onDestroy()");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is not checked, so every listener sees every result, including results meant
		// for another listener.
		Iterator<IndexRunnable> i = mListeners.iterator();
		while (i.hasNext()) {
			i.next().run(resultCode, data);
		}
	}
	
	protected void setStartActivityButton(int buttonResource, final Class<?> startedActivity) {
		Button button = (Button)findViewById(buttonResource);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SoftphoneActivity.this, startedActivity);
				SoftphoneActivity.this.startActivity(i);
			}
		});
	}

	protected void setFinishButton(int buttonResource) {
		Button button = (Button)findViewById(buttonResource);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected void setImageViewResource(int viewResource, int drawableResurce) {
		ImageView view = (ImageView)findViewById(viewResource);
		view.setImageResource(drawableResurce);
	}

	protected void setTextViewString(int editResource, String newValue) {
		TextView edit = (TextView)findViewById(editResource);
		// Null is shown as an empty text rather than the string "null".
		edit.setText(newValue == null ? "" : newValue);
	}

	protected void setTextViewInt(int editResource, Integer newValue) {
		setTextViewString(editResource, newValue == null ? null : newValue.toString());
	}

	protected void setCheckBox(int checkBoxResource, Boolean checked) {
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		checkBox.setChecked(checked == null ? false : checked.booleanValue());
	}

	protected void setCheckBoxInverse(int checkBoxResource, Boolean checked) {
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		// Null unchecks the box, the same as in setCheckBox; only a non-null value is inverted, so
		// TRUE unchecks and FALSE checks.
		checkBox.setChecked(checked == null ? false : ! checked.booleanValue());
	}
	
	protected int getSpinnerSelection(int spinnerResource) {
		Spinner spinner = (Spinner)findViewById(spinnerResource);
		return spinner.getSelectedItemPosition();
	}

	protected String getEditTextString(int editResource) {
		EditText edit = (EditText)findViewById(editResource);
		return edit.getText().toString();
	}

	protected boolean getCheckBoxBoolean(int checkBoxResource) {
		CheckBox checkBox = (CheckBox)findViewById(checkBoxResource);
		return checkBox.isChecked();
	}

	/**
	 * An empty or non-numeric field, such as "" or "12a", throws NumberFormatException after focus
	 * moves to that field, so the user can see which input is wrong.
	 */
	protected Integer getEditTextInt(int editResource) throws NumberFormatException {
		Integer valid = null;
		EditText edit = (EditText)findViewById(editResource);
		String s = edit.getText().toString();
		if (s != null) {
			try {
				valid = new Integer(s);
			} catch (NumberFormatException exc) {
				edit.requestFocus();
				throw exc;
			}
		}
		return valid;
	}

	protected void setSpinner(int spinnerResource, int selection) {
		Spinner spinner = (Spinner)findViewById(spinnerResource);
		spinner.setSelection(selection);
	}

	/**
	 * Selects the first position in values equal to newValue. It returns false and leaves the
	 * selection unchanged when nothing matches. newValue must not be null, because equals is
	 * called on it.
	 */
	protected boolean setSpinner(int spinnerResource, String newValue, String[] values) {
		boolean found = false;
		for (int i=0; i<values.length; i++) {
			if (newValue.equals(values[i])) {
				setSpinner(spinnerResource, i);
				found = true;
				break;
			}
		}
		return found;
	}
	
	protected void messageBox(String text) {
		Dialog d = new Dialog(this);
		d.setTitle(text);
		d.show();
	}

	protected boolean isHorizontal() {
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		return width < height;
	}

	protected void saveBooleanProperty(String setName, String propertyName, boolean value) {
		SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(propertyName, value);
		// commit writes the change before returning, so a following loadBooleanProperty on the
		// same set sees it.
		editor.commit();
	}

	protected boolean loadBooleanProperty(String setName, String propertyName, boolean defaultValue) {
		SharedPreferences pref = getSharedPreferences(setName, MODE_PRIVATE);
		return pref.getBoolean(propertyName, defaultValue);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return CallDialogs.createDialog(this, id);
	}
}
