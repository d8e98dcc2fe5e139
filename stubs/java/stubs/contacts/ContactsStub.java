// Stand-in for the phone's address book: the com.android.contacts provider, on an SQLite database.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import org.robolectric.Robolectric;

/**
 * Contacts with phone numbers. The contacts, phones and phone_lookup views give the columns of the
 * ContactsContract tables of the same name; every change notifies observers of the whole
 * authority, as the real provider does.
 */
public class ContactsStub extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACTS_FILTER = 3;
	private static final int LOOKUP = 4;
	private static final int LOOKUP_ID = 5;
	private static final int PHOTO = 6;
	private static final int PHONES = 7;
	private static final int PHONE_ID = 8;
	private static final int PHONE_LOOKUP = 9;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		MATCHER.addURI(a, "contacts/filter", CONTACTS);
		MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(a, "contacts/#/photo", PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*/photo", PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*/#/photo", PHOTO);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONE_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT COLLATE NOCASE)",
		"CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
			+ " data3 TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, min_match TEXT)",
		"CREATE VIEW contacts AS SELECT _id, lookup, display_name, 0 AS starred, NULL AS photo_id,"
			+ " EXISTS (SELECT 1 FROM phone WHERE contact_id = contact._id) AS has_phone_number FROM contact",
		"CREATE VIEW phones AS SELECT p._id, p.contact_id, c.lookup, c.display_name, p.data1, p.data2, p.data3,"
			+ " p.is_primary, p.is_super_primary, '" + Phone.CONTENT_ITEM_TYPE + "' AS mimetype, 0 AS starred,"
			+ " NULL AS photo_id FROM phone p JOIN contact c ON c._id = p.contact_id",
		"CREATE VIEW phone_lookup AS SELECT c._id, c.lookup, c.display_name, p.data1 AS number, p.data2 AS type,"
			+ " p.data3 AS label, 0 AS starred, NULL AS photo_id, p.min_match FROM phone p JOIN contact c ON c._id = p.contact_id",
	};

	private SQLiteOpenHelper mHelper;

	/** Registers a fresh, empty address book with Robolectric for the current test or run. */
	public static ContactsStub register() {
		return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
	}

	/** The address book's own part: adds a contact with mobile numbers (the first is not made default) and returns its id. */
	public static long addContact(Context context, String name, String... numbers) {
		ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY);
		try {
			return ((ContactsStub) client.getLocalContentProvider()).add(name, numbers);
		} finally {
			client.close();
		}
	}

	private long add(String name, String... numbers) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		long id;
		try {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
			id = db.insert("contact", null, values);
			values.clear();
			values.put(ContactsContract.Contacts.LOOKUP_KEY, "0r" + id);
			db.update("contact", values, "_id = ?", new String[] {Long.toString(id)});
			for (String number : numbers) {
				values.clear();
				values.put(Phone.CONTACT_ID, id);
				values.put(Phone.NUMBER, number);
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
				values.put("min_match", PhoneNumberUtils.toCallerIDMinMatch(number));
				db.insert("phone", null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange();
		return id;
	}

	@Override
	public boolean onCreate() {
		// In memory: each registration starts with an empty address book.
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String view;
		String where;
		String[] args;
		switch (MATCHER.match(uri)) {
			case CONTACTS:
				view = "contacts";
				where = null;
				args = null;
				break;
			case CONTACT_ID:
				view = "contacts";
				where = "_id = ?";
				args = new String[] {uri.getLastPathSegment()};
				break;
			case CONTACTS_FILTER:
				// A filter matches the start of any word of the name.
				view = "contacts";
				where = "(' ' || display_name) LIKE ?";
				args = new String[] {"% " + uri.getLastPathSegment() + "%"};
				break;
			case LOOKUP:
			case LOOKUP_ID:
				// The key finds the contact, whatever id the URI carries.
				view = "contacts";
				where = "lookup = ?";
				args = new String[] {uri.getPathSegments().get(2)};
				break;
			case PHOTO:
				// No contact has a photo.
				return new MatrixCursor(projection != null ? projection : new String[] {ContactsContract.Contacts.Photo.PHOTO});
			case PHONES:
				view = "phones";
				where = null;
				args = null;
				break;
			case PHONE_ID:
				view = "phones";
				where = "_id = ?";
				args = new String[] {uri.getLastPathSegment()};
				break;
			case PHONE_LOOKUP:
				// As on a phone, numbers match by their last digits, whatever the formatting; a number
				// without digits matches only itself.
				view = "phone_lookup";
				where = "(min_match = ? AND min_match <> '') OR number = ?";
				args = new String[] {PhoneNumberUtils.toCallerIDMinMatch(uri.getLastPathSegment()), uri.getLastPathSegment()};
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null) {
			where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
			args = concat(args, selectionArgs);
		}
		Cursor cursor = mHelper.getReadableDatabase().query(view, projection, where, args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String where;
		String[] args;
		switch (MATCHER.match(uri)) {
			case CONTACT_ID:
				where = "_id = ?";
				args = new String[] {uri.getLastPathSegment()};
				break;
			case LOOKUP:
			case LOOKUP_ID:
				where = "lookup = ?";
				args = new String[] {uri.getPathSegments().get(2)};
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			db.delete("phone", "contact_id IN (SELECT _id FROM contact WHERE " + where + ")", args);
			count = db.delete("contact", where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/**
	 * Updates one phone row. Making it primary clears the flag on the contact's other numbers; super
	 * primary (the contact's default) implies primary.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != PHONE_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		values = new ContentValues(values);
		String[] id = {uri.getLastPathSegment()};
		String others = "contact_id = (SELECT contact_id FROM phone WHERE _id = ?) AND _id <> ?";
		String[] args = {id[0], id[0]};
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			Integer superPrimary = values.getAsInteger(Phone.IS_SUPER_PRIMARY);
			if (superPrimary != null && superPrimary != 0) {
				values.put(Phone.IS_PRIMARY, 1);
				ContentValues clear = new ContentValues();
				clear.put(Phone.IS_SUPER_PRIMARY, 0);
				db.update("phone", clear, others, args);
			}
			Integer primary = values.getAsInteger(Phone.IS_PRIMARY);
			if (primary != null && primary != 0) {
				ContentValues clear = new ContentValues();
				clear.put(Phone.IS_PRIMARY, 0);
				db.update("phone", clear, others, args);
			}
			count = db.update("phone", values, "_id = ?", id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	/** The address book is filled through addContact only. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
			case CONTACTS:
			case CONTACTS_FILTER:
				return ContactsContract.Contacts.CONTENT_TYPE;
			case CONTACT_ID:
			case LOOKUP:
			case LOOKUP_ID:
				return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case PHONES:
				return Phone.CONTENT_TYPE;
			case PHONE_ID:
			case PHONE_LOOKUP:
				return Phone.CONTENT_ITEM_TYPE;
			default:
				return null;
		}
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
	}

	private static String[] concat(String[] a, String[] b) {
		if (a == null || b == null) {
			return a == null ? b : a;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
