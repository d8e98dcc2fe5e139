package cz.dorvezo.forms.data;

import cz.dorvezo.ali.xml.Tree;

import java.util.List;

/**
 * Converts plist XML trees into the FormElement structures that FormActivity shows. A dict
 * becomes a FormElement, an array of dicts an ArrayFormElement, any other array an ArrayString,
 * true and false become TrueValue and FalseValue, and a string a StringValue.
 */
public class Tree2FormElement {

	/**
	 * Converts the top dict of the tree. A tree without one gives an empty form.
	 */
	public static FormElement convertPlist(Tree plist) {
		Tree dict = plist.getFirstChild("dict");
		return dict == null ? new FormElement() : convertDict(dict);
	}

	/**
	 * The form of an account tree is the plist dict inside its child named editnew ("newaccount"
	 * or "editaccount"). With editnew null or no such child the form is empty. The account's
	 * other children, "core" among them, are values, not fields.
	 */
	public static FormElement convertAccount(Tree account, String editnew) {
		Tree form = account.getFirstChild(editnew);
		return form == null ? new FormElement() : convertPlist(form);
	}

	/**
	 * Each key element starts an entry and the element after it is that entry's value.
	 */
	private static FormElement convertDict(Tree dict) {
		FormElement r = new FormElement();
		for (Tree child : dict.getChildren()) {
			if ("key".equals(child.getName())) {
				r.addKey(child.getData());
			} else {
				r.setValue(convertValue(child));
			}
		}
		return r;
	}

	/**
	 * Returns null for an element that is not one of these values, so the key reads as absent.
	 */
	private static Value convertValue(Tree t) {
		String name = t.getName();
		if ("dict".equals(name)) {
			return convertDict(t);
		} else if ("array".equals(name)) {
			List<Tree> children = t.getChildren();
			// An array is read as dicts when its first element is a dict. An empty array is an
			// ArrayString.
			if (!children.isEmpty() && "dict".equals(children.get(0).getName())) {
				ArrayFormElement a = new ArrayFormElement();
				for (Tree child : children) {
					a.mElements.add(convertDict(child));
				}
				return a;
			}
			ArrayString a = new ArrayString();
			for (Tree child : children) {
				a.mElements.add(child.getData());
			}
			return a;
		} else if ("true".equals(name)) {
			return new TrueValue();
		} else if ("false".equals(name)) {
			return new FalseValue();
		} else if ("string".equals(name)) {
			return new StringValue(t.getData());
		}
		return null;
	}
}
