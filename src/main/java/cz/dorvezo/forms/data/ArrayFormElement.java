package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A plist array of dictionaries, such as PreferenceSpecifiers, in document order.
 */
public class ArrayFormElement extends Value {
	public List<FormElement> mElements;

	public ArrayFormElement() {
		mElements = new ArrayList<FormElement>();
	}
}
