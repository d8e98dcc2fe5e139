// Stand-in for the phone's address book: the com.android.contacts provider, on an SQLite database.
package stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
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
 * Contacts with phone numbers. The contacts, phones and phone_lookup views give the app the
 * ContactsContract columns it reads; every change notifies observers of the whole authority, as
 * the real provider does.
 */
public class ContactsStub extends ContentProvider {
	private static final int CONTACTS = 1;
	private static final int CONTACTS_FILTER = 2;
	private static final int LOOKUP_ID = 3;
	private static final int PHOTO = 4;
	private static final int PHONES = 5;
	private static final int PHONE_ID = 6;
	private static final int PHONE_LOOKUP = 7;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String authority = ContactsContract.AUTHORITY;
		MATCHER.addURI(authority, "contacts", CONTACTS);
		MATCHER.addURI(authority, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(authority, "contacts/lookup/*/#", LOOKUP_ID);
		MATCHER.addURI(authority, "contacts/#/photo", PHOTO);
		MATCHER.addURI(authority, "data/phones", PHONES);
		MATCHER.addURI(authority, "data/phones/#", PHONE_ID);
		MATCHER.addURI(authority, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT COLLATE NOCASE)",
		"CREATE TABLE phone (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, data1 TEXT, data2 INTEGER,"
			+ " data3 TEXT, is_super_primary INTEGER DEFAULT 0, min_match TEXT)",
		"CREATE VIEW contacts AS SELECT _id, lookup, display_name,"
			+ " EXISTS (SELECT 1 FROM phone WHERE contact_id = contact._id) AS has_phone_number FROM contact",
		"CREATE VIEW phones AS SELECT p._id, p.contact_id, c.lookup, c.display_name, p.data1, p.data2, p.data3,"
			+ " p.is_super_primary FROM phone p JOIN contact c ON c._id = p.contact_id",
		"CREATE VIEW phone_lookup AS SELECT c._id, c.lookup, c.display_name, p.data1 AS number, p.data2 AS type,"
			+ " p.data3 AS label, p.min_match FROM phone p JOIN contact c ON c._id = p.contact_id",
	};

	private SQLiteOpenHelper mHelper;

	/** Registers a fresh, empty address book with Robolectric for the current test or run. */
	public static void register() {
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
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
			case CONTACTS_FILTER:
				// A filter matches the start of any word of the name.
				view = "contacts";
				where = "(' ' || display_name) LIKE ?";
				args = new String[] {"% " + uri.getLastPathSegment() + "%"};
				break;
			case LOOKUP_ID:
				// The key finds the contact, whatever id the URI carries.
				view = "contacts";
				where = "lookup = ?";
				args = new String[] {uri.getPathSegments().get(2)};
				break;
			case PHOTO:
				// No contact has a photo.
				return new MatrixCursor(projection);
			case PHONES:
				view = "phones";
				where = null;
				args = null;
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
		if (MATCHER.match(uri) != LOOKUP_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String[] key = {uri.getPathSegments().get(2)};
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			db.delete("phone", "contact_id IN (SELECT _id FROM contact WHERE lookup = ?)", key);
			count = db.delete("contact", "lookup = ?", key);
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
	 * Updates one phone row. Making it the contact's default (super primary) clears that flag on
	 * the contact's other numbers.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (MATCHER.match(uri) != PHONE_ID) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String id = uri.getLastPathSegment();
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			Integer superPrimary = values.getAsInteger(Phone.IS_SUPER_PRIMARY);
			if (superPrimary != null && superPrimary != 0) {
				ContentValues clear = new ContentValues();
				clear.put(Phone.IS_SUPER_PRIMARY, 0);
				db.update("phone", clear, "contact_id = (SELECT contact_id FROM phone WHERE _id = ?) AND _id <> ?", new String[] {id, id});
			}
			count = db.update("phone", values, "_id = ?", new String[] {id});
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

	/** Asked when an intent carries a contact's lookup URI. */
	@Override
	public String getType(Uri uri) {
		return MATCHER.match(uri) == LOOKUP_ID ? ContactsContract.Contacts.CONTENT_ITEM_TYPE : null;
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
