package cz.dorvezo.util;

/**
 * Id, title and type of one account, as Util.getDefaultAccountInfo gives them.
 */
public class AccountInfo {
	public String mId;
	public String mTitle;
	public String mType;

	public AccountInfo(String id, String title, String type) {
		mId = id;
		mTitle = title;
		mType = type;
	}
}
