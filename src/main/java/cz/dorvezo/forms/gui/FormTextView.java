package cz.dorvezo.forms.gui;

import android.content.Context;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

/**
 * A label of a form: titles, group headers, footers and priority list rows, in the form's text
 * colour.
 */
public class FormTextView extends TextView {
	public FormTextView(Context context) {
		super(context);

		setTextColor(context.getResources().getColor(R.color.form_text));
	}
}
