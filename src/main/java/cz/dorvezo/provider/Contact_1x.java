/*
 * Fills Contact's static columns and URIs from the pre-Eclair Contacts.People and Contacts.Phones
 * tables, and implements the version-specific methods as direct calls into that API. Contact's
 * static initializer creates it when the SDK level is below ECLAIR.
 */
package cz.dorvezo.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.Contacts;

import java.io.InputStream;

public final class Contact_1x extends Contact {
	public Contact_1x() {
		/*
		 * People contact table, 1.x
		 */
		CONTENT_URI = Contacts.People.CONTENT_URI;
		CONTENT_FILTER_URI = Contacts.People.CONTENT_FILTER_URI;
		CONTENT_ITEM_TYPE = "vnd.android.cursor.item/person";
		SELECTION_HAS_PHONE_NUMER = "primary_phone IS NOT NULL";
		// The row id stands in for a lookup key, which is why hasKey returns false.
		KEY = _ID;
		NAME = "display_name";
		TYPE = Contacts.People.TYPE;
		LABEL = Contacts.People.LABEL;
		NUMBER = Contacts.People.NUMBER;

		/*
		 * Intent to save contact, 1.x: persons
		 */
		Insert.ACTION = "android.intent.action.INSERT";
		Insert.PHONE = "phone";

		/*
		 * Phone numbers table, 1.x
		 */
		Phone.CONTENT_URI = Contacts.Phones.CONTENT_URI;
		// In this API the phone filter URI constant is named with URL.
		Phone.CONTENT_FILTER_URI = Contacts.Phones.CONTENT_FILTER_URL;

		// Both ID and KEY map to the person id, so lookups key contacts by row id alone.
		Phone.Lookup.ID = Contacts.Phones.PERSON_ID;
		Phone.Lookup.KEY = Contacts.Phones.PERSON_ID;
		Phone.Lookup.TYPE = Contacts.Phones.TYPE;
		Phone.Lookup.LABEL = Contacts.Phones.LABEL;
		Phone.Lookup.NUMBER = Contacts.Phones.NUMBER;

		Phone.TYPE = Contacts.Phones.TYPE;
		Phone.LABEL = Contacts.Phones.LABEL;
		Phone.NUMBER = Contacts.Phones.NUMBER;
		Phone.PRIMARY = Contacts.Phones.ISPRIMARY;
		Phone.CONTACT_ID = Contacts.Phones.PERSON_ID;
	}

	@Override
	public boolean hasKey() {
		return false;
	}

	@Override
	public boolean hasPhone() {
		return true;
	}

	@Override
	public Uri getContactUri(Uri uri) {
		return uri;
	}

	@Override
	public Uri getLookupUri(long id, String lookup) {
		// The lookup string is ignored; the URI is just the People URI with the id appended.
		return ContentUris.withAppendedId(Contacts.People.CONTENT_URI, id);
	}

	@Override
	public Uri getLookupUri(ContentResolver resolver, Uri contact) {
		// This API has no lookup URIs, so callers get null here and must handle it.
		return null;
	}

	@Override
	public InputStream getPhoto(ContentResolver resolver, Uri uri) {
		return Contacts.People.openContactPhotoInputStream(resolver, uri);
	}

	@Override
	public CharSequence getPhoneLabel(Context context, int type, CharSequence label) {
		return Contacts.Phones.getDisplayLabel(context, type, label);
	}
}
