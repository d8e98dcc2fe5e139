/*
 * Shows the call history in a list in which consecutive records that CallHistoryRecord.group
 * matches are folded into expandable groups, and labels each row with contact details looked up by
 * number. onCreate and onResume start a QueryTask that reads records through JNI off the main
 * thread; its result reaches HistoryAdapter.changeData for a full load or updateData for records
 * changed since the stored history version. The adapter keeps one flat HistoryList of rows in
 * which an expanded group's members sit right after its header, and each member points back to its
 * HistoryGroup. bindView starts contact queries on QueryHandler, whose answers fill the adapter's
 * per-number cache and trigger a redraw.
 */
package cz.dorvezo.softphone;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.provider.Contact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

public final class HistoryActivity extends ListActivity
{
    /**
     * Columns read from the phone lookup; their order must match the *_COLUMN_INDEX constants that
     * onQueryComplete uses on the cursor, so changing one list alone shifts every field read.
     */
    private static final String[] PROJECTION = { Contact.Phone.Lookup.ID, Contact.Phone.Lookup.KEY,
        Contact.Phone.Lookup.NAME, Contact.Phone.Lookup.TYPE, Contact.Phone.Lookup.LABEL, Contact.Phone.Lookup.NUMBER };
    private static final int ID_COLUMN_INDEX = 0;
    private static final int KEY_COLUMN_INDEX = 1;
    private static final int NAME_COLUMN_INDEX = 2;
    private static final int TYPE_COLUMN_INDEX = 3;
    private static final int LABEL_COLUMN_INDEX = 4;
    private static final int NUMBER_COLUMN_INDEX = 5;

    /**
     * Context menu item ids, matched against the selected item in onContextItemSelected.
     */
    private static final int MENU_CALL_NUMBER = 1;
    private static final int MENU_EDIT_NUMBER = 2;
    private static final int MENU_VIEW_CONTACT = 3;
    private static final int MENU_CREATE_CONTACT = 4;
    private static final int MENU_REMOVE_HISTORY = 5;

    /**
     * Per-instance token on every contact query this activity starts, so onPause can cancel just
     * those and onQueryComplete can look for further queued replies with the same token.
     */
    private final int QUERY_TOKEN = hashCode();
    private ContentResolver mContentResolver;

    private QueryHandler mQueryHandler;
    private HistoryAdapter mAdapter;
    /**
     * Number and contact URI of the row a context menu was last opened for; onCreateContextMenu
     * sets them and onContextItemSelected reads them. The URI is only refreshed for rows with
     * contact info, which are also the only rows offered MENU_VIEW_CONTACT.
     */
    private String mSelectedNumber;
    private Uri mSelectedLookupUri;
    /**
     * History version the shown list reflects; onResume asks for changed records only when JNI
     * reports a higher one.
     */
    private long mHistoryVersion;
    /**
     * Set in onDestroy and checked by QueryTask and QueryHandler callbacks, which can arrive after
     * the activity is gone.
     */
    private boolean mDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        // Configure list view
        getListView().setOnCreateContextMenuListener(this);

        // Obtain content resolver
        mContentResolver = getContentResolver();

        // Initialize members
        mQueryHandler = new QueryHandler(this);
        // The adapter must exist before any QueryTask finishes, since onPostExecute hands its
        // result to mAdapter.
        mAdapter = new HistoryAdapter(this, R.layout.history_item);
        setListAdapter(mAdapter);

