package cz.dorvezo.softphone;

import android.view.View.OnClickListener;

/**
 * A click listener that keeps the row index or the id it was created for, so one anonymous
 * class serves every row.
 */
public abstract class IndexClickListener implements OnClickListener {
	protected int mIndex;
	protected String mId;

	public IndexClickListener(int index) {
		mIndex = index;
	}

	public IndexClickListener(String id) {
		mId = id;
	}
}
