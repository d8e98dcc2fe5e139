/*
 * Gives one facade over the two platform contacts APIs. The subclass chosen by SDK level in the
 * static initializer fills the public static column names and URIs in its constructor, and Utils
 * holds that instance for the version-specific methods. The nested Phone and Lookup statics are
 * set only by that constructor, so they stay null until Contact itself has been initialized. call
 * places a call through JNI and opens the call activity.
 */
package cz.dorvezo.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import cz.dorvezo.jni.CallActivityInterface;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.CallDialogs;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.util.Util;

import java.io.InputStream;

public abstract class Contact implements BaseColumns {
	public static Uri CONTENT_URI;
	public static Uri CONTENT_FILTER_URI;
	public static String CONTENT_ITEM_TYPE;
	public static String SELECTION_HAS_PHONE_NUMER;
	public static String KEY;
	public static String NAME;
	public static String TYPE;
	public static String LABEL;
	public static String NUMBER;

	/**
	 * Intent action and extra name for saving a new contact with a phone number.
	 */
	public final static class Insert {
		public static String ACTION;
		public static String PHONE;
	}

	public final static class Phone implements BaseColumns {
		public static Uri CONTENT_URI;
		public static Uri CONTENT_FILTER_URI;
		public static String CONTACT_ID;
		public static String TYPE;
		public static String LABEL;
		public static String NUMBER;
		public static String PRIMARY;

		/**
		 * Lookup.NAME copies Contact.NAME when Lookup is first initialized. Both subclass
		 * constructors assign NAME before their first Lookup write, which is what initializes
		 * Lookup, so the copy gets the real column name; reordering would freeze it as null.
		 */
		public final static class Lookup {
			public final static String NAME = Contact.NAME;
			public static String ID;
			public static String KEY;
			public static String TYPE;
			public static String LABEL;
			public static String NUMBER;
		}

		/**
		 * Sets the PRIMARY column to 1 on the phone row with this id; under Contact_2x that is the
		 * super-primary flag.
		 */
		public final static void makeDefault(ContentResolver resolver, long id) {
			Uri uri = ContentUris.withAppendedId(CONTENT_URI, id);
			ContentValues values = new ContentValues(1);
			values.put(PRIMARY, 1);
			resolver.update(uri, values, null, null);
		}
	}

	/**
	 * True when KEY is a lookup-key column; false when KEY is just the row id.
	 */
	public abstract boolean hasKey();

	/**
	 * True when TYPE, LABEL and NUMBER on the contact table are real phone columns; false when
	 * they are all mapped to the id column.
	 */
	public abstract boolean hasPhone();

	public abstract Uri getContactUri(Uri uri);

	public abstract Uri getLookupUri(long id, String lookup);

	public abstract Uri getLookupUri(ContentResolver resolver, Uri contact);

	public abstract InputStream getPhoto(ContentResolver resolver, Uri uri);

	public abstract CharSequence getPhoneLabel(Context context, int type, CharSequence label);

	/*
	 * Place a call through JNI with the default codecs set, using the
	 * activity for dialogs, and open the call activity on success.
	 */
	public static final void call(final Activity activity, String number) {
		// The callback gives JNI the activity as its context and shows any requested dialog on it;
		// a null result means no call was placed, and nothing else happens.
		CallData call = JNI.callDefaultCodecsSet(number, new CallActivityInterface() {
			public Context getContext() {
				return activity;
			}

			public void createDialog(int type) {
				CallDialogs.createDialog(activity, type).show();
			}
		});

		if (call != null) {
			Util.startCallActivity(activity, call);
		}
	}

	/*
	 * Use version appropriate implementation of the Contact class
	 */
	public static final Contact Utils;
	static {
		try {
			// For example, SDK "4" is below ECLAIR (5), so cz.dorvezo.provider.Contact_1x is
			// loaded; any failure is rethrown, and that makes initialization of Contact fail.
			String path = Contact.class.getPackage().getName();
			int version = Integer.parseInt(Build.VERSION.SDK);
			String name = version < Build.VERSION_CODES.ECLAIR ? "Contact_1x" : "Contact_2x";
			Class<?> cls = Class.forName(path + "." + name);
			Utils = cls.asSubclass(Contact.class).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