        // Load history
        mHistoryVersion = JNI.getHistoryVersion();
        // The version is read just before this full load so that onResume, which follows onCreate,
        // finds no newer version and does not start an update alongside it.
        new QueryTask(this).execute(QueryTask.TYPE_CHANGE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clear old contact info cache
        mAdapter.clearContactInfo();

        // Check history version
        final long currentHistoryVersion = JNI.getHistoryVersion();
        // Only a strictly higher native version triggers an incremental load; otherwise the redraw
        // makes bindView query every visible number again, because the cache was just emptied.
        if (mHistoryVersion < currentHistoryVersion) {
            mHistoryVersion = currentHistoryVersion;
            new QueryTask(this).execute(QueryTask.TYPE_UPDATE);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause()
    {
        // Pending contact queries are cancelled and only then is the cache emptied; a number left
        // marked LOADING by a cancelled query would otherwise never be queried again, because
        // bindView only queries numbers with no cache entry.
        super.onPause();

        // Cancel content resolver queries
        mQueryHandler.cancelOperation(QUERY_TOKEN);

        // Clear contact info cache
        mAdapter.clearContactInfo();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mDestroyed = true;
        // If no changeData has run yet the loading dialog is still showing, so it is dismissed
        // here to keep it from outliving the activity window.
        if (mAdapter.mLoading != null) {
            mAdapter.mLoading.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId()) {
        case R.id.menu_clear_history:
            // A null array empties the list, because fill returns at once on null, and also drops
            // the loading dialog; the native records are deleted afterwards.
            mAdapter.changeData(null);
            JNI.callLogDeleteAll();
            processed = true;
            break;
        default:
            processed = super.onOptionsItemSelected(item);
            break;
        }

        return processed;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The position indexes the adapter's flat row list, so it may name a group header, a group
        // member or a standalone record.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        HistoryItem historyItem = (HistoryItem)mAdapter.getItem(adapterMenuInfo.position);
        if (historyItem == null) {
            return;
        }
        // A group header carries no record of its own; its first member stands in for it, and
        // bindView stores contact info on that member as well.
        if (historyItem.isGroup()) {
            historyItem = historyItem.group.get(0);
        }

        String title;
        // Rows with a known contact are titled by name and offer to view it; others are titled by
        // the raw number and offer to create a contact.
        if (historyItem.info != null) {
            title = historyItem.info.name;
            mSelectedNumber = historyItem.info.number;
            mSelectedLookupUri = Contact.Utils.getLookupUri(historyItem.info.id, historyItem.info.key);
        } else {
            title = historyItem.data.number;
            mSelectedNumber = historyItem.data.number;
        }

        menu.setHeaderTitle(title);
        menu.add(0, MENU_CALL_NUMBER, 0, String.format(getString(R.string.call_number), mSelectedNumber));
        if (historyItem.info != null) {
            menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact);
        } else {
            menu.add(0, MENU_CREATE_CONTACT, 0, R.string.menu_create_contact);
        }
        menu.add(0, MENU_REMOVE_HISTORY, 0, R.string.menu_remove_history);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId()) {
        case MENU_CALL_NUMBER:
            Contact.call(this, mSelectedNumber);
            processed = true;
            break;
        case MENU_EDIT_NUMBER:
            processed = true;
            break;
        case MENU_VIEW_CONTACT:
            startActivity(new Intent(this, ContactActivity.class).setData(mSelectedLookupUri));
            processed = true;
            break;
        case MENU_CREATE_CONTACT:
            startActivity(new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(Contact.CONTENT_ITEM_TYPE).putExtra(
                Contact.Insert.PHONE, mSelectedNumber));
            processed = true;
            break;
        case MENU_REMOVE_HISTORY:
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            // removeItem returns one id for a record row or the ids of every member for a group
            // header, and each is then deleted through JNI.
            long[] ids = mAdapter.removeItem(adapterMenuInfo.position);
            for (long id : ids) {
                JNI.callLogDeleteRecordWithId(id);
            }
            processed = true;
            break;
        default:
            processed = super.onContextItemSelected(item);
            break;
        }

        return processed;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // For record rows the id comes from getItemId and equals the record id; headers only
        // toggle, so their negated ids never reach the details screen.
        HistoryItem item = (HistoryItem)mAdapter.getItem(position);

        if (item.isGroup()) {
            // Expand/Collapse list item group
            mAdapter.toggleGroup(position);
        } else {
            // show call detail
            startActivity(new Intent(this, CallDetailsActivity.class).putExtra("INTENT_EXTRA_RECORD_ID", id));
        }
    }

    /**
     * Contact details cached per phone number. LOADING and REMOVED are sentinels compared by
     * identity: a query for the number is pending, or it found no contact.
     */
    private static final class ContactInfo
    {
        public static final ContactInfo LOADING = new ContactInfo();
        public static final ContactInfo REMOVED = new ContactInfo();

        public long id;
        public String key;
        public String name;
        public int type;
        public String label;
        public String number;

    }

    /**
     * Adapter over the flat row list. A collapsed group shows only its header; expanding inserts
     * its members as rows right after it. Also handles the call button's clicks, whose tag holds
     * the number to dial.
     */
    private final class HistoryAdapter extends BaseAdapter implements View.OnClickListener
    {
        private static final int ITEM_TYPE_GROUP = 0;
        private static final int ITEM_TYPE_CHILD = 1;
        private static final int ITEM_TYPE_COUNT = 2;

        /**
         * Drawable state sets passed to the icon's setImageState to draw a group header as
         * collapsed or expanded.
         */
        private final int[] GROUP_STATE_COLLAPSED = new int[0];
        private final int[] GROUP_STATE_EXPANDED = new int[] { android.R.attr.state_expanded };

