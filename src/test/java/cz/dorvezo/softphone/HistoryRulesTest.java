/*
 * Robolectric tests of the rules behind the history list: grouping calls to one number, joining
 * and splitting groups when rows are removed, updates after Call details, and row icons. Also
 * covered are the ContactsActivity pinned header, CallHistoryRecord labels, the arrow chosen by
 * CallDetailsActivity and the ContactActivity lookup by URI. start, settle, tab, dial, rows,
 * contextMenu, text, next and the app field come from HistoryContactsJobsTest through the static
 * import. In the id arrays, records show their own positive ids, and a group shows the negated id
 * of its newest record.
 */
package cz.dorvezo.softphone;

import static cz.dorvezo.softphone.HistoryContactsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.jni.CallHistoryRecord;
import cz.dorvezo.jni.JNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import stubs.contacts.ContactsStub;
import stubs.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

	/**
	 * Places a call through the dialer, answers it only when asked and hangs up, so an unanswered
	 * call shows as "Unanswered".
	 */
	private static void call(String number, boolean answered) {
		dial(number);
		if (answered)
			Engine.answer();
		Engine.hangUp();
		settle();
	}

	private static void click(ListView list, int i) {
		list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
		settle();
	}

	/**
	 * Uses getCount, so every adapter item is included, not only the rows laid out.
	 */
	private static long[] ids(ListView list) {
		long[] ids = new long[list.getCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = list.getItemIdAtPosition(i);
		return ids;
	}

	/** HistoryActivity: new records join an expanded top group, newest first, or start a row above it. */
	@Test
	public void newRecordsJoinTheList() throws Exception {
		// Records get ids 1 to 3 (111, 222, 222), and the top row groups 2 and 3. Once that row is
		// expanded, the new 222 call (id 4) joins it as "222 (3)", and the group's id becomes -4.
		// Record 1 stays on its own.
		start();
		call("111", false);
		call("222", false);
		call("222", false);
		ListView list = ((HistoryActivity) tab("callLogId")).getListView();
		click(list, 0);
		call("222", false);
		tab("callLogId");
		assertEquals("222 (3)", rows(list).get(0));
		assertArrayEquals(new long[] {-4, 4, 3, 2, 1}, ids(list));
		// 333 differs from the top group, so record 5 starts a new row above it, and the expanded
		// group keeps its rows.
		call("333", false);
		tab("callLogId");
		assertArrayEquals(new long[] {5, -4, 4, 3, 2, 1}, ids(list));
	}

	/** HistoryActivity: removing rows joins the neighbours, shrinks or dissolves groups and keeps the recording mark right. */
	@Test
	public void removingRowsRegroups() throws Exception {
		// Records: 1 is 111, answered and recorded; 2 is 111; 3 and 4 are 222; 5 is 111. That
		// gives "111 Unanswered", "222 (2)" and "111 (2)".
		start();
		JNI.setOptionValue("recordAllCalls", "1");
		call("111", true);
		JNI.setOptionValue("recordAllCalls", "0");
		call("111", false);
		call("222", false);
		call("222", false);
		call("111", false);
		ListView list = ((HistoryActivity) tab("callLogId")).getListView();
		assertEquals(Arrays.asList("111 Unanswered", "222 (2)", "111 (2)"), rows(list));
		// Removing the 222 group joins record 5 with the group of 1 and 2 into "111 (3)", which
		// keeps the recording mark because record 1 has a recording.
		contextMenu(list, 1, "Remove from history");
		assertEquals(Arrays.asList("111 (3)"), rows(list));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.recording).getVisibility());
		click(list, 0);
		assertEquals(Arrays.asList("111 (3)", "111 Unanswered", "111 Unanswered", "111 Answered"), rows(list));
		// Removing the answered record 1 leaves "111 (2)" with no recording, so its mark turns
		// INVISIBLE. Removing one more record leaves a single record, which is shown as a plain
		// row.
		contextMenu(list, 3, "Remove from history");
		assertEquals(Arrays.asList("111 (2)", "111 Unanswered", "111 Unanswered"), rows(list));
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.recording).getVisibility());
		contextMenu(list, 1, "Remove from history");
		assertEquals(Arrays.asList("111 Unanswered"), rows(list));
		assertEquals(1, JNI.getAllHistory().length);
	}

	/** HistoryActivity: a row or group removed below an expanded group leaves that group's rows and count as they were. */
	@Test
	public void removingBelowAnExpandedGroup() throws Exception {
		start();
		HistoryActivity history = (HistoryActivity) tab("callLogId");
		ListView list = history.getListView();
		// Both sequences put a 111 group of two on top, then 222 rows and then a lone 111.
		// Expanding the top group and removing row 3, the single 222 in the first round and the
		// 222 group in the second, must not merge the lower 111 into the expanded group.
		for (String[] calls : new String[][] {{"111", "222", "111", "111"}, {"111", "222", "222", "111", "111"}}) {
			shadowOf(history).clickMenuItem(R.id.menu_clear_history);
			for (String number : calls)
				call(number, false);
			tab("callLogId");
			click(list, 0);
			contextMenu(list, 3, "Remove from history");
			assertEquals(Arrays.asList("111 (2)", "111 Unanswered", "111 Unanswered", "111 Unanswered"), rows(list));
			click(list, 0);
			assertEquals(Arrays.asList("111 (2)", "111 Unanswered"), rows(list));
		}
	}

	/** HistoryActivity: on return, a record changed in Call details keeps its one row, a deleted one goes and its group with it. */
	@Test
	public void callDetailsChangesShowOnReturn() throws Exception {
		start();
		JNI.setOptionValue("recordAllCalls", "1");
		// Records: 1 is 444, answered and recorded; 2 is 444; 3 is 555. Expanding row 1 gives ids
		// 3, -2, 2, 1.
		call("444", true);
		JNI.setOptionValue("recordAllCalls", "0");
		call("444", true);
		call("555", true);
		ListView list = ((HistoryActivity) tab("callLogId")).getListView();
		click(list, 1);
		assertArrayEquals(new long[] {3, -2, 2, 1}, ids(list));
		// Deleting the recording of record 1 keeps every id in place, but the group row's mark
		// turns INVISIBLE. Deleting record 2 leaves one 444 record, so the group goes and ids 3
		// and 1 remain.
		details(list, 3, R.id.menu_call_detail_delete_recording);
		assertArrayEquals(new long[] {3, -2, 2, 1}, ids(list));
		assertEquals(View.INVISIBLE, list.getChildAt(1).findViewById(R.id.recording).getVisibility());
		details(list, 2, R.id.menu_call_detail_delete);
		assertEquals(Arrays.asList("555 Answered", "444 Answered"), rows(list));
		assertArrayEquals(new long[] {3, 1}, ids(list));
	}

	/** Opens Call details of row i, picks the menu item and goes back to History. */
	private static void details(ListView list, int i, int item) {
		shadowOf(app).clearNextStartedActivities();
		click(list, i);
		shadowOf(Robolectric.buildActivity(CallDetailsActivity.class, next()).setup().get()).clickMenuItem(item);
		tab("dialerId");
		tab("callLogId");
	}

	/** HistoryActivity: a record's icon follows its result (answered out, unanswered, missed in). */
	@Test
	public void rowIcons() throws Exception {
		start();
		call("111", true);
		call("222", false);
		// An incoming call from 444 that rings and is hung up is listed as "Missed". The icons are
		// expected newest first: missed, failed and outgoing.
		Engine.ring(null, "444");
		Engine.hangUp();
		settle();
		ListView list = ((HistoryActivity) tab("callLogId")).getListView();
		assertEquals(Arrays.asList("444 Missed", "222 Unanswered", "111 Answered"), rows(list));
		int[] icons = {R.drawable.ic_call_missed, R.drawable.ic_call_failed, R.drawable.ic_call_outgoing};
		for (int i = 0; i < icons.length; i++)
			assertEquals(icons[i], shadowOf(((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	/** ContactsActivity: the pinned header is gone without rows and fades with alpha. */
	@Test
	public void pinnedHeader() throws Exception {
		start();
		ContactsActivity contacts = (ContactsActivity) tab("contactId");
		PinnedHeaderListView.PinnedHeaderAdapter pinned = (PinnedHeaderListView.PinnedHeaderAdapter) contacts.getListView().getAdapter();
		// With no contacts, position 0 has no pinned header at all.
		assertEquals(PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_GONE, pinned.getPinnedHeaderVisibility(0));
		ContactsStub.addContact(app, "Anna", "111");
		ContactsStub.addContact(app, "Bob", "222");
		settle();
		View header = LayoutInflater.from(contacts).inflate(R.layout.list_section, null);
		TextView text = header.findViewById(R.id.header);
		int color = text.getCurrentTextColor();
		// Position 1 is Bob, so the header reads "B", and alpha 128 keeps the text colour's red,
		// green and blue with alpha set to 128. Alpha 255 at position 0 reads "A" and gives back
		// the starting colour.
		pinned.configurePinnedHeader(header, 1, 128);
		assertEquals("B", text.getText().toString());
		assertEquals(Color.argb(128, Color.red(color), Color.green(color), Color.blue(color)), text.getCurrentTextColor());
		pinned.configurePinnedHeader(header, 0, 255);
		assertEquals("A", text.getText().toString());
		assertEquals(color, text.getCurrentTextColor());
	}

	/** CallHistoryRecord: no grouping with nothing, no label for combined results, date labels by age. */
	@Test
	public void recordLabels() {
		Activity c = Robolectric.setupActivity(Activity.class);
		// A result made of two flags, BUSY and ERROR together, has no label of its own and shows
		// "?", and grouping with null is false.
		CallHistoryRecord r = new CallHistoryRecord(CallHistoryRecord.DIRECTION_OUTGOING, CallHistoryRecord.RESULT_BUSY | CallHistoryRecord.RESULT_ERROR, "123", 0, 1, 0, null);
		assertFalse(r.group(null));
		assertEquals("?", r.getResultLabel(c));

		// Moves the shadow clock 20000 days forward, then takes today's midnight and the midnight
		// seven days earlier.
		ShadowSystemClock.advanceBy(Duration.ofDays(20000));
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(ShadowSystem.currentTimeMillis());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		long midnight = day.getTimeInMillis();
		day.add(Calendar.DAY_OF_MONTH, -7);
		long weekAgo = day.getTimeInMillis();
		// Boundaries: today's midnight shows time only, one millisecond earlier is "Yesterday",
		// seven days before midnight shows the weekday, and one millisecond earlier still shows
		// the date.
		assertEquals(DateUtils.formatDateTime(c, midnight, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
				| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT), label(c, r, midnight));
		assertEquals("Yesterday", label(c, r, midnight - 1));
		assertEquals(DateUtils.formatDateTime(c, weekAgo, DateUtils.FORMAT_SHOW_WEEKDAY), label(c, r, weekAgo));
		assertEquals(DateUtils.formatDateTime(c, weekAgo - 1, DateUtils.FORMAT_SHOW_DATE), label(c, r, weekAgo - 1));
	}

	/**
	 * Writes the record's time field directly and reads the label that getDateLabel builds from
	 * it.
	 */
	private static String label(Activity c, CallHistoryRecord r, long time) {
		r.time = time;
		return r.getDateLabel(c).toString();
	}

	/** CallDetailsActivity's arrow: success is accepted for incoming calls and answered for all others. */
	@Test
	public void callImage() {
		// Incoming calls get right-hand arrows, green for ACCEPTED and red for ANSWERED. Other
		// directions get left-hand arrows, green for ANSWERED and red for ACCEPTED.
		assertEquals(R.drawable.arrow_green_r,
				CallDetailsActivity.getCallImageResource(CallHistoryRecord.DIRECTION_INCOMING, CallHistoryRecord.RESULT_ACCEPTED));
		assertEquals(R.drawable.arrow_red_r,
				CallDetailsActivity.getCallImageResource(CallHistoryRecord.DIRECTION_INCOMING, CallHistoryRecord.RESULT_ANSWERED));
		assertEquals(R.drawable.arrow_green_l,
				CallDetailsActivity.getCallImageResource(CallHistoryRecord.DIRECTION_UNKNOWN, CallHistoryRecord.RESULT_ANSWERED));
		assertEquals(R.drawable.arrow_red_l,
				CallDetailsActivity.getCallImageResource(CallHistoryRecord.DIRECTION_OUTGOING, CallHistoryRecord.RESULT_ACCEPTED));
	}

	/** ContactActivity: a lookup URI with a stale id is resolved by its key; a deleted contact or no URI ends the screen. */
	@Test
	public void contactLookup() throws Exception {
		start();
		long id = ContactsStub.addContact(app, "Bob", "222");
		String key;
		// Reads Bob's lookup key by his row id, then builds a lookup URI whose id is off by 50.
		// The screen must find Bob by the key alone.
		try (Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.LOOKUP_KEY}, "_id = ?", new String[] {"" + id}, null)) {
			cursor.moveToFirst();
			key = cursor.getString(0);
		}
		Uri stale = ContactsContract.Contacts.getLookupUri(id + 50, key);
		ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, new Intent().setData(stale)).setup().get();
		assertFalse(contact.isFinishing());
		assertEquals("Bob", text(contact, R.id.name));
		// After the contact is deleted through the same URI, opening it finishes the screen. So
		// does an intent without data, checked after create alone.
		app.getContentResolver().delete(stale, null, null);
		assertTrue(Robolectric.buildActivity(ContactActivity.class, new Intent().setData(stale)).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(ContactActivity.class, new Intent()).create().get().isFinishing());
	}
}
