package cz.dorvezo.components;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cz.dorvezo.softphone.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A cursor adapter whose rows fall into sections by the first letter of one column ("#" for a
 * row that doesn't start with a letter), in cursor order. The first row of each section shows
 * the section header of its layout (view R.id.section holding the text view R.id.header).
 */
public abstract class SectionCursorAdapter extends ResourceCursorAdapter implements SectionIndexer {

	public static class ViewHolder {
		public View section;
		public TextView header;
	}

	private final int mSectionColumn;
	private String[] mSections;
	private int[] mSectionPositions;
	private int[] mPositionSections;

	/**
	 * Content changes call onContentChanged, which a subclass overrides to load the data again.
	 */
	public SectionCursorAdapter(Context context, int layout, Cursor cursor, int sectionColumn) {
		super(context, layout, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
		mSectionColumn = sectionColumn;
		buildSections(cursor);
	}

	/**
	 * Fills holder with the section views of view and returns it.
	 */
	protected ViewHolder getViewHolder(View view, ViewHolder holder) {
		holder.section = view.findViewById(R.id.section);
		holder.header = (TextView) view.findViewById(R.id.header);
		return holder;
	}

	/**
	 * The holder of a row view, kept in its tag and made with getViewHolder(view, holder).
	 */
	protected abstract ViewHolder getViewHolder(View view);

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor old = super.swapCursor(newCursor);
		buildSections(newCursor);
		return old;
	}

	private void buildSections(Cursor cursor) {
		List<String> sections = new ArrayList<String>();
		List<Integer> positions = new ArrayList<Integer>();
		int count = cursor == null ? 0 : cursor.getCount();
		mPositionSections = new int[count];
		for (int i = 0; i < count; i++) {
			cursor.moveToPosition(i);
			String section = sectionOf(cursor.getString(mSectionColumn));
			if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section)) {
				sections.add(section);
				positions.add(i);
			}
			mPositionSections[i] = sections.size() - 1;
		}
		if (cursor != null) {
			cursor.moveToPosition(-1);
		}
		mSections = sections.toArray(new String[sections.size()]);
		mSectionPositions = new int[positions.size()];
		for (int i = 0; i < mSectionPositions.length; i++) {
			mSectionPositions[i] = positions.get(i);
		}
	}

	private static String sectionOf(String text) {
		if (text == null || text.length() == 0 || !Character.isLetter(text.charAt(0))) {
			return "#";
		}
		return text.substring(0, 1).toUpperCase(Locale.getDefault());
	}

	public Object[] getSections() {
		return mSections;
	}

	public int getPositionForSection(int section) {
		return mSectionPositions[section];
	}

	public int getSectionForPosition(int position) {
		return mPositionSections[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		ViewHolder holder = getViewHolder(view);
		int section = mPositionSections[position];
		holder.header.setText(mSections[section]);
		holder.section.setVisibility(mSectionPositions[section] == position ? View.VISIBLE : View.GONE);
		return view;
	}
}
