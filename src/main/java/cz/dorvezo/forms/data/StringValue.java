/*
 * Holds a plist string's text; Tree2FormElement passes "" for an empty element.
 */
package cz.dorvezo.forms.data;

/**
 * A plist string.
 */
public class StringValue extends Value {
	public String mString;

	public StringValue(String string) {
		mString = string;
	}
}
