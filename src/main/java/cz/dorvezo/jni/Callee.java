package cz.dorvezo.jni;

/**
 * A number to be called, looked up in the engine's calling-code table. done() frees the engine's
 * side once the record is no longer read.
 */
public class Callee {
	private String mNumber;

	public Callee(String number) {
		mNumber = number;
	}

	/**
	 * The country of an international number ("+420..." or "00420..."), or null when the number
	 * names none.
	 */
	public CountryCodeRecord getCountryRecord() {
		return lookup(mNumber);
	}

	private static native CountryCodeRecord lookup(String number);

	public native void done();
}
