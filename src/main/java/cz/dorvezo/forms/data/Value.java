package cz.dorvezo.forms.data;

/**
 * A value read from a plist: a string, a boolean, an array or a dictionary (FormElement).
 */
public abstract class Value {
}
