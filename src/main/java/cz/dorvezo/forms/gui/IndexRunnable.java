package cz.dorvezo.forms.gui;

import android.content.Intent;

/**
 * A result listener of a SoftphoneActivity.
 */
public abstract class IndexRunnable {
	/**
	 * Runs for every activity result, with its result code and data.
	 */
	public abstract void run(int resultCode, Intent data);
}
