/*
 * Shows one contact, found by the lookup URI in the launching intent: its name, photo and a list
 * of its phone numbers, each callable by a tap or from a context menu. The menus also let the user
 * edit or delete the contact or make a number the default. One cursor over the contact's phone
 * rows, created in onStart and closed in onStop, feeds both the list adapter and the header, which
 * takes the name from the current row. On content changes the cursor is requeried, or else the
 * lookup URI is resolved again and a new cursor is built. The activity finishes whenever no valid
 * cursor can be obtained. checkCursor accepts a cursor only if it has at least one row and, for
 * four-segment lookup URIs, a matching lookup key.
 */
package cz.dorvezo.softphone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import cz.dorvezo.provider.Contact;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class ContactActivity extends ListActivity {
    /**
     * The column order is fixed; the *_COLUMN_INDEX constants below must match these positions.
     */
    private static final String[] PROJECTION = new String[] {
            Contact.KEY, /* 0 */
            Contact.NAME, /* 1 */
            "_id", /* 2 */
            Contact.Phone.TYPE, /* 3 */
            Contact.Phone.LABEL, /* 4 */
            Contact.Phone.NUMBER, /* 5 */
            Contact.Phone.PRIMARY, /* 6 */
    };

    /**
     * Binds to the contact's numeric id, which createCursor takes from mContactUri when it runs
     * the query.
     */
    private static final String SELECTION =
            Contact.Phone.CONTACT_ID + "=?";

    private static final String ORDER =
            Contact.Phone.NUMBER + " ASC";

    /**
     * "_id" at position 2 has no constant here; the adapter uses it as the row id, and
     * onContextItemSelected passes that id on.
     */
    private static final int KEY_COLUMN_INDEX = 0;
    private static final int NAME_COLUMN_INDEX = 1;
    private static final int TYPE_COLUMN_INDEX = 3;
    private static final int LABEL_COLUMN_INDEX = 4;
    private static final int NUMBER_COLUMN_INDEX = 5;
    private static final int PRIMARY_COLUMN_INDEX = 6;

    private static final int DIALOG_DELETE_CONTACT = 0x01;

    private static final int ACTIVITY_EDIT_CONTACT = 0x01;

    private static final int MENU_CALL_NUMBER = 0x01;
    private static final int MENU_DEFAULT_NUMBER = 0x02;

    /**
     * Starts as the intent data and can be replaced by updateCursor's resolved URI or by the
     * editor's result URI.
     */
    private Uri mLookupUri;
    /**
     * Derived from mLookupUri in createCursor; its numeric id drives the phone query, and
     * bindContact uses it to fetch the photo.
     */
    private Uri mContactUri;

    private ImageView mPhotoView;
    private TextView mNameView;

    private ResourceCursorAdapter mAdapter;
    private ContentResolver mContentResolver;

    /**
     * Captured when the context menu is built, because the later item callback does not carry the
     * number.
     */
    private String mSelectedNumber;
    /**
     * Owned by this activity: null before the first onStart and after onStop, otherwise the
     * adapter's current cursor.
     */
    private Cursor mCursor;

    /**
     * After a successful edit the returned URI becomes the lookup URI; a missing one finishes the
     * activity, and other result codes leave the URI as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_EDIT_CONTACT:
                if (resultCode == RESULT_OK) {
                    mLookupUri = data == null ? null : data.getData();
                    if (mLookupUri == null) {
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Without a lookup URI there is nothing to show, so the activity finishes and the return
        // skips the rest of setup.
        mLookupUri = getIntent().getData();
        if (mLookupUri == null) {
            finish();
            return;
        }

        setContentView(R.layout.contact);

        // Makes long presses on list rows call this activity's onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        mPhotoView = (ImageView) findViewById(R.id.photo);
        mNameView = (TextView) findViewById(R.id.name);

        mContentResolver = getContentResolver();
        // Created with no cursor; onStart attaches one.
        mAdapter = new ResourceCursorAdapter(this, R.layout.phones_item, null) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder holder = getViewHolder(view);

                int type = cursor.getInt(TYPE_COLUMN_INDEX);
                String label = cursor.getString(LABEL_COLUMN_INDEX);
                String typeLabel = (String) Contact.Utils.getPhoneLabel(context, type, label);
                String number = cursor.getString(NUMBER_COLUMN_INDEX);
                boolean primary = cursor.getInt(PRIMARY_COLUMN_INDEX) != 0;

                // The call_number format string receives the number's type label, such as the
                // custom label when one is set.
                holder.action.setText(String.format(getString(R.string.call_number), typeLabel));
                holder.number.setText(number);
                // GONE rather than INVISIBLE, so non-primary rows leave no empty space for the
                // marker.
                holder.primary.setVisibility(primary ? View.VISIBLE : View.GONE);
            }

            // First tries to requery the current cursor in place. If that fails or checkCursor
            // rejects the result, reloadCursor has already closed it, so the lookup URI is
            // resolved again and a fresh cursor is swapped in. If none can be built, the activity
            // finishes. The header is then rebound from whichever cursor is current.
            @Override
            protected void onContentChanged() {
                if (!reloadCursor(mCursor)) {
                    mCursor = updateCursor();
                    if (mCursor == null) {
                        finish();
                        return;
                    }
                    changeCursor(mCursor);
                }
                bindContact();
            }

            // Caches the row's child views in its tag, so findViewById runs only once per recycled
            // row view.
            private ViewHolder getViewHolder(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder == null) {
                    holder = new ViewHolder();

                    holder.action = (TextView) view.findViewById(R.id.action);
                    holder.number = (TextView) view.findViewById(R.id.number);
                    holder.primary = (ImageView) view.findViewById(R.id.primary);

                    view.setTag(holder);
                }
                return holder;
            }

            final class ViewHolder {
                public TextView action;
                public TextView number;
                public ImageView primary;
            }
        };

        setListAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A cursor is built only when none exists, that is, on the first start or after onStop
        // closed it. The current lookup URI is tried first, then updateCursor resolves it again,
        // and the activity finishes if both fail.
        if (mCursor == null) {
            mCursor = createCursor();
            if (mCursor == null) {
                mCursor = updateCursor();
                if (mCursor == null) {
                    finish();
                    return;
                }
            }

            mAdapter.changeCursor(mCursor);
            bindContact();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Nulling the field after closing makes the next onStart build a new cursor.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.delete)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.alert_delete_contact)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Detaching the cursor before the delete means the adapter no
                                // longer watches it, so the delete cannot start an
                                // onContentChanged reload; changeCursor also closes the old
                                // cursor.
                                mAdapter.changeCursor(null);
                                mContentResolver.delete(mLookupUri, null, null);
                                finish();
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_edit_contact:
                // The editor's answer comes back to onActivityResult under ACTIVITY_EDIT_CONTACT.
                startActivityForResult(new Intent(Intent.ACTION_EDIT, mLookupUri),
                        ACTIVITY_EDIT_CONTACT);
                result = true;
                break;

            case R.id.menu_delete_contact:
                showDialog(DIALOG_DELETE_CONTACT);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The adapter returns its cursor moved to the pressed row, so the reads below belong to
        // that row.
        Cursor cursor = (Cursor) mAdapter.getItem(info.position);
        if (cursor != null) {
            mSelectedNumber = cursor.getString(NUMBER_COLUMN_INDEX);
            menu.setHeaderTitle(mSelectedNumber);

            menu.add(0, MENU_CALL_NUMBER, 0, R.string.menu_call_contact);

            // Make-default is offered only for numbers not already primary.
            boolean primary = cursor.getInt(PRIMARY_COLUMN_INDEX) != 0;
            if (!primary) {
                menu.add(0, MENU_DEFAULT_NUMBER, 0, R.string.menu_make_default_number);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case MENU_CALL_NUMBER:
                Contact.call(this, mSelectedNumber);
                result = true;
                break;

            case MENU_DEFAULT_NUMBER:
                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                // info.id is the row id the adapter took from the "_id" column, which identifies
                // the phone row to make default.
                Contact.Phone.makeDefault(mContentResolver, info.id);
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A plain tap calls the row's number straight away, without a menu.
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        if (cursor != null) {
            Contact.call(this, cursor.getString(NUMBER_COLUMN_INDEX));
        }
    }

    /**
     * Needs mCursor on a valid row; checkCursor leaves it on the first row, and each row carries
     * the same contact's name. A missing photo stream shows the empty portrait; an IOException is
     * only ignored.
     */
    private void bindContact() {
        InputStream stream = Contact.Utils.getPhoto(mContentResolver, mContactUri);
        if (stream == null) {
            mPhotoView.setImageResource(R.drawable.empty_portrait);
        } else {
            try {
                mPhotoView.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
            } catch (IOException e) {
                // Ignore
            }
        }
        mNameView.setText(mCursor.getString(NAME_COLUMN_INDEX));
    }

    /**
     * Returns null when the lookup URI cannot be resolved again, and callers then finish; on
     * success mLookupUri is replaced before createCursor runs, because createCursor reads it.
     */
    private Cursor updateCursor() {
        Cursor cursor;

        Uri lookupUri = Contact.Utils.getLookupUri(mContentResolver, mLookupUri);
        if (lookupUri == null) {
            cursor = null;
        } else {
            mLookupUri = lookupUri;
            cursor = createCursor();
        }

        return cursor;
    }

    /**
     * Queries this contact's phone rows sorted by number and returns null if the query gives
     * nothing or checkCursor rejects the rows. A rejected cursor is closed here, so callers only
     * ever receive open, checked cursors.
     */
    private Cursor createCursor() {
        mContactUri = Contact.Utils.getContactUri(mLookupUri);

        String[] selectionArgs = new String[] {
                Long.toString(ContentUris.parseId(mContactUri))
        };
        Cursor cursor = mContentResolver.query(Contact.Phone.CONTENT_URI, PROJECTION, SELECTION,
                selectionArgs, ORDER);

        if (cursor == null) {
            cursor = null;
        } else {
            if (!checkCursor(cursor)) {
                cursor.close();
                cursor = null;
            }
        }

        return cursor;
    }

    /**
     * On false the cursor has already been closed, so the caller must not use it again and has to
     * build a new one.
     */
    private boolean reloadCursor(Cursor cursor) {
        boolean result = true;

        if (!cursor.requery()) {
            cursor.close();

            result = false;
        } else {
            if (!checkCursor(cursor)) {
                cursor.close();
                result = false;
            }
        }

        return result;
    }

    /**
     * Moves to the first row, so an empty result is rejected. Example: for a lookup path with the
     * four segments a, b, K, 7, the first row's key must equal K. With any other segment count,
     * only the row count is checked.
     */
    private boolean checkCursor(Cursor cursor) {
        boolean result = true;

        if (!cursor.moveToFirst()) {
            result = false;
        } else {
            List<String> segments = mLookupUri.getPathSegments();
            String key = cursor.getString(KEY_COLUMN_INDEX);
            if (segments.size() == 4 && !key.equals(segments.get(2))) {
                result = false;
            }
        }

        return result;
    }

}
