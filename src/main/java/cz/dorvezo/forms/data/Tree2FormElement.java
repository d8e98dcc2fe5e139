package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Tree;

import java.util.Iterator;
import java.util.List;

/**
 * Converts plist XML trees into the FormElement structures that FormActivity shows. A dict
 * becomes a FormElement, an array of dicts an ArrayFormElement, any other array an ArrayString,
 * true and false become TrueValue and FalseValue, and string, integer and real a StringValue.
 */
public class Tree2FormElement {
	private static final String DICT = "dict";
	private static final String KEY = "key";
	private static final String ARRAY = "array";
	private static final String TRUE = "true";
	private static final String FALSE = "false";
	private static final String STRING = "string";
	private static final String INTEGER = "integer";
	private static final String REAL = "real";

	/**
	 * Accepts the plist element or its top dict. A tree with neither gives an empty form.
	 */
	public static FormElement convertPlist(Tree plist) {
		Tree dict = DICT.equals(plist.getName()) ? plist : plist.getFirstChild(DICT);
		return dict == null ? new FormElement() : convertDict(dict);
	}

	/**
	 * The form of an account tree is the plist dict inside its child named editnew ("newaccount"
	 * or "editaccount"). With editnew null or no such child the form is empty. The account's
	 * other children, "core" among them, are values, not fields.
	 */
	public static FormElement convertAccount(Tree account, String editnew) {
		Tree form = editnew == null ? null : account.getFirstChild(editnew);
		return form == null ? new FormElement() : convertPlist(form);
	}

	/**
	 * Each key element starts an entry and the element after it is that entry's value.
	 */
	private static FormElement convertDict(Tree dict) {
		FormElement r = new FormElement();
		Iterator<Tree> i = dict.getChildren().iterator();
		while (i.hasNext()) {
			Tree child = i.next();
			if (KEY.equals(child.getName())) {
				r.addKey(child.getData());
			} else {
				r.setValue(convertValue(child));
			}
		}
		return r;
	}

	/**
	 * Returns null for an element that is not a plist value, so the key reads as absent.
	 */
	private static Value convertValue(Tree t) {
		String name = t.getName();
		if (DICT.equals(name)) {
			return convertDict(t);
		} else if (ARRAY.equals(name)) {
			List<Tree> children = t.getChildren();
			// An array is read as dicts when its first element is a dict. An empty array is an
			// ArrayString.
			if (!children.isEmpty() && DICT.equals(children.get(0).getName())) {
				ArrayFormElement a = new ArrayFormElement();
				for (Tree child : children) {
					a.mElements.add(convertDict(child));
				}
				return a;
			}
			ArrayString a = new ArrayString();
			for (Tree child : children) {
				a.mElements.add(text(child));
			}
			return a;
		} else if (TRUE.equals(name)) {
			return new TrueValue();
		} else if (FALSE.equals(name)) {
			return new FalseValue();
		} else if (STRING.equals(name) || INTEGER.equals(name) || REAL.equals(name)) {
			return new StringValue(text(t));
		}
		return null;
	}

	/**
	 * An empty element such as string/ reads as "".
	 */
	private static String text(Tree t) {
		String data = t.getData();
		return data == null ? "" : data;
	}
}
