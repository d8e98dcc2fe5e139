/*
 * Parses one account's XML with Tree. The root attributes give the id, the type and the disabled
 * flag, and each child element becomes a name-to-text entry in mMap. map2Xml and add are static
 * helpers that write such maps back out as XML tags and merge them.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Tree;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Account {
	public String mId;
	public boolean mDisabled;
	public HashMap<String, String> mMap;
	public String mType;
	
	/**
	 * If load fails, every field keeps its default, so mMap and mType stay null and isGsm or
	 * getNotNull would throw NullPointerException.
	 */
	public Account(String xmlString) {
		Tree tree = new Tree();

		if (tree.load(xmlString)) {
			Map<String, String> attributes = tree.getAttributes();
			String id = attributes.get("id");
			String disabled = attributes.get("disabled");
			mType = attributes.get("type");
			if (mType == null) {
				mType = "";
			}
			// Only the exact string "1" disables the account, so "true" or a missing attribute
			// leave it enabled.
			mDisabled = disabled != null && disabled.equals("1");
			mId = id != null ? id : ""; 
			
			mMap = new HashMap<String, String>();
			Iterator<Tree> i = tree.getChildren().iterator();
			while (i.hasNext()) {
				Tree child = i.next();
				// If two children share a name, the later one overwrites the earlier one in the
				// map.
				mMap.put(child.getName(), child.getData());
			}
			
			// The tree is released only after everything has been copied out of it.
			tree.delete();
		}
	}
	
	public boolean isGsm() {
		return mType.equals("gsm");
	}

	/**
	 * Each entry becomes one line, for example {port="5060"} gives "<port>5060</port>" and
	 * {user=""} gives "<user/>". The order follows HashMap iteration.
	 */
	public static String map2Xml(HashMap<String, String> map) {
		StringBuffer buf = new StringBuffer();

		Iterator<String> i = map.keySet().iterator();

		while (i.hasNext()) {
			String key = i.next();
			String value = map.get(key);
			if (value.length() == 0) {
				buf.append("<" + key + "/>");
			} else {
				buf.append("<" + key + ">" + value + "</" + key + ">");
			}
			buf.append('\n');
		}

		return new String(buf);
	}

	/**
	 * Copies every entry of from into to and overwrites keys present in both maps.
	 */
	public static void add(HashMap<String, String> to, HashMap<String, String> from) {
		Iterator<String> i = from.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			to.put(key, from.get(key));
		}
	}
	
	public String getNotNull(String attr) {
		String r = mMap.get(attr);
		return r == null ? "" : r;
	}
}
