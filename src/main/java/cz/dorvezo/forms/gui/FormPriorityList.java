/*
 * Provides one of two linked, ordered lists that the user rearranges with up and down arrows. The
 * key (stored) and the value (shown) are kept in parallel lists that must stay aligned by index.
 * Pressing up on the top row sends the item to the end of the other list, and pressing down on the
 * bottom row sends it to the start of the other list. Most moves rebuild every row from the lists.
 * getValue joins the keys with commas, and setValue appends keys from such a string.
 */
package cz.dorvezo.forms.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import cz.dorvezo.jni.JNI;
import cz.dorvezo.softphone.IndexClickListener;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FormPriorityList extends TableLayout implements FormElementGuiBase {
	private String mTag;

	private FormPriorityList mOtherList;
	private ArrayList<String> mKeys;
	private ArrayList<String> mValues;

	private List<String> mPossibleKeys;
	private List<String> mPossibleValues;

	/**
	 * The lock icon appears only for the display name "G.729a" when JNI reports its addon as not
	 * enabled. It adds only an icon, and the row can still be moved.
	 */
	private boolean isValueLocked(String value) {
		return value.equals("G.729a") && !JNI.isAddonEnabled(JNI.getG729AddonId());
	}

	public FormPriorityList(Context context, String tag,
	                        List<String> possibleKeys, List<String> possibleValues) {
		super(context);

		mTag = tag;

		mKeys = new ArrayList<String>();
		mValues = new ArrayList<String>();

		mPossibleKeys = possibleKeys;
		mPossibleValues = possibleValues;
	}

	/**
	 * This must be set before any move between lists, because downFall, upJump and moveTextOther
	 * all use mOtherList.
	 */
	public void setOther(FormPriorityList other) {
		mOtherList = other;
	}

	/**
	 * The target index counts through this list into the other one. For example, with 3 keys, to=4
	 * inserts at position 1 of the other list.
	 */
	protected void moveTextOther(int from, int to) {
		int adjustedTo = to - mKeys.size();
		moveTextFromListToList(from, adjustedTo, mKeys, mOtherList.mKeys);
		moveTextFromListToList(from, adjustedTo, mValues, mOtherList.mValues);
		refreshGui();
		mOtherList.refreshGui();
	}

	private static void moveTextFromListToList(int from, int to, List<String> lFrom,
	                List<String> lTo) {
		lTo.add(to, lFrom.get(from));
		lFrom.remove(from);
	}

	/**
	 * The item is removed before it is inserted, so to is an index into the shortened list. Moving
	 * 0 to 2 in [a,b,c] gives [b,c,a].
	 */
	private static void moveTextInList(int from, int to, List<String> l) {
		String tmp = l.get(from);
		l.remove(from);
		l.add(to, tmp);
	}

	protected void moveTextThis(int from, int to) {
		if (from != to) {
			moveTextInList(from, to, mKeys);
			moveTextInList(from, to, mValues);
			refreshGui();
		}
	}

	/**
	 * The call is ignored when from is out of range or to is negative. A to at or past this list's
	 * size goes to the other list, where an index beyond its end throws.
	 */
	protected void moveText(int from, int to) {
		if (from >= 0 && from < mKeys.size() && to >= 0) {
			if (to >= mKeys.size()) {
				moveTextOther(from, to);
			} else {
				moveTextThis(from, to);
			}
		}
	}

	/**
	 * Rebuilds every row from scratch, so the index captured by each row's click listener matches
	 * that row's current position.
	 */
	private void refreshGui() {
		removeAllViews();

		int index = 0;
		Iterator<String> ki = mKeys.iterator();
		Iterator<String> vi = mValues.iterator();
		while (ki.hasNext() && vi.hasNext()) {
			String value = vi.next();
			addTextInternal(ki.next(), value, isValueLocked(value), index++);
		}
	}

	public void addTextInternal(String key, String value, boolean locked,
	                            int index) {
		FormTextView t = new FormTextView(getContext());

		t.setText(value);

		TableRow.LayoutParams l = new TableRow.LayoutParams();
		l.weight = 1;

		TableRow r = new TableRow(getContext());
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.addView(t, l);
		if (locked) {
			ImageView img = new ImageView(getContext());
			img.setImageResource(R.drawable.locked);
			r.addView(img);
		}
		ImageButton up = new ImageButton(getContext());
		up.setImageResource(R.drawable.arrow_up);
		r.addView(up);
		// The top row hands its item to the end of the other list, and any other row swaps with
		// the row above it.
		up.setOnClickListener(new IndexClickListener(index) {
			public void onClick(View v) {
				if (mIndex <= 0) {
					upJump(true);
				} else {
					doSwitch(mIndex, mIndex - 1, true);
				}
			}
		});
		ImageButton down = new ImageButton(getContext());
		down.setImageResource(R.drawable.arrow_down);
		r.addView(down);
		down.setOnClickListener(new IndexClickListener(index) {
			public void onClick(View v) {
				// The last row drops its item onto the start of the other list, and any other row
				// swaps with the row below it.
				if (mKeys.size() <= mIndex + 1) {
					downFall(true);
				} else {
					doSwitch(mIndex, mIndex + 1, true);
				}
			}
		});

		addView(r);
	}

	/**
	 * Both lists are swapped at the same indexes so that each key stays paired with its label.
	 */
	public void doSwitch(int index1, int index2, boolean refresh) {
		String tmp = mKeys.get(index1);
		mKeys.set(index1, mKeys.get(index2));
		mKeys.set(index2, tmp);

		tmp = mValues.get(index1);
		mValues.set(index1, mValues.get(index2));
		mValues.set(index2, tmp);

		if (refresh) {
			refreshGui();
		}
	}

	/**
	 * The list must not be empty, because index -1 would throw.
	 */
	public void downFall(boolean refresh) {
		int index = mKeys.size() - 1;

		mOtherList.mKeys.add(0, mKeys.get(index));
		mOtherList.mValues.add(0, mValues.get(index));

		mKeys.remove(index);
		mValues.remove(index);

		if (refresh) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}

	/**
	 * The list must not be empty, because get(0) would throw.
	 */
	public void upJump(boolean refresh) {
		mOtherList.mKeys.add(mKeys.get(0));
		mOtherList.mValues.add(mValues.get(0));

		mKeys.remove(0);
		mValues.remove(0);

		if (refresh) {
			refreshGui();
			mOtherList.refreshGui();
		}
	}

	/**
	 * A key missing from mPossibleKeys is ignored, and a found key takes its label from the same
	 * index in mPossibleValues. Only one row is appended, without a full rebuild.
	 */
	public void addText(String key) {
		int index = Util.getIndex(key, mPossibleKeys);
		if (index >= 0) {
			mKeys.add(key);
			String value = mPossibleValues.get(index);
			mValues.add(value);
			addTextInternal(key, value, isValueLocked(value), mKeys.size() - 1);
		}
	}

	public String[] getKeys() {
		return mKeys.toArray(new String[0]);
	}

	/**
	 * Joins the keys with commas, for example keys [0,8,18] give "0,8,18", and an empty list gives
	 * "".
	 */
	public String getValue() {
		StringBuffer sb = new StringBuffer();

		Iterator<String> i = mKeys.iterator();

		while (i.hasNext()) {
			sb.append(i.next());

			if (i.hasNext()) {
				sb.append(',');
			}
		}

		return sb.toString();
	}

	public String getXmlTag() {
		return mTag;
	}

	public void validatorError() throws FormValidatorException {

	}

	/**
	 * Appends items to the existing ones instead of replacing them, and null adds nothing. "0, 8"
	 * is trimmed to "0" and "8", while "" splits to [""], which addText drops unless "" is a
	 * possible key.
	 */
	public void setValue(String value) {
		String defs[];

		if (value == null) {
			defs = new String[0];
		} else {
			defs = value.split(",");
		}

		for (int i = 0; i < defs.length; i++) {
			defs[i] = defs[i].trim();
		}

		for (int i = 0; i < defs.length; i++) {
			addText(defs[i]);
		}
	}
}
