/*
 * Lists contacts that have a phone number, sorted by name, in a sectioned list with a pinned
 * header, and lets the user open, call, edit or delete them. The first load and each reload after
 * a content change run through QueryHandler off the main thread, which hands the cursor to
 * ContactsAdapter; filtering by typed text instead goes through runQuery. The context menu stores
 * the chosen contact's lookup URI in mSelectedLookupUri for its later actions and for the delete
 * dialog. Calls start from a row's call icon, the context menu or the call key, and each passes
 * the icon's tag to call().
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.provider.Contact;

import java.lang.ref.WeakReference;

public final class ContactsActivity extends ListActivity implements FilterQueryProvider {
	private static final String LIST_STATE_KEY = "ListState";

	/**
	 * The order of these columns must match the *_COLUMN_INDEX constants below, since rows are
	 * read by position and not by name.
	 */
	private static final String[] PROJECTION = {
		"_id",
		Contact.KEY,
		Contact.NAME,
		Contact.TYPE,
		Contact.LABEL,
		Contact.NUMBER
	};
	private static final int ID_COLUMN_INDEX = 0;
	private static final int KEY_COLUMN_INDEX = 1;
	private static final int NAME_COLUMN_INDEX = 2;
	private static final int TYPE_COLUMN_INDEX = 3;
	private static final int LABEL_COLUMN_INDEX = 4;
	private static final int NUMBER_COLUMN_INDEX = 5;

	private static final String SELECTION = Contact.SELECTION_HAS_PHONE_NUMER;
	private static final String ORDER = Contact.NAME + " ASC";

	private static final int MENU_VIEW_CONTACT = 1;
	private static final int MENU_CALL_CONTACT = 2;
	private static final int MENU_EDIT_CONTACT = 3;
	private static final int MENU_DELETE_CONTACT = 4;

	private static final int DIALOG_DELETE_CONTACT = 1;

	/**
	 * The initial load and every reload after a content change use this same token.
	 */
	private final int QUERY_TOKEN = hashCode();

	private ContentResolver mContentResolver;
	private QueryHandler mQueryHandler;
	private ContactsAdapter mAdapter;
	/**
	 * Set in onCreateContextMenu and read later by the view, edit and delete actions, so those
	 * actions act on whichever row last opened the context menu.
	 */
	private Uri mSelectedLookupUri;
	/**
	 * List scroll state restored from a saved bundle is kept here until the first query result
	 * arrives, because the list has no rows to position before then.
	 */
	private Parcelable mListState;
	/**
	 * Lets QueryHandler drop results that arrive after onDestroy.
	 */
	private boolean mDestroyed;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);

		// The cast requires the contacts layout to supply a PinnedHeaderListView as its list.
		final PinnedHeaderListView listView = (PinnedHeaderListView)getListView();
		listView.setPinnedHeaderView(R.layout.list_section);
		listView.setOnCreateContextMenuListener(this);

		mContentResolver = getContentResolver();
		mQueryHandler = new QueryHandler(this);
		mAdapter = new ContactsAdapter(this, R.layout.contacts_item);
		mAdapter.setFilterQueryProvider(this);
		setListAdapter(mAdapter);

		// The dialog is cancelable and is passed as the query cookie, so onQueryComplete can
		// dismiss it once the cursor arrives.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true);
		mQueryHandler.startQuery(QUERY_TOKEN, progressDialog, Contact.CONTENT_URI, PROJECTION, SELECTION, null, ORDER);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		// Passing null makes the adapter close its current cursor.
		mAdapter.changeCursor(null);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the list's scroll position so it can be reapplied after the asynchronous reload.
		outState.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_DELETE_CONTACT:
			// The managed dialog is built once and reused, so the OK handler reads
			// mSelectedLookupUri at click time rather than capturing it here.
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.alert_delete_contact)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						mContentResolver.delete(mSelectedLookupUri, null, null);
					}
				}).create();
			break;

			default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.contacts, menu);

		// The new-contact item launches the contacts insert action directly through its attached
		// intent.
		menu.findItem(R.id.menu_new_contact).setIntent(new Intent(Contact.Insert.ACTION, Contact.CONTENT_URI));
		final PackageManager packageManager = getPackageManager();
		final Intent importContactsIntent = new Intent(Intent.ACTION_VIEW)
			.setClassName("com.android.phone", "com.android.phone.SimContacts")
			.setType("vnd.android.cursor.item/sim-contact");
		// The import item is hidden when no installed activity resolves the SIM contacts intent,
		// so the menu never offers an action that cannot start.
		if (packageManager.queryIntentActivities(importContactsIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty()) {
			menu.findItem(R.id.menu_import_contacts).setVisible(false);
		}
		else {
			menu.findItem(R.id.menu_import_contacts).setIntent(importContactsIntent);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final Cursor cursor = (Cursor)mAdapter.getItem(contextMenuInfo.position);
		// A null row leaves the menu empty, so no context menu items are added.
		if (cursor != null) {
			String lookupKey = null;
			// The lookup key is read only when the contact source supports it; otherwise the URI
			// is built from the row id alone.
			if (Contact.Utils.hasKey()) {
				lookupKey = cursor.getString(KEY_COLUMN_INDEX);
			}
			mSelectedLookupUri = Contact.Utils.getLookupUri(contextMenuInfo.id, lookupKey);

			String callTitle;
			// With phone rows, the call item names the number's type label, for example the label
			// text formatted into the call_number string; otherwise a generic title is used.
			if (Contact.Utils.hasPhone()) {
				final int type = cursor.getInt(TYPE_COLUMN_INDEX);
				final String label = cursor.getString(LABEL_COLUMN_INDEX);
				callTitle = (String)Contact.Utils.getPhoneLabel(this, type, label);
				callTitle = String.format(getString(R.string.call_number), callTitle);
			}
			else {
				callTitle = getString(R.string.menu_call_contact);
			}

			menu.setHeaderTitle(cursor.getString(NAME_COLUMN_INDEX));
			menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact);
			menu.add(0, MENU_CALL_CONTACT, 0, callTitle);
			menu.add(0, MENU_EDIT_CONTACT, 0, R.string.menu_edit_contact);
			menu.add(0, MENU_DELETE_CONTACT, 0, R.string.menu_delete_contact);
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			case MENU_VIEW_CONTACT:
			startActivity(new Intent(this, ContactActivity.class).setData(mSelectedLookupUri));
			result = true;
			break;

			case MENU_CALL_CONTACT:
			// The call icon's tag holds either the phone number or the contact id, as set in
			// bindView, so call() can handle both.
			final AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			final View itemView = contextMenuInfo.targetView;
			final ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder)itemView.getTag();
			call(holder.call.getTag());
			result = true;
			break;

			case MENU_EDIT_CONTACT:
			startActivity(new Intent(Intent.ACTION_EDIT, mSelectedLookupUri));
			result = true;
			break;

			case MENU_DELETE_CONTACT:
			showDialog(DIALOG_DELETE_CONTACT);
			result = true;
			break;

			default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
		// Same lookup URI construction as the context menu, but opened immediately instead of
		// being stored.
		final Cursor cursor = (Cursor)mAdapter.getItem(position);
		if (cursor != null) {
			String lookupKey = null;
			if (Contact.Utils.hasKey()) {
				lookupKey = cursor.getString(KEY_COLUMN_INDEX);
			}
			final Uri lookupUri = Contact.Utils.getLookupUri(id, lookupKey);

			startActivity(new Intent(this, ContactActivity.class).setData(lookupUri));
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		switch (keyCode) {
			case KeyEvent.KEYCODE_CALL:
			final ListView listView = getListView();
			final View selectedItem = listView.getSelectedView();
			// When the list lacks focus or no row is selected, control falls through to the
			// default key handling.
			if (listView.hasFocus() && selectedItem != null) {
				final ContactsAdapter.ViewHolder holder = (ContactsAdapter.ViewHolder)selectedItem.getTag();
				call(holder.call.getTag());
				result = true;
				break;
			}

			default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Supplies cursors for the adapter's text filter: an empty constraint returns the full list,
	 * otherwise the encoded text is appended as a path segment of the filter URI, so a constraint
	 * like "a b" becomes "a%20b".
	 */
	public Cursor runQuery(final CharSequence constraint) {
		Uri uri;
		if (TextUtils.isEmpty(constraint)) {
			uri = Contact.CONTENT_URI;
		}
		else {
			uri = Uri.withAppendedPath(Contact.CONTENT_FILTER_URI, Uri.encode(constraint.toString()));
		}
		return mContentResolver.query(uri, PROJECTION, SELECTION, null, ORDER);
	}

	/**
	 * The tag is a phone number when rows are phone entries, and is dialled directly; otherwise it
	 * is a contact id and that contact's numbers are queried.
	 */
	private void call(final Object tag) {
		if (Contact.Utils.hasPhone()) {
			Contact.call(this, tag.toString());
		}
		else {
			final String projection[] = {"_id", Contact.Phone.NUMBER, Contact.Phone.PRIMARY};
			final String selection = Contact.Phone.CONTACT_ID + "=?";
			final String[] selectionArgs = new String[] {tag.toString()};
			final String order = Contact.Phone.NUMBER + " ASC";
			final Cursor cursor = mContentResolver.query(Contact.Phone.CONTENT_URI, projection, selection, selectionArgs, order);
			if (cursor != null) {
				// With exactly one number it is used as is; otherwise the cursor advances until a
				// row whose primary flag is nonzero, and if none is marked primary it ends after
				// the last row.
				if (cursor.getCount() == 1) {
					cursor.moveToFirst();
				}
				else {
					// stop at the primary number (column Contact.Phone.PRIMARY)
					while (cursor.moveToNext() && cursor.getInt(2) == 0) {
					}
				}

				// Having found no primary number, the user picks one from a dialog that takes
				// ownership of the cursor and closes it on dismiss.
				if (cursor.isAfterLast()) {
					new CallDialogBuilder(this, cursor, 1).show();
				}
				else {
					// Only on this path is the cursor closed here, since the dialog path still
					// needs it.
					Contact.call(this, cursor.getString(1));	// column Contact.Phone.NUMBER
					cursor.close();
				}
			}
		}
	}

	/**
	 * Dialog listing a contact's numbers, with a checkbox that, when ticked, marks the picked
	 * number as the default before calling it.
	 */
	private final class CallDialogBuilder extends AlertDialog.Builder implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
		private final int mNumberColumnIndex;
		private final SimpleCursorAdapter mAdapter;
		private final CheckBox mMakeDefaultNumberView;

		public CallDialogBuilder(final Context context, final Cursor cursor, final int numberColumnIndex) {
			super(context);
			mNumberColumnIndex = numberColumnIndex;
			// Each list item shows the number column; the adapter's item id is the phone row's
			// _id, which makeDefault uses.
			mAdapter = new SimpleCursorAdapter(context, android.R.layout.select_dialog_item, cursor, new String[]{Contact.Phone.NUMBER}, new int[]{android.R.id.text1});

			final LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			mMakeDefaultNumberView = (CheckBox)layoutInflater.inflate(R.layout.remember, null);

			setTitle(R.string.call_using);
			setAdapter(mAdapter, this);
			setView(mMakeDefaultNumberView);
		}

		/**
		 * Closes the cursor handed over by call() whichever way the dialog ends.
		 */
		public void onDismiss(final DialogInterface dialog) {
			mAdapter.getCursor().close();
		}

		public void onClick(final DialogInterface dialog, final int which) {
			final Cursor cursor = (Cursor)mAdapter.getItem(which);
			if (cursor != null) {
				if (mMakeDefaultNumberView.isChecked()) {
					Contact.Phone.makeDefault(mContentResolver, mAdapter.getItemId(which));
				}
				Contact.call(ContactsActivity.this, cursor.getString(mNumberColumnIndex));
			}
		}

		@Override
		public AlertDialog create() {
			// The dismiss listener has to be attached to the created dialog, since the builder
			// path used here does not set it.
			final AlertDialog alertDialog = super.create();
			alertDialog.setOnDismissListener(this);
			return alertDialog;
		}
	}

	/**
	 * Binds contact rows into sections keyed on the name column and drives the pinned header,
	 * sending icon taps to call().
	 */
	private final class ContactsAdapter extends SectionCursorAdapter implements View.OnClickListener, PinnedHeaderListView.PinnedHeaderAdapter {
		private final class ViewHolder extends SectionCursorAdapter.ViewHolder {
			public TextView name;
			public TextView label;
			public TextView number;
			public ImageView call;
		}

		@Override
		protected ViewHolder getViewHolder(final View view) {
			// The holder is cached in the view's tag so the findViewById lookups happen once per
			// row view.
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			if (viewHolder == null) {
				viewHolder = (ViewHolder)super.getViewHolder(view, new ViewHolder());
				viewHolder.name = (TextView)view.findViewById(R.id.name);
				viewHolder.label = (TextView)view.findViewById(R.id.label);
				viewHolder.number = (TextView)view.findViewById(R.id.number);
				viewHolder.call = (ImageView)view.findViewById(R.id.call);
				view.setTag(viewHolder);
			}

			return viewHolder;
		}

		public ContactsAdapter(final Context context, final int layout) {
			// No cursor yet; it arrives later through changeCursor from QueryHandler.
			super(context, layout, null, NAME_COLUMN_INDEX);
		}

		@Override
		protected void onContentChanged() {
			// Reloads the whole list asynchronously; the null cookie means no progress dialog is
			// shown for reloads.
			mQueryHandler.startQuery(QUERY_TOKEN, null, Contact.CONTENT_URI, PROJECTION, SELECTION, null, ORDER);
		}

		@Override
		public boolean isEmpty() {
			// Reports not empty while no cursor is set, so an empty-list state is not shown before
			// the first load finishes.
			return getCursor() != null && super.isEmpty();
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);
			final ViewHolder viewHolder = getViewHolder(view);

			// Label and number views are made visible only when rows are phone entries.
			if (Contact.Utils.hasPhone()) {
				viewHolder.label.setVisibility(View.VISIBLE);
				viewHolder.number.setVisibility(View.VISIBLE);
			}

			viewHolder.call.setOnClickListener(this);

			return view;
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor) {
			final ViewHolder viewHolder = getViewHolder(view);
			viewHolder.name.setText(cursor.getString(NAME_COLUMN_INDEX));

			if (Contact.Utils.hasPhone()) {
				final int type = cursor.getInt(TYPE_COLUMN_INDEX);
				final String label = cursor.getString(LABEL_COLUMN_INDEX);
				final String number = cursor.getString(NUMBER_COLUMN_INDEX);
				viewHolder.label.setText(Contact.Utils.getPhoneLabel(context, type, label));
				viewHolder.number.setText(number);
				// The call icon's tag carries the number here, or the contact id below, which
				// call() tells apart by the phone check.
				viewHolder.call.setTag(number);
			}
			else {
				viewHolder.call.setTag(cursor.getLong(ID_COLUMN_INDEX));
			}
		}

		public void onClick(final View v) {
			call(v.getTag());
		}

		/**
		 * Returns GONE for an empty list and VISIBLE on the last row; on the row just before a
		 * section start it returns PUSHED_UP so the next header slides the pinned one away, for
		 * example if a section begins at position 5, position 4 gives PUSHED_UP.
		 */
		public int getPinnedHeaderVisibility(final int position) {
			final int itemCount = getCount();
			if (itemCount == 0) {
				return PINNED_HEADER_GONE;
			}
			if (itemCount == position + 1) {
				return PINNED_HEADER_VISIBLE;
			}
			final int section = getSectionForPosition(position + 1);
			return position == getPositionForSection(section) - 1 ? PINNED_HEADER_PUSHED_UP : PINNED_HEADER_VISIBLE;
		}

		/**
		 * On first use the header's TextView is cached in the header's tag and its original text
		 * color in the TextView's tag, so fading can always start from the original color.
		 */
		public void configurePinnedHeader(final View header, final int position, final int alpha) {
			TextView textView = (TextView)header.getTag();
			if (textView == null) {
				textView = (TextView)header.findViewById(R.id.header);
				textView.setTag(textView.getTextColors().getDefaultColor());
				header.setTag(textView);
			}
			final int section = getSectionForPosition(position);
			textView.setText((String)getSections()[section]);
			// Full alpha restores the original color; lower values keep its RGB and apply the
			// given alpha, and the background drawable is faded to match.
			if (alpha == 255) {
				textView.setTextColor(((Integer)textView.getTag()).intValue());
			}
			else {
				final int color = ((Integer)textView.getTag()).intValue();
				textView.setTextColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
			}
			final Drawable backgroundDrawable = textView.getBackground();
			backgroundDrawable.setAlpha(alpha);
		}
	}

	/**
	 * Runs the contacts queries off the main thread and delivers the cursor to the activity's
	 * adapter.
	 */
	private static final class QueryHandler extends AsyncQueryHandler {

		/**
		 * A weak reference so a pending query does not keep a finished activity in memory.
		 */
		private final WeakReference<ContactsActivity> mActivityReference;

		public QueryHandler(final ContactsActivity contactsActivity) {
			super(contactsActivity.mContentResolver);
			mActivityReference = new WeakReference<ContactsActivity>(contactsActivity);
		}

		@Override
		protected void onQueryComplete(final int token, final Object cookie, final Cursor cursor) {
			final ContactsActivity contactsActivity = mActivityReference.get();
			// Results for a gone, destroyed or finishing activity are closed instead of bound, so
			// the cursor does not leak.
			if (contactsActivity != null && !contactsActivity.mDestroyed && !contactsActivity.isFinishing()) {
				if (cookie != null) {
					((ProgressDialog)cookie).dismiss();
				}
				contactsActivity.mAdapter.changeCursor(cursor);
				// The saved scroll position is applied once, after the first rows exist, and then
				// cleared so later reloads keep the current position.
				if (contactsActivity.mListState != null) {
					contactsActivity.getListView().onRestoreInstanceState(contactsActivity.mListState);
					contactsActivity.mListState = null;
				}
			}
			else {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