        private final HistoryList mList;
        private final int mLayout;
        private final Drawable mIconIncoming, mIconOutgoing;
        private final Drawable mIconMissed, mIconFailed;
        private final LayoutInflater mLayoutInflater;
        /**
         * Contact info keyed by the record's number, filled from QueryHandler answers and read in
         * bindView.
         */
        private final HashMap<String, ContactInfo> mInfo;
        /**
         * Non-null until the first changeData; while set, isEmpty reports false so the list's
         * empty view is not shown during the initial load.
         */
        private ProgressDialog mLoading;

        public HistoryAdapter(Context context, int layout)
        {
            final Resources r = context.getResources();
            mIconIncoming = r.getDrawable(R.drawable.ic_call_incoming);
            mIconOutgoing = r.getDrawable(R.drawable.ic_call_outgoing);
            mIconMissed = r.getDrawable(R.drawable.ic_call_missed);
            mIconFailed = r.getDrawable(R.drawable.ic_call_failed);
            mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mLayout = layout;
            mList = new HistoryList();
            mInfo = new HashMap<String, ContactInfo>();

            // The dialog is dismissed by the first changeData call, or by onDestroy if that comes
            // first. updateData leaves it alone.
            mLoading = ProgressDialog.show(context, null, context.getString(R.string.loading), true, true);
        }

        private final class ViewHolder
        {
            public TextView date;
            public TextView name;
            public TextView count;
            public TextView label;
            public TextView number;
            public TextView result;
            public ImageView recording;
            public ImageView icon;
            public ImageView call;

        }

        /**
         * Looks up the row's child views once and keeps them in the view tag, so recycled rows
         * skip findViewById.
         */
        private ViewHolder getViewHolder(View view)
        {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();

                holder.date = (TextView)view.findViewById(R.id.date);
                holder.name = (TextView)view.findViewById(R.id.name);
                holder.count = (TextView)view.findViewById(R.id.count);
                holder.label = (TextView)view.findViewById(R.id.label);
                holder.number = (TextView)view.findViewById(R.id.number);
                holder.result = (TextView)view.findViewById(R.id.result);
                holder.recording = (ImageView)view.findViewById(R.id.recording);
                holder.icon = (ImageView)view.findViewById(R.id.icon);
                holder.call = (ImageView)view.findViewById(R.id.call);

                view.setTag(holder);
            }

            return holder;
        }

        /**
         * Rebuilds the row list from scratch. The clear must come first, because fill uses the
         * list size as the index of the run it is filling. Every group comes back collapsed.
         */
        public void changeData(CallHistoryRecord[] data)
        {
            // Create new list
            mList.clear();
            mList.fill(data);

            // Stop loading animation
            if (mLoading != null) {
                mLoading.dismiss();
                mLoading = null;
            }

            // Update view
            notifyDataSetChanged();
        }

        /**
         * Applies records changed since the last load, sorted newest first by QueryTask. Entries
         * that replace handles are set to null, and fill skips nulls without breaking a run. The
         * rest are new records, grouped among themselves and placed at the top, after the oldest
         * new row has had the chance to merge into the current top row.
         */
        public void updateData(CallHistoryRecord[] update)
        {
            // Records the list holds already change in place or go, so only new records are added
            for (int i = 0; i < update.length; i++) {
                if (replace(update[i])) {
                    update[i] = null;
                }
            }

            // Create new list
            final HistoryList list = new HistoryList(update);

            // Join lists if possible
            if ((list.size() > 0) && (mList.size() > 0) && mList.join(0, list.get(list.size() - 1))) {
                // mList.join merged this row's records into the current top row, so it must not
                // also be inserted as a row of its own.
                list.remove(list.size() - 1);
            }

            // Add item groups at the beginning of the list
            mList.addAll(0, list);

            // Update view
            notifyDataSetChanged();
        }

