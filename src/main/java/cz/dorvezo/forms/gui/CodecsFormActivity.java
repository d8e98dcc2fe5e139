/*
 * Fills the priority list's parallel choices from JNI.getAllCodecs, with each codec's payload
 * number as the key and its display name as the value at the same index.
 */
package cz.dorvezo.forms.gui;

import cz.dorvezo.forms.data.FormElement;
import cz.dorvezo.jni.CodecInfo;
import cz.dorvezo.jni.JNI;

import java.util.List;

public class CodecsFormActivity extends FormActivity {
	protected void fillPriorityLists(List<String> keys, List<String> values, FormElement params) {
		CodecInfo[] codecs = JNI.getAllCodecs();

		keys.clear();
		values.clear();

		for (int i = 0; i < codecs.length; i++) {
			keys.add(codecs[i].mPayloadNumber);
			values.add(codecs[i].mDisplayName);
		}
	}
}
