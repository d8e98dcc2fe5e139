package cz.dorvezo.jni;

/**
 * Receives the default account's registration changes that SoftphoneObserver forwards.
 */
public interface RegistrationListener {
	public void onRegistrationStateChanged(RegistrationNotification notification);
}
