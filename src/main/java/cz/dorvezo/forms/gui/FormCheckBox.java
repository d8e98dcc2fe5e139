/*
 * Provides a check box form field that stores its checked state as "On" or "Off" under its XML
 * tag, and its validation never throws.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.CheckBox;

public class FormCheckBox extends CheckBox implements FormElementGuiBase {
	public static final String YES = "On";
	public static final String NO = "Off";

	private String mTag;

	public FormCheckBox(Context context, String tag) {
		super(context);

		mTag = tag;
	}

	public void validatorError() throws FormValidatorException {

	}

	/**
	 * Only the exact string "On" checks the box, so null, "on" or any other string leave it
	 * unchecked.
	 */
	public void setValue(String value) {
		setChecked(value != null && value.equals(YES));
	}

	public String getValue() {
		return isChecked() ? YES : NO;
	}

	public String getXmlTag() {
		return mTag;
	}
}
