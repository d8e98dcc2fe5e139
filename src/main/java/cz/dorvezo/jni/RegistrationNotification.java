/*
 * Plain holder of public mutable fields with no behaviour; users assign and read each field
 * directly.
 */
package cz.dorvezo.jni;

public class RegistrationNotification {
	public String mAccountName;
	public String mRegistrationName;
	public boolean mCanCall;
	public boolean mIncomingDisabled;
	public int mProvidersCount;
	public int mTopBarIconResource;
	public int mDialerIconResource;
}