        /**
         * Shows a changed record in place of the listed one with its id, or takes a removed record
         * (null number) off the list as removeItem does. False for a changed record not listed.
         */
        private boolean replace(CallHistoryRecord record)
        {
            // Scans rows top to bottom; the first row holding the record's id is handled and ends
            // the scan.
            for (int position = 0; position < mList.size(); position++) {
                HistoryItem item = mList.get(position);
                if (item.isGroup() && !item.group.expanded) {
                    // The members of a collapsed group are not rows of their own
                    int index = 0;
                    // Linear search among the collapsed group's members; index ends at size() when
                    // the id is absent.
                    while ((index < item.group.size()) && (item.group.get(index).data.id != record.id)) {
                        index++;
                    }
                    if (index == item.group.size()) {
                        continue;
                    }
                    if (record.number == null) {
                        // Remove the member as a row, then collapse what is left of the group
                        toggleGroup(position);
                        // Example: a collapsed pair at row 4 loses member 1. Expanding puts the
                        // members at rows 5 and 6, removeItem(6) drops that row and the header,
                        // and the other member becomes a plain row 4, so the check below finds no
                        // group to collapse again.
                        removeItem(position + 1 + index);
                        if (mList.get(position).isGroup()) {
                            toggleGroup(position);
                        }
                        return true;
                    }
                    // A changed member of a collapsed group is updated in place; a header shows
                    // its first member, so its row changes too when that member is replaced.
                    item = item.group.get(index);
                } else if (item.isGroup() || (item.data.id != record.id)) {
                    // Headers of expanded groups are skipped because their members are listed as
                    // rows and matched on their own.
                    continue;
                } else if (record.number == null) {
                    // A listed record row removed from history goes through removeItem, which also
                    // handles group membership and merges the new neighbours.
                    removeItem(position);
                    return true;
                }
                item.data = record;
                // The group's recording flag is rebuilt, since the new record may gain or lose a
                // recording.
                if (item.group != null) {
                    item.group.updateRecording();
                }
                return true;
            }
            // The id is not listed: a removed record then has nothing left to do, while a changed
            // one is new and stays in the array for updateData to add.
            return record.number == null;
        }

        /**
         * Expects a group header at position. Collapsing removes the member rows by identity, as
         * HistoryItem does not override equals; expanding inserts them right after the header in
         * group order.
         */
        public void toggleGroup(int position)
        {
            final HistoryItem item = mList.get(position);

            if (item.group.expanded) {
                // Collapse group and remove children
                mList.removeAll(item.group);
            } else {
                // Expand group and add children
                mList.addAll(position + 1, item.group);
            }

            // Toggle expand state
            item.group.expanded = !item.group.expanded;

            // Update view
            notifyDataSetChanged();
        }

        /**
         * Removes one row and returns the ids of the records it held. After a plain row or a whole
         * group goes, the rows that became neighbours may merge; removing a group member shrinks
         * its group instead, and a group left with one member is dissolved.
         */
        public long[] removeItem(int position)
        {
            long[] ids;

            // Remove item as specified by position
            final HistoryItem item = mList.remove(position);

            if (item.isGroup()) {
                // Remove all the items in the group
                ids = new long[item.group.size()];

                // Collect all ids to be returned
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = item.group.get(i).data.id;
                }

                // Remove children if group was expanded
                if (item.group.expanded) {
                    // An expanded group's members follow its header, so they go too and position
                    // then names the row after the group. The neighbour before must not be a group
                    // member, which keeps a merge from reaching into an expanded group.
                    mList.removeAll(item.group);
                }

                // Join the preceding and following groups if possible
                if ((position > 0) && (position < mList.size()) && !mList.get(position - 1).isChild() && mList.join(position, mList.get(position - 1))) {
                    // The preceding item was merged into the item at the
                    // specified position, so remove it from the list.
                    mList.remove(position - 1);
                }
            } else {
                ids = new long[] { item.data.id };

                // For a member, position - 1 - index is its header's row, as members of an
                // expanded group follow the header in group order. Example: member 1 at row 7
                // gives header row 5, and index ^ 1 picks member 0 to detach.
                if (item.isChild()) {
                    // Remove item from group
                    if (item.group.size() == 2) {
                        // Find position of the item within the group
                        final int index = item.group.indexOf(item);

                        // Remove the group header from the list
                        mList.remove(position - 1 - index);

                        // Detach the remaining item from the group
                        item.group.get(index ^ 1).group = null;
                    } else {
                        // HistoryGroup.remove also recomputes the group's recording flag.
                        item.group.remove(item);
                    }
                } else {
                    // Join the preceding and following items if possible
                    if ((position > 0) && (position < mList.size()) && !mList.get(position - 1).isChild() && mList.join(position, mList.get(position - 1))) {
                        // The preceding item was merged into the item at the
                        // specified position, so remove it from the list.
                        mList.remove(position - 1);
                    }
                }
            }

            // Update view
            notifyDataSetChanged();

