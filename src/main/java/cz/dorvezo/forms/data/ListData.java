/*
 * Provides the row model for the account lists. fillLists clears both lists, parses each XML
 * string from JNI.getAccounts into an Account, and sorts the row into the enabled or the disabled
 * list by the account's disabled attribute.
 */
package cz.dorvezo.forms.data;

import cz.dorvezo.jni.JNI;

import java.util.List;

public class ListData {
	public String mId;
	public boolean mIncomingDisabled;
	public String mTitle;
	public boolean mDef;
	public boolean mGSM;

	public ListData(String id, boolean incomingDisabled, String title,
	                boolean def, boolean GSM) {
		mId = id;
		mIncomingDisabled = incomingDisabled;
		mTitle = title;
		mDef = def;
		mGSM = GSM;
	}

	public static void fillLists(List<ListData> enabled, List<ListData> disabled) {
		enabled.clear();
		disabled.clear();

		String[] accounts = JNI.getAccounts();

		for (int i = 0; i < accounts.length; i++) {
			Account account = new Account(accounts[i]);
			String title = account.mMap.get("title");
			if (title == null) {
				// An account without a title child is shown as "???".
				title = "???";
			}
			String incommingDisabledString = account.mMap.get("incomingDisabled");
			boolean incommingDisabled;
			// Any value other than a missing one or "0", such as "1" or "yes", marks incoming
			// calls as disabled.
			if (incommingDisabledString == null || incommingDisabledString.equals("0"))
				incommingDisabled = false;
			else
				incommingDisabled = true;

			String id = account.mId;
			// The default id is fetched for each account, and a row is marked default only when
			// both ids are non-null and equal.
			String def = JNI.getDefaultAccountId();
			ListData data = new ListData(account.mId, incommingDisabled, title,
			                             id != null && def != null && def.equals(id), account.isGsm());

			if (account.mDisabled) {
				disabled.add(data);
			} else {
				enabled.add(data);
			}
		}
	}
}
