/*
 * Represents one call-log entry returned by the native history functions in JNI and turns its
 * timestamp and result code into display text. getDateLabel picks a format by comparing the time
 * with midnight boundaries. getResultLabel maps a result code to a string resource.
 */
package cz.dorvezo.jni;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;

import cz.dorvezo.softphone.R;

public final class CallHistoryRecord {
	public static final int DIRECTION_UNKNOWN = 0;
	public static final int DIRECTION_INCOMING = 1;
	public static final int DIRECTION_OUTGOING = 2;

	public static final int RESULT_UNKNOWN = 0;
	public static final int RESULT_ACCEPTED = 1;
	public static final int RESULT_MISSED = 2;
	/**
	 * The result codes are powers of two, but getResultLabel matches exact values only, so a
	 * combined value such as 3 yields "?".
	 */
	public static final int RESULT_REJECTED = 4;
	public static final int RESULT_BUSY = 8;
	public static final int RESULT_ANSWERED = 16;
	public static final int RESULT_UNANSWERED = 32;
	public static final int RESULT_CANCELLED = 64;
	public static final int RESULT_ERROR = 128;

	public long id;
	public int direction;
	public int result;
	public String number;
	public long time;
	public long duration;
	public String recording;

	public CallHistoryRecord(int direction, int result, String number, long time, long id, long duration, String recording) {
		this.direction = direction;
		this.result = result;
		this.number = number;
		this.time = time;
		this.id = id;
		this.duration = duration;
		this.recording = recording;
	}

	public CallHistoryRecord(long id) {
		this.id = id;
	}

	/**
	 * True only when other exists and has the same number; this record's number must not be null.
	 */
	public boolean group(CallHistoryRecord other) {
		return other != null && other.number.equals(number);
	}

	public CharSequence getDateLabel(Context context) {
		Time today = new Time();
		today.setToNow();
		// Truncate to local midnight today; an entry at or after it shows only the clock time.
		today.hour = 0;
		today.minute = 0;
		today.second = 0;
		if (time >= today.toMillis(false)) {
			return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
		}
		// Time normalizes an out-of-range monthDay in toMillis, so stepping back across the start
		// of a month still gives yesterday's midnight.
		today.monthDay--;
		if (time >= today.toMillis(true)) {
			return context.getString(R.string.yesterday);
		}
		// The boundary is now seven days before today's midnight: if today is Wednesday, an entry
		// from Monday gets its weekday name, and one from eight days ago gets a full date.
		today.monthDay -= 6;
		if (time >= today.toMillis(true)) {
			return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_WEEKDAY);
		}
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE);
	}


	public CharSequence getResultLabel(Context context) {
		int text = -1;
		switch (result) {
			case RESULT_UNKNOWN:
				text = R.string.result_unknown;
				break;
			case RESULT_ACCEPTED:
				text = R.string.result_accepted;
				break;
			case RESULT_MISSED:
				text = R.string.result_missed;
				break;
			case RESULT_REJECTED:
				text = R.string.result_rejected;
				break;
			case RESULT_BUSY:
				text = R.string.result_busy;
				break;
			case RESULT_ANSWERED:
				text = R.string.result_answered;
				break;
			case RESULT_UNANSWERED:
				text = R.string.result_unanswered;
				break;
			case RESULT_CANCELLED:
				text = R.string.result_canceled;
				break;
			case RESULT_ERROR:
				text = R.string.result_error;
				break;
			default:
				return "?";
		}
		Resources res = context.getResources();
		return res.getText(text);

	}

}