            // Return all the removed call ids
            return ids;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids come from record ids, so a row keeps its id when rows are inserted or removed
            // around it.
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            return (mLoading == null) && (mList.isEmpty());
        }

        @Override
        public int getCount()
        {
            return mList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            final HistoryItem item = mList.get(position);
            // A header uses its first member's id negated, so for a nonzero id it differs from
            // that member's own row when the group is expanded.
            return item.isGroup() ? -item.group.get(0).data.id : item.data.id;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Headers and record rows need separate view types because newView makes the count
            // field visible on one and the result field on the other, and a recycled view keeps
            // those settings.
            final HistoryItem item = mList.get(position);
            return item.isGroup() ? ITEM_TYPE_GROUP : ITEM_TYPE_CHILD;
        }

        @Override
        public int getViewTypeCount()
        {
            return ITEM_TYPE_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final HistoryItem item = mList.get(position);

            View view;
            // ListView only passes back a convertView of the same view type, so a recycled view
            // already has the right fields visible.
            if (convertView != null) {
                view = convertView;
            } else {
                view = newView(parent, item);
            }
            bindView(view, item);

            return view;
        }

        private View newView(ViewGroup parent, HistoryItem item)
        {
            final View view = mLayoutInflater.inflate(mLayout, parent, false);
            ViewHolder holder = getViewHolder(view);

            if (item.isGroup()) {
                view.findViewById(R.id.count).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.result).setVisibility(View.VISIBLE);
            }
            // Every row shares this adapter as the call button listener; bindView puts the number
            // in the button's tag.
            holder.call.setOnClickListener(this);

            return view;
        }

        private void bindView(View view, HistoryItem item)
        {
            final Context context = view.getContext();
            final ViewHolder holder = getViewHolder(view);
            final boolean group = item.isGroup();

            // A header is drawn from its first member, date and contact name included; only the
            // count, recording marker and expand state come from the group.
            if (group) {
                // Get first item in the group
                item = item.group.get(0);
            } else {
                // Member rows get their own background and standalone rows clear it, since a
                // recycled view may have been a member row.
                if (item.isChild()) {
                    view.setBackgroundResource(R.drawable.list_child_background);
                } else {
                    view.setBackgroundDrawable(null);
                }
            }

            // Lookup and set contact info
            ContactInfo info = mInfo.get(item.data.number);
            // A number seen for the first time is marked LOADING before querying, so later binds
            // start no duplicate query; the number travels as the cookie to onQueryComplete.
            if (info == null) {
                mInfo.put(item.data.number, ContactInfo.LOADING);
                final Uri uri = Uri.withAppendedPath(Contact.Phone.CONTENT_FILTER_URI, Uri.encode(item.data.number));
                mQueryHandler.startQuery(QUERY_TOKEN, item.data.number, uri, PROJECTION, null, null, null);
            } else if (info == ContactInfo.REMOVED) {
                item.info = null;
            } else if (info != ContactInfo.LOADING) {
                item.info = info;
            }

            // Bind contact info
            if (item.info != null) {
                // With a known contact the call button dials the contact's stored number;
                // otherwise it dials the record's raw number.
                holder.name.setText(item.info.name);
                holder.label.setText(Contact.Utils.getPhoneLabel(context, item.info.type, item.info.label));
                holder.number.setText(item.info.number);
                holder.call.setTag(item.info.number);
                holder.label.setVisibility(View.VISIBLE);
                holder.number.setVisibility(View.VISIBLE);
            } else {
                holder.name.setText(item.data.number);
                holder.call.setTag(item.data.number);
                holder.label.setVisibility(View.GONE);
                holder.number.setVisibility(View.GONE);
            }

            // Bind generic properties
            holder.date.setText(item.data.getDateLabel(context));
            if (group) {
                holder.count.setText("(" + String.valueOf(item.group.size()) + ")");
                // A header shows the recording marker from the flag HistoryGroup keeps; a record
                // row below uses its own recording field.
                holder.recording.setVisibility(item.group.recording ? View.VISIBLE : View.INVISIBLE);
                holder.icon.setImageState(item.group.expanded ? GROUP_STATE_EXPANDED : GROUP_STATE_COLLAPSED, true);
            } else {
                holder.result.setText(item.data.getResultLabel(context));
                holder.recording.setVisibility(TextUtils.isEmpty(item.data.recording) ? View.INVISIBLE : View.VISIBLE);

                // Accepted calls use the incoming icon and answered ones the outgoing icon, missed
                // and rejected share the missed icon, busy, unanswered and cancelled share the
                // failed icon, and an error picks missed or failed by the call's direction.
                switch (item.data.result) {
                case CallHistoryRecord.RESULT_ACCEPTED:
                    holder.icon.setImageDrawable(mIconIncoming);
                    break;
                case CallHistoryRecord.RESULT_MISSED:
                case CallHistoryRecord.RESULT_REJECTED:
                    holder.icon.setImageDrawable(mIconMissed);
                    break;
                case CallHistoryRecord.RESULT_BUSY:
                case CallHistoryRecord.RESULT_UNANSWERED:
                case CallHistoryRecord.RESULT_CANCELLED:
                    holder.icon.setImageDrawable(mIconFailed);
                    break;
                case CallHistoryRecord.RESULT_ANSWERED:
                    holder.icon.setImageDrawable(mIconOutgoing);
                    break;
                case CallHistoryRecord.RESULT_ERROR:
                    holder.icon.setImageDrawable(item.data.direction == CallHistoryRecord.DIRECTION_INCOMING ? mIconMissed : mIconFailed);
                    break;
                }
            }
        }

        @Override
        public void onClick(View view)
        {
            // The tag is the number bindView chose for this row's button.
            Contact.call(HistoryActivity.this, (String)view.getTag());
        }

        /**
         * Called from onQueryComplete with the number the query was started for.
         */
        public void setContactInfo(String number, ContactInfo info)
        {
            mInfo.put(number, info);
        }

        public void clearContactInfo(String number)
        {
            // Stores the REMOVED sentinel rather than dropping the entry, so bindView knows the
            // number has no contact and does not query it again.
            mInfo.put(number, ContactInfo.REMOVED);
        }

        public void clearContactInfo()
        {
            // Empties the cache, so each number is queried again on its next bind.
            mInfo.clear();
        }
    }

    /**
     * One row or group member. A record row has data set; a header has data null and group set; a
     * member has both, with group pointing back to its HistoryGroup. info is filled by bindView
     * from the cache.
     */
    private static final class HistoryItem
    {
        public CallHistoryRecord data;
        public ContactInfo info;
        public HistoryGroup group;

        public HistoryItem(CallHistoryRecord data)
        {
            this.data = data;
        }

        public HistoryItem(HistoryGroup group)
        {
            this.group = group;
        }

        public boolean isGroup()
        {
            return data == null;
        }

        public boolean isChild()
        {
            return (data != null) && (group != null);
        }
    }

    /**
     * Members of one group in display order, with expanded holding the header's state and
     * recording true when any member has a non-empty recording. The add and addAll overrides set
     * each member's back-reference and raise the flag; remove(Object) recomputes it.
     */
    private static final class HistoryGroup extends ArrayList<HistoryItem>
    {
        private static final long serialVersionUID = 8701888554703993584L;

        public boolean expanded, recording;

        public HistoryGroup(int size)
        {
            super(size);
        }

        @Override
        public boolean add(HistoryItem object)
        {
            // Routed through add(int, ...) so both add forms keep the back-reference and the flag.
            add(size(), object);
            return true;
        }

        @Override
        public void add(int index, HistoryItem object)
        {
            super.add(index, object);
            recording |= !TextUtils.isEmpty(object.data.recording);
            object.group = this;
        }

        @Override
        public boolean addAll(Collection<? extends HistoryItem> collection)
        {
            return addAll(size(), collection);
        }

        @Override
        public boolean addAll(int index, Collection<? extends HistoryItem> collection)
        {
            // The members are fixed up in their own loop rather than relying on the inherited
            // addAll to call add.
            final boolean changed = super.addAll(index, collection);

            for (HistoryItem object : collection) {
                recording |= !TextUtils.isEmpty(object.data.recording);
                object.group = this;
            }

            return changed;
        }

        @Override
        public boolean remove(Object object)
        {
            final boolean changed = super.remove(object);

            // Removal may drop the only member with a recording, so the flag is rebuilt from those
            // left.
            updateRecording();

            return changed;
        }

        public void updateRecording()
        {
            // Recomputes the flag from scratch, stopping at the first member with a recording.
            recording = false;
            for (HistoryItem item : this) {
                if (!TextUtils.isEmpty(item.data.recording)) {
                    recording = true;
                    break;
                }
            }
        }
    }

    /**
     * The flat row list: headers and standalone records, plus the members of each expanded group
     * right after its header.
     */
    private static final class HistoryList extends ArrayList<HistoryItem>
    {
        private static final long serialVersionUID = 6316872371343794367L;

        public HistoryList()
        {
            super();
        }

        public HistoryList(CallHistoryRecord[] data)
        {
            super();
            fill(data);
        }

        public void fill(CallHistoryRecord[] data)
        {
            // Null data leaves the list as it was; changeData relies on this to show an empty
            // history.
            if (data == null) {
                return;
            }

            // Initialize group counters
            int groups = 0;
            // counters[k] becomes the size of the k-th run; the array is sized for the worst case
            // of one run per record.
            final int[] counters = new int[data.length];

            // Calculate group sizes
            CallHistoryRecord previous = null;
            // Example: records A, B, C, D where B groups with A and C with B, but D not with C,
            // give counters [3, 1] and groups 2.
            for (CallHistoryRecord current : data) {
                // Skip empty items
                if (current == null) {
                    // A skipped null does not reset previous, so records on either side of it can
                    // still share a run.
                    continue;
                }

                // Check if new group should be created
                if (current.group(previous)) {
                    // Increment group size
                    counters[groups - 1]++;
                } else {
                    // Start counting a new group
                    groups++;
                    counters[groups - 1] = 1;
                }

                // Set as new grouping checkpoint
                previous = current;
            }

            // Adjust the list capacity
            ensureCapacity(groups);

            // Fill the list
            HistoryGroup group = null;
            // The list starts empty here, so size() equals the rows added so far, which is the
            // index of the current record's run. A run of one becomes a standalone row; longer
            // runs fill a HistoryGroup whose collapsed header is added once complete. With
            // counters [3, 1], A to C make header row 0 and D becomes row 1.
            for (CallHistoryRecord current : data) {
                // Skip empty items
                if (current == null) {
                    continue;
                }

                // Create current history item
                final HistoryItem item = new HistoryItem(current);

                if (counters[size()] == 1) {
                    // Add group item to the list
                    add(item);
                } else {
                    // Add child in new or existing group
                    if (group == null) {
                        group = new HistoryGroup(counters[size()]);
                    }
                    group.add(item);

                    // Add group to the list if filled
                    if (group.size() == counters[size()]) {
                        add(new HistoryItem(group));
                        group = null;
                    }
                }
            }
        }

        /**
         * Merges item into the row at position when their first records group together. A group
         * there takes item's records ahead of its own, also as rows if it is expanded; a plain row
         * is replaced by a header over item's records followed by its own. The caller removes
         * item's own row. Returns false with no change otherwise.
         */
        public boolean join(int position, HistoryItem item)
        {
            // Get preceding and following history item
            final HistoryItem join = get(position);
            if ((join == null) || (item == null)) {
                return false;
            }

            // Internal helper CallHistoryRecord reference
            CallHistoryRecord self, next;

            // Load CallHistoryRecord from group's first item if necessary
            self = join.isGroup() ? join.group.get(0).data : join.data;
            next = item.isGroup() ? item.group.get(0).data : item.data;

            // Check if the items should be joined
            if (!self.group(next)) {
                return false;
            }

            // Join the items
            if (join.isGroup()) {
                if (item.isGroup()) {
                    // Expand group if required
                    if (join.group.expanded) {
                        // Item's members become rows right after the header, matching their new
                        // place at the front of the group.
                        addAll(position + 1, item.group);
                    }

                    // Join both groups
                    join.group.addAll(0, item.group);
                } else {
                    if (join.group.expanded) {
                        add(position + 1, item);
                    }
                    join.group.add(0, item);
                }
            } else {
                final HistoryGroup group;

                if (item.isGroup()) {
                    // The new header reuses item's group object, its expanded flag included.
                    group = item.group;
                } else {
                    group = new HistoryGroup(2);
                    group.add(item);
                }

                group.add(join);
                set(position, new HistoryItem(group));
            }

            return true;
        }
    }

    /**
     * Reads history off the main thread and delivers the result on it. The activity is held only
     * weakly, so a pending task does not keep it in memory.
     */
    static final class QueryTask extends AsyncTask<Integer, Void, QueryTask.TaskResult>
    {
        private final static int TYPE_CHANGE = 1;
        private final static int TYPE_UPDATE = 2;

        private final WeakReference<HistoryActivity> mActivityReference;

        static final class TaskResult
        {
            /**
             * type echoes the request, so onPostExecute knows whether data is a full load or a set
             * of changes.
             */
            public int type;
            public CallHistoryRecord[] data;

            private TaskResult()
            {
            }
        }

        public QueryTask(HistoryActivity activity)
        {
            mActivityReference = new WeakReference<HistoryActivity>(activity);
        }

        @Override
        protected TaskResult doInBackground(Integer... params)
        {
            TaskResult result;

            // Check parameter count
            if (params.length != 1) {
                // A wrong argument count, like an unknown type below, yields null, which
                // onPostExecute ignores.
                return null;
            }

            // Initialize result
            result = new TaskResult();
            result.type = params[0];

            switch (result.type) {
            case TYPE_CHANGE:
                result.data = JNI.getAllHistory();
                break;
            case TYPE_UPDATE:
                // Retrieve changed ids
                final long[] changes = JNI.getChangedHistoryIds();

                // Retrieve changed call history records
                result.data = new CallHistoryRecord[changes.length];
                // Each changed id is fetched again; an id no longer found becomes a placeholder
                // carrying only the id, whose null number tells replace to remove it.
                for (int i = 0; i < result.data.length; i++) {
                    result.data[i] = JNI.getHistory(changes[i]);
                    if (result.data[i] == null) {
                        // Create instance for that CallHistory record with
                        // null number to mark it as being removed
                        result.data[i] = new CallHistoryRecord(changes[i]);
                    }
                }

                // Sort the array by time, newest first
                Arrays.sort(result.data, new Comparator<CallHistoryRecord>() {
                    @Override
                    public int compare(CallHistoryRecord data1, CallHistoryRecord data2)
                    {
                        // Orders by time, newest first, comparing instead of subtracting so large
                        // long values cannot overflow: times 5 and 9 compare as 1, putting 9
                        // first.
                        return data2.time < data1.time ? -1 : (data2.time == data1.time ? 0 : 1);
                    }
                });
                break;
            default:
                return null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(TaskResult result)
        {
            if (result == null) {
                return;
            }

            // Check if the activity is still alive
            final HistoryActivity activity = mActivityReference.get();
            // Results that arrive after the activity is gone or finishing are dropped.
            if ((activity == null) || activity.mDestroyed || activity.isFinishing()) {
                return;
            }

            switch (result.type) {
            case TYPE_CHANGE:
                activity.mAdapter.changeData(result.data);
                break;
            case TYPE_UPDATE:
                activity.mAdapter.updateData(result.data);
                break;
            }
        }
    }

    /**
     * Runs contact lookups on AsyncQueryHandler's worker thread and receives each answer on the
     * main thread, holding the activity only weakly.
     */
    private static final class QueryHandler extends AsyncQueryHandler
    {
        private final WeakReference<HistoryActivity> mActivityReference;

        public QueryHandler(HistoryActivity activity)
        {
            super(activity.mContentResolver);
            mActivityReference = new WeakReference<HistoryActivity>(activity);
        }

        @Override
        protected Handler createHandler(Looper looper)
        {
            // Lowers the worker thread's priority to the minimum before the handler is built on
            // its looper.
            looper.getThread().setPriority(Thread.MIN_PRIORITY);
            return super.createHandler(looper);
        }

        @Override
        public void startQuery(int token, Object cookie, Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy)
        {
            super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor)
        {
            // Check if the activity is still alive
            final HistoryActivity activity = mActivityReference.get();
            // The cursor is closed even when the answer is thrown away.
            if ((activity == null) || activity.mDestroyed || activity.isFinishing()) {
                // Small precaution between isFinishing and a still running query
                if (cursor != null) {
                    cursor.close();
                }
                return;
            }

            if (cursor == null) {
                return;
            }

            // Cache contact information
            if (cursor.moveToFirst()) {
                // Only the first matching row is cached for the number.
                final ContactInfo info = new ContactInfo();
                info.id = cursor.getLong(ID_COLUMN_INDEX);
                info.key = cursor.getString(KEY_COLUMN_INDEX);
                info.name = cursor.getString(NAME_COLUMN_INDEX);
                info.type = cursor.getInt(TYPE_COLUMN_INDEX);
                info.label = cursor.getString(LABEL_COLUMN_INDEX);
                info.number = cursor.getString(NUMBER_COLUMN_INDEX);

                // Store cached information
                activity.mAdapter.setContactInfo((String)cookie, info);
            } else {
                // Not a known contact, cache that information
                activity.mAdapter.clearContactInfo((String)cookie);
            }
            cursor.close();

            // Update adapter if possible once all queries are empty
            if (!hasMessages(token)) {
                // AsyncQueryHandler posts each reply as a message whose what is the token, so
                // hasMessages finds replies still queued; the redraw then waits for the last of a
                // burst instead of running once per number.
                activity.mAdapter.notifyDataSetChanged();
            }
        }
    }
}
