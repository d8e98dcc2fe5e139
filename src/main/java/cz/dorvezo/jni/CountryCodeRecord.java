package cz.dorvezo.jni;

/**
 * The country of a calling code in the engine's table: its IOC code ("CZE"), which names its flag.
 */
public class CountryCodeRecord {
	public String mFlag;

	public CountryCodeRecord(String flag) {
		mFlag = flag;
	}
}
