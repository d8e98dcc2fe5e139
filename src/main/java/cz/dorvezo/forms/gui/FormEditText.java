/*
 * Provides a text field form element whose value is its current text, stored under its XML tag,
 * and its validation never throws.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.EditText;

public class FormEditText extends EditText implements FormElementGuiBase {
	private String mTag;

	public FormEditText(Context context, String tag) {
		super(context);

		mTag = tag;
	}

	public void validatorError() throws FormValidatorException {

	}

	public String getValue() {
		return getText().toString();
	}

	public String getXmlTag() {
		return mTag;
	}
}
