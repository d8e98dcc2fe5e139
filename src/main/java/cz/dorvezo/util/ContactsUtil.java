package cz.dorvezo.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.provider.Contact;

import java.io.InputStream;

/**
 * Address book look-up and addition of a phone number.
 */
public class ContactsUtil {
	// Loading Contact fills in the names of its nested classes (Insert, Phone) that are read below.
	private static final Contact CONTACT = Contact.Utils;

	/**
	 * Name and photo of a contact; each is null when unknown.
	 */
	public static class NamePhoto {
		public String mName;
		public Bitmap mPhoto;
	}

	/**
	 * Finds the contact that has this number. Never null: with no match both fields are null.
	 */
	public static NamePhoto loadContactInfo(Context context, String number) {
		NamePhoto np = new NamePhoto();
		if (number == null || number.length() == 0) {
			return np;
		}
		ContentResolver resolver = context.getContentResolver();
		try {
			Uri uri = Uri.withAppendedPath(Contact.Phone.CONTENT_FILTER_URI, Uri.encode(number));
			Cursor cursor = resolver.query(uri, new String[] {Contact.Phone.Lookup.ID, Contact.Phone.Lookup.NAME}, null, null, null);
			long id = -1;
			try {
				if (cursor.moveToFirst()) {
					id = cursor.getLong(0);
					np.mName = cursor.getString(1);
				}
			} finally {
				cursor.close();
			}
			if (id >= 0) {
				InputStream photo = Contact.Utils.getPhoto(resolver, ContentUris.withAppendedId(Contact.CONTENT_URI, id));
				if (photo != null) {
					np.mPhoto = BitmapFactory.decodeStream(photo);
					photo.close();
				}
			}
		} catch (Exception e) {
			JNI.log2("loadContactInfo " + e.toString());
		}
		return np;
	}

	/**
	 * Opens the address book's new-contact screen with the number filled in.
	 */
	public static void addToContacts(Context context, String number) {
		Intent i = new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI);
		i.putExtra(Contact.Insert.PHONE, number);
		context.startActivity(i);
	}
}
