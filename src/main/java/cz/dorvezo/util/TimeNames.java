package cz.dorvezo.util;

import android.content.Context;

import cz.dorvezo.softphone.R;

import java.util.Calendar;

/**
 * Date and time texts built from the translated month and day names.
 */
public class TimeNames {
	private static final int[] MONTHS = {
			R.string.january, R.string.february, R.string.march, R.string.april,
			R.string.may, R.string.june, R.string.july, R.string.august,
			R.string.september, R.string.october, R.string.november, R.string.december
	};
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday first.
	 */
	private static final int[] DAYS = {
			R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday,
			R.string.thursday, R.string.friday, R.string.saturday
	};

	/**
	 * The local date, as "Monday, 5 January 2011" with dayName or "5 January 2011" without. With
	 * yesterday set, a date of yesterday gives the word instead.
	 */
	public static String milis2StringDate(Context context, long milis, boolean dayName, boolean yesterday) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(milis);
		if (yesterday) {
			Calendar y = Calendar.getInstance();
			y.add(Calendar.DAY_OF_MONTH, -1);
			if (y.get(Calendar.YEAR) == c.get(Calendar.YEAR) && y.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR)) {
				return context.getString(R.string.yesterday);
			}
		}
		String date = c.get(Calendar.DAY_OF_MONTH) + " " + context.getString(MONTHS[c.get(Calendar.MONTH)]) + " " + c.get(Calendar.YEAR);
		return dayName ? context.getString(DAYS[c.get(Calendar.DAY_OF_WEEK) - 1]) + ", " + date : date;
	}

	/**
	 * The local time of day as "14:05".
	 */
	public static String milis2StringHours(long milis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(milis);
		return String.format("%d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * A duration in seconds as "m:ss", or "h:mm:ss" from one hour on: 75 gives "1:15".
	 */
	public static String formatSeconds(long seconds) {
		long h = seconds / 3600;
		long m = seconds / 60 % 60;
		long s = seconds % 60;
		return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
	}
}
