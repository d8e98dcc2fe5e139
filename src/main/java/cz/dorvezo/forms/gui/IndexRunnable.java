package cz.dorvezo.forms.gui;

import android.content.Intent;

/**
 * A result listener of a SoftphoneActivity. mIndex is the place it was given among the
 * activity's listeners (getListenerIndex).
 */
public abstract class IndexRunnable {
	protected int mIndex;

	public IndexRunnable(int index) {
		mIndex = index;
	}

	/**
	 * Runs for every activity result, with its result code and data.
	 */
	public abstract void run(int resultCode, Intent data);
}
