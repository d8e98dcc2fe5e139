/*
 * Keeps an ordered list of key/value pairs for a parsed form element, filled by calling addKey and
 * then setValue for each pair. The typed getters look up the first matching key and return null
 * when the key is absent or the value has a different type.
 */
package cz.dorvezo.forms.data;

import java.util.ArrayList;
import java.util.List;

public class FormElement extends Value {
	public List<KeyValue> mAttrs;
	
	public FormElement() {
		mAttrs = new ArrayList<KeyValue>();
	}
	
	public void addKey(String key) {
		mAttrs.add(new KeyValue(key, null));
		
	}
	
	/**
	 * Fills the most recently added key, so addKey must come first, and on an empty list get(-1)
	 * throws IndexOutOfBoundsException.
	 */
	public void setValue(Value value) {
		mAttrs.get(mAttrs.size()-1).mValue = value;
	}
	
	public List<String> getArrayStringValue(String key) {
		Value v = getValue(key);

		if (v == null) {
			return null;
		} else if (v instanceof ArrayString) {
			return ((ArrayString)v).mElements;
		} else {
			return null;
		}
	}


	public String getStringValue(String key) {
		Value v = getValue(key);
		
		if (v == null) {
			return null;
		} else if (v instanceof StringValue) {
			return ((StringValue)v).mString;
		} else {
			return null;
		}
	}
	
	public Boolean getBooleanValue(String key) {
		Value v = getValue(key);
		
		if (v == null) {
			return null;
		} else if (v instanceof TrueValue) {
			return new Boolean(true);
		} else if (v instanceof FalseValue) {
			return new Boolean(false);
		} else {
			return null;
		}
	}
	

	public Value getValue(String key) {
		for (int i=0; i<mAttrs.size(); i++) {
			KeyValue kv = mAttrs.get(i);
			
			// This is a linear scan in which the first duplicate key wins, and a key added without
			// setValue yields null.
			if (kv.mKey.equals(key)) {
				return kv.mValue;
			}
		}
		return null;
	}
}
