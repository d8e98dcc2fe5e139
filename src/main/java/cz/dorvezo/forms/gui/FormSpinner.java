/*
 * Provides a drop-down form field that shows translated titles and returns the value at the
 * selected position. Each title is resolved by FormActivity.getString and then
 * Translator.translate.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import cz.dorvezo.util.Translator;

import java.util.List;

public class FormSpinner extends Spinner implements FormElementGuiBase {
	private List<String> mTitles;
	private List<String> mValues;
	private String mTag;

	public FormSpinner(Context context, String tag, List<String> titles,
	                   List<String> values) {
		super(context);

		mTag = tag;
		mTitles = titles;
		mValues = values;

		// Titles and values are parallel lists, so title i maps to value i, and values must be at
		// least as long as titles.
		String[] arrayTitles = new String[mTitles.size()];

		for (int i = 0; i < mTitles.size(); i++) {
			arrayTitles[i] = Translator.translate(FormActivity.getString(mTitles.get(i)));
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
		        android.R.layout.simple_spinner_item, arrayTitles);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	public void validatorError() throws FormValidatorException {

	}

	/**
	 * With no titles nothing is selected, the position is -1, and get throws
	 * IndexOutOfBoundsException.
	 */
	public String getValue() {
		int sel = getSelectedItemPosition();
		return mValues.get(sel);
	}

	public String getXmlTag() {
		return mTag;
	}
}
