package cz.dorvezo.forms.data;

/**
 * One entry of a FormElement. mValue stays null until FormElement.setValue fills it.
 */
public class KeyValue {
	public String mKey;
	public Value mValue;

	public KeyValue(String key, Value value) {
		mKey = key;
		mValue = value;
	}
}
