package cz.dorvezo.components;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.jni.Callee;
import cz.dorvezo.jni.CountryCodeRecord;
import cz.dorvezo.service.SoftphoneService;

/**
 * The dialer's number field: an edit field with a cursor whose text comes from the program's own
 * keypad (addChar, deleteChar) or from hardware keys, never from the on-screen keyboard. Each
 * change is reported with the country of the number.
 */
public class TextViewWithSwKeyboard extends LinearLayout {

	public interface ChangeInterface {
		/**
		 * @param edit true when the user changed the text, false after setText or
		 *            callChangeListener
		 * @param flag IOC code of the number's country, or null when unknown
		 */
		void changed(boolean edit, String text, String flag);
	}

	private EditText mEditText;
	private ChangeInterface mChangeListener;
	private boolean mEdit = true;

	public TextViewWithSwKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		mEditText = new EditText(context);
		mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
		mEditText.setShowSoftInputOnFocus(false);
		mEditText.setGravity(Gravity.CENTER);
		mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
		mEditText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				report(mEdit);
			}
		});
		addView(mEditText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public EditText getEditText() {
		return mEditText;
	}

	public String getText() {
		return mEditText.getText().toString();
	}

	/**
	 * Replaces the text and puts the cursor at its end.
	 */
	public void setText(String text) {
		mEdit = false;
		mEditText.setText(text);
		mEdit = true;
		mEditText.setSelection(mEditText.length());
	}

	/**
	 * Types one character at the cursor, replacing a selection.
	 */
	public void addChar(char c) {
		int start = mEditText.getSelectionStart();
		int end = mEditText.getSelectionEnd();
		mEditText.getText().replace(Math.min(start, end), Math.max(start, end), String.valueOf(c));
	}

	/**
	 * Deletes the selection, or the character before the cursor.
	 */
	public void deleteChar() {
		int start = Math.min(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		int end = Math.max(mEditText.getSelectionStart(), mEditText.getSelectionEnd());
		if (start == end && start > 0) {
			start--;
		}
		mEditText.getText().delete(start, end);
	}

	public void setChangeListener(ChangeInterface listener) {
		mChangeListener = listener;
	}

	/**
	 * Reports the current text again, for example once the engine runs and the country can be
	 * found.
	 */
	public void callChangeListener() {
		report(false);
	}

	private void report(boolean edit) {
		String text = getText();
		String flag = null;
		// The calling-code table is the engine's, so the country is known only while it runs.
		if (SoftphoneService.isReady()) {
			Callee callee = new Callee(text);
			CountryCodeRecord ccr = callee.getCountryRecord();
			if (ccr != null) {
				flag = ccr.mFlag;
			}
			callee.done();
		}
		mChangeListener.changed(edit, text, flag);
	}
}
