package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A plist array of strings, in document order.
 */
public class ArrayString extends Value {
	public List<String> mElements;

	public ArrayString() {
		mElements = new ArrayList<String>();
	}
}
