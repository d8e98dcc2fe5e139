/*
 * Fills Contact's static columns and URIs from ContactsContract for Eclair and later, and
 * implements the version-specific methods through ContactsContract. Contact's static initializer
 * picks it when the SDK level is ECLAIR or higher.
 */
package cz.dorvezo.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public final class Contact_2x extends Contact {
	public Contact_2x() {
		/*
		 * Contacts table, 2.x
		 */
		CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
		CONTENT_FILTER_URI = ContactsContract.Contacts.CONTENT_FILTER_URI;
		CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact";
		SELECTION_HAS_PHONE_NUMER = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
		// Contacts are keyed by lookup key here, matching hasKey returning true.
		KEY = ContactsContract.Contacts.LOOKUP_KEY;
		NAME = ContactsContract.Contacts.DISPLAY_NAME;
		// The contacts table has no phone type, label or number columns, so all three fall back to
		// _ID; hasPhone returning false tells callers to use the Phone columns instead.
		TYPE = ContactsContract.Contacts._ID;
		LABEL = ContactsContract.Contacts._ID;
		NUMBER = ContactsContract.Contacts._ID;

		/*
		 * Intent to save contact, 2.x: contact
		 */
		Insert.ACTION = "android.intent.action.INSERT";
		Insert.PHONE = "phone";

		/*
		 * Phone numbers table and phone lookup, 2.x
		 */
		Phone.CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// The filter URI is the phone-number lookup rather than a filter over the phone data table
		// itself.
		Phone.CONTENT_FILTER_URI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;

		Phone.Lookup.ID = ContactsContract.PhoneLookup._ID;
		Phone.Lookup.KEY = ContactsContract.PhoneLookup.LOOKUP_KEY;
		Phone.Lookup.TYPE = ContactsContract.PhoneLookup.TYPE;
		Phone.Lookup.LABEL = ContactsContract.PhoneLookup.LABEL;
		Phone.Lookup.NUMBER = ContactsContract.PhoneLookup.NUMBER;

		Phone.TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
		Phone.LABEL = ContactsContract.CommonDataKinds.Phone.LABEL;
		Phone.NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
		// The super-primary flag makes makeDefault mark the number as the default across the whole
		// aggregate contact.
		Phone.PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY;
		Phone.CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	}

	@Override
	public boolean hasKey() {
		return true;
	}

	@Override
	public boolean hasPhone() {
		return false;
	}

	@Override
	public Uri getContactUri(Uri uri) {
		// Keeps only the trailing numeric id of the given URI; for example, a URI ending in /42
		// becomes the Contacts URI with 42 appended.
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContentUris.parseId(uri));
	}

	@Override
	public Uri getLookupUri(long id, String lookup) {
		return ContactsContract.Contacts.getLookupUri(id, lookup);
	}

	@Override
	public Uri getLookupUri(ContentResolver resolver, Uri contact) {
		// Resolved through the content resolver, so this queries the provider.
		return ContactsContract.Contacts.getLookupUri(resolver, contact);
	}

	@Override
	public InputStream getPhoto(ContentResolver resolver, Uri uri) {
		return ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
	}

	@Override
	public CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
		// The label comes from the platform phone-type strings in the context's resources, or from
		// the custom label.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
	}
}
