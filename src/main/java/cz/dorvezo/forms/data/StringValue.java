package cz.dorvezo.forms.data;

/**
 * A plist string, integer or real, kept as its text.
 */
public class StringValue extends Value {
	public String mString;

	public StringValue(String string) {
		mString = string;
	}
}
