package cz.dorvezo.jni;

/**
 * The far party of a call, as the engine reports it.
 */
public class Contact {
	public String mUsername;

	public Contact(String username) {
		mUsername = username;
	}
}
