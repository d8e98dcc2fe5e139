/*
 * Robolectric tests for the History, Call details, Recording, Contacts and Contact screens, plus
 * static helpers that HistoryRulesTest reuses through a static import. start routes AsyncTask work
 * to a paused executor, launches the main activity and adds one account. settle then drives
 * Host.idle, that executor and every other live looper in rounds, so loads and queries finish
 * before assertions. Calls are placed by dial through the dialer tab and ended through Engine.
 * Screens are read back as string lists by rows, contactRows, texts and menu, and started intents
 * are read with next.
 */
package cz.dorvezo.softphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.components.PinnedHeaderListView;
import cz.dorvezo.jni.CallData;
import cz.dorvezo.jni.JNI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.contacts.ContactsStub;
import stubs.engine.Engine;
import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class HistoryContactsJobsTest {
	/**
	 * AsyncTask work sent here runs only when settle calls runAll, so loads never finish in the
	 * middle of a step.
	 */
	private static final PausedExecutorService TASKS = new PausedExecutorService();
	/**
	 * Static and set by start, so the helpers below and HistoryRulesTest share them; any test
	 * using the helpers must call start first.
	 */
	static Application app;
	static MainTabActivity main;

	static void start() throws Exception {
		// The executor is overridden before launch, so AsyncTasks started while the activity is
		// created also go to TASKS.
		ShadowPausedAsyncTask.overrideExecutor(TASKS);
		app = Host.setUp();
		main = Host.launch().get();
		assertNull(JNI.createNewAccountFromSimpleXml("<account><title>Test</title><username>alice</username><host>sip.test</host></account>"));
		settle();
	}

	/** Host.idle(), with the app's background work (history loads, address book queries, filters). */
	static void settle() {
		// Work done in one place can queue more in another, for example an executor task posting
		// to the main looper, so three full rounds are run and then a last Host.idle.
		for (int i = 0; i < 3; i++) {
			Host.idle();
			TASKS.runAll();
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l != Looper.getMainLooper() && l.getThread().isAlive())
					shadowOf(l).idle();
		}
		Host.idle();
	}

	/**
	 * Switches tabs by tag and settles, so the tab's activity has resumed and loaded before it is
	 * returned from the local activity manager.
	 */
	static Activity tab(String tag) {
		main.getTabHost().setCurrentTabByTag(tag);
		settle();
		return main.getLocalActivityManager().getActivity(tag);
	}

	/**
	 * Uses performClick only, with no touch events, and maps only the digits 0 to 9: '0' has its
	 * own id and other digits are offset from dial_button_1.
	 */
	static void dial(String number) {
		Activity dialer = tab("dialerId");
		for (char c : number.toCharArray())
			dialer.findViewById(c == '0' ? R.id.dial_button_0 : R.id.dial_button_1 + c - '1').performClick();
		dialer.findViewById(R.id.dial_button_call).performClick();
		settle();
	}

	/** The rows shown: name, then count or result. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView more = v.findViewById(R.id.count).getVisibility() == View.VISIBLE ? v.findViewById(R.id.count) : v.findViewById(R.id.result);
			rows.add(((TextView) v.findViewById(R.id.name)).getText() + " " + more.getText());
		}
		return rows;
	}

	/** Long-presses row i: the context menu's title and items; picks the item named pick. */
	static List<String> contextMenu(ListView list, int i, String pick) {
		// The dialog's title goes to index 0 and the adapter items follow, so the adapter position
		// of pick is its list index minus 1; pick must be one of the items.
		list.getChildAt(i).performLongClick();
		settle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ShadowAlertDialog shadow = shadowOf(menu);
		List<String> items = new ArrayList<String>();
		items.add(String.valueOf(shadow.getTitle()));
		Adapter adapter = shadow.getAdapter();
		for (int k = 0; k < adapter.getCount(); k++)
			items.add(adapter.getItem(k).toString());
		shadow.clickOnItem(items.indexOf(pick) - 1);
		settle();
		return items;
	}

	static Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** History: grouped by number, expand and collapse, contact names, call back, context menu, new calls on return, clear all. */
	@Test
	public void j15_history() throws Exception {
		start();
		ContactsStub.addContact(app, "Bob", "456");
		// Bob owns 456, so 456 rows show his name. 123 is dialed twice (answered, then busy) and
		// 456 once without an answer, giving the rows newest first: "Bob Unanswered" and "123
		// (2)".
		dial("123");
		Engine.answer();
		Engine.hangUp();
		dial("123");
		Engine.busy();
		dial("456");
		Engine.hangUp();
		HistoryActivity history = (HistoryActivity) tab("callLogId");
		ListView list = history.getListView();
		assertEquals(Arrays.asList("Bob Unanswered", "123 (2)"), rows(list));
		// Clicking a group row expands its records below it, newest first (Busy, then Answered);
		// clicking it again collapses back to two rows.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		settle();
		assertEquals(Arrays.asList("Bob Unanswered", "123 (2)", "123 Busy", "123 Answered"), rows(list));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		settle();
		assertEquals(2, list.getChildCount());

		shadowOf(app).clearNextStartedActivities();
		// CallData is cleared first, so the number checked below can only come from the call
		// started by the row's call button.
		CallData.setCallData(null);
		list.getChildAt(0).findViewById(R.id.call).performClick();
		settle();
		assertEquals(CallActivity.class.getName(), next().getComponent().getClassName());
		assertEquals("456", CallData.getCallData().mNumber);
		Engine.hangUp();
		// Going to the dialer and back to history lets the new call to 456 join Bob's row, making
		// "Bob (2)".
		tab("dialerId");
		tab("callLogId");
		assertEquals(Arrays.asList("Bob (2)", "123 (2)"), rows(list));

		// A row with a contact offers View contact, and a bare number offers Add to contacts,
		// which starts ACTION_INSERT_OR_EDIT with a "phone" extra.
		assertEquals(Arrays.asList("Bob", "Call 456", "View contact", "Remove from history"), contextMenu(list, 0, "View contact"));
		Intent view = next();
		assertEquals(ContactActivity.class.getName(), view.getComponent().getClassName());
		assertEquals(Arrays.asList("123", "Call 123", "Add to contacts", "Remove from history"), contextMenu(list, 1, "Add to contacts"));
		Intent create = next();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, create.getAction());
		assertEquals("123", create.getStringExtra("phone"));
		// Removing Bob's group removes both of its records, so the four records drop to two and
		// only "123 (2)" is left.
		contextMenu(list, 0, "Remove from history");
		assertEquals(Arrays.asList("123 (2)"), rows(list));
		assertEquals(2, JNI.getAllHistory().length);

		shadowOf(history).clickMenuItem(R.id.menu_clear_history);
		settle();
		assertEquals(0, list.getChildCount());
		assertEquals(0, JNI.getAllHistory().length);
	}

	/** Call details: the record, its recording played and deleted, add to contacts, delete; a record gone leaves the menu its Delete. */
	@Test
	public void j16_callDetails() throws Exception {
		start();
		// recordAllCalls gives the answered call a recording, and idling 3 seconds while it is
		// answered makes the call and the recording last "0:03".
		JNI.setOptionValue("recordAllCalls", "1");
		dial("789");
		Engine.answer();
		settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Engine.hangUp();
		ListView list = ((HistoryActivity) tab("callLogId")).getListView();
		shadowOf(app).clearNextStartedActivities();
		// A row holding one record opens CallDetailsActivity, and its menu lists Delete recording
		// only while a recording exists.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		CallDetailsActivity details = Robolectric.buildActivity(CallDetailsActivity.class, next()).setup().get();
		assertEquals("789", text(details, R.id.call_detail_number));
		assertEquals("Outgoing call", text(details, R.id.call_detail_description));
		ViewGroup table = details.findViewById(R.id.call_detail_table);
		assertTrue(texts(table).containsAll(Arrays.asList("0:03", "Answered")));
		assertEquals(Arrays.asList("Add to contacts", "Delete recording", "Delete"), menu(details));

		// The recording path comes from the history record with the row's id, and the first
		// ImageButton in the detail table starts RecordingActivity with that path.
		String wav = JNI.getHistory(list.getItemIdAtPosition(0)).recording;
		findButton(table).performClick();
		Intent play = next();
		assertEquals(wav, play.getStringExtra("EXTRA_WAV_FILE"));
		RecordingActivity player = Robolectric.buildActivity(RecordingActivity.class, play).setup().get();
		assertEquals("Duration: 0:03", text(player, R.id.recording_duration));
		// Play turns into Stop. After 4 seconds, more than the 3-second recording, the label is
		// back to Play.
		player.findViewById(R.id.recording_play).performClick();
		assertEquals("Stop", text(player, R.id.recording_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Play", text(player, R.id.recording_play));

		// Deleting the recording removes the file and its menu item. Deleting the record finishes
		// the screen and empties the history, and a new screen for the same intent offers only
		// Delete.
		shadowOf(details).clickMenuItem(R.id.menu_call_detail_delete_recording);
		assertFalse(new File(wav).exists());
		assertEquals(Arrays.asList("Add to contacts", "Delete"), menu(details));
		shadowOf(details).clickMenuItem(R.id.menu_call_detail_add_to_contacts);
		Intent add = next();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("789", add.getStringExtra("phone"));
		shadowOf(details).clickMenuItem(R.id.menu_call_detail_delete);
		assertTrue(details.isFinishing());
		assertEquals(0, JNI.getAllHistory().length);
		assertEquals(Arrays.asList("Delete"), menu(Robolectric.buildActivity(CallDetailsActivity.class, details.getIntent()).setup().get()));
	}

	/** Contacts: list with sections, filter, open, context menu, picking one of several numbers with "remember", delete; the list's cursor closed with the screen. */
	@Test
	public void j17_contacts() throws Exception {
		start();
		// Carl has no number and is not listed. Sorting ignores case, so "bert" comes between Anna
		// and Bob; bert starts section B with a header, and Bob, in the same section, has none.
		ContactsStub.addContact(app, "Bob", "333", "222");
		ContactsStub.addContact(app, "Anna", "111");
		ContactsStub.addContact(app, "bert", "444");
		ContactsStub.addContact(app, "Carl");
		ContactsActivity contacts = (ContactsActivity) tab("contactId");
		ListView list = contacts.getListView();
		assertEquals(Arrays.asList("A Anna", "B bert", "Bob"), contactRows(list));
		PinnedHeaderListView.PinnedHeaderAdapter pinned = (PinnedHeaderListView.PinnedHeaderAdapter) list.getAdapter();
		// Row 0 is the last of section A, so its pinned header is pushed up; row 1 is followed by
		// Bob in the same section, so the header is fully visible.
		assertEquals(PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP, pinned.getPinnedHeaderVisibility(0));
		assertEquals(PinnedHeaderListView.PinnedHeaderAdapter.PINNED_HEADER_VISIBLE, pinned.getPinnedHeaderVisibility(1));
		// The filter "bo" leaves only Bob, who now starts section B and so shows its header.
		list.setFilterText("bo");
		settle();
		assertEquals(Arrays.asList("B Bob"), contactRows(list));
		list.clearTextFilter();
		settle();
		assertEquals(3, list.getChildCount());

		shadowOf(app).clearNextStartedActivities();
		list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
		ContactActivity bob = Robolectric.buildActivity(ContactActivity.class, next()).setup().get();
		assertEquals("Bob", text(bob, R.id.name));
		assertEquals(Arrays.asList("Bob", "View contact", "Call", "Edit contact", "Delete contact"), contextMenu(list, 2, "View contact"));
		Intent view = next();
		assertEquals(ContactActivity.class.getName(), view.getComponent().getClassName());
		contextMenu(list, 2, "Edit contact");
		Intent edit = next();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(view.getData(), edit.getData());

		// The call button on Anna's row calls her only number, 111, without asking.
		list.getChildAt(0).findViewById(R.id.call).performClick();
		settle();
		assertEquals("111", CallData.getCallData().mNumber);
		Engine.hangUp();
		settle();
		// Call on Bob, who has two numbers, opens "Call using" with 222 listed first. With the
		// remember box checked, picking item 1 calls 333, and the next click on Bob's call button
		// goes straight to 333.
		contextMenu(list, 2, "Call");
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Call using", shadowOf(choose).getTitle());
		Adapter numbers = shadowOf(choose).getAdapter();
		assertEquals("222", ((TextView) numbers.getView(0, null, choose.getListView())).getText().toString());
		((CheckBox) shadowOf(choose).getView()).setChecked(true);
		shadowOf(choose).clickOnItem(1);
		settle();
		assertEquals("333", CallData.getCallData().mNumber);
		Engine.hangUp();
		settle();
		CallData.setCallData(null);
		list.getChildAt(2).findViewById(R.id.call).performClick();
		settle();
		assertEquals("333", CallData.getCallData().mNumber);
		Engine.hangUp();
		settle();

		// Delete contact asks for confirmation. After the positive button, Bob is gone and Anna
		// and bert keep their headers.
		contextMenu(list, 2, "Delete contact");
		AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", shadowOf(delete).getTitle());
		delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(Arrays.asList("A Anna", "B bert"), contactRows(list));
		// A separate ContactsActivity is destroyed after its list has loaded, and the cursor its
		// adapter held is expected to be closed.
		ActivityController<ContactsActivity> other = Robolectric.buildActivity(ContactsActivity.class).setup();
		settle();
		Cursor shown = ((CursorAdapter) other.get().getListView().getAdapter()).getCursor();
		other.pause().stop().destroy();
		assertTrue(shown.isClosed());
	}

	/** Contact: its numbers, call one, make one the default, edit (an OK without an answer ends the screen), delete. */
	@Test
	public void j18_contact() throws Exception {
		start();
		ContactsStub.addContact(app, "Bob", "333", "222");
		ListView contacts = ((ContactsActivity) tab("contactId")).getListView();
		shadowOf(app).clearNextStartedActivities();
		contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getItemIdAtPosition(0));
		ContactActivity bob = Robolectric.buildActivity(ContactActivity.class, next()).setup().get();
		settle();
		ListView list = bob.getListView();
		// Each number gives two texts, the call label and the number, with 222 before 333.
		// Clicking row 1 calls 333.
		assertEquals(Arrays.asList("Call Mobile", "222", "Call Mobile", "333"), texts(list));
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		settle();
		assertEquals("333", CallData.getCallData().mNumber);
		Engine.hangUp();
		settle();

		// Make default number marks 222 as primary. Its context menu then drops that item, and
		// Call from it uses 222.
		assertEquals(Arrays.asList("222", "Call", "Make default number"), contextMenu(list, 0, "Make default number"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.primary).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.primary).getVisibility());
		assertEquals(Arrays.asList("222", "Call"), contextMenu(list, 0, "Call"));
		assertEquals("222", CallData.getCallData().mNumber);

		// An edit that returns OK with data keeps the screen open, while OK with no data finishes
		// a fresh ContactActivity for the same contact.
		shadowOf(bob).clickMenuItem(R.id.menu_edit_contact);
		ShadowActivity.IntentForResult edit = shadowOf(bob).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_EDIT, edit.intent.getAction());
		shadowOf(bob).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().setData(edit.intent.getData()));
		assertFalse(bob.isFinishing());
		ContactActivity again = Robolectric.buildActivity(ContactActivity.class, bob.getIntent()).setup().get();
		shadowOf(again).clickMenuItem(R.id.menu_edit_contact);
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(again.isFinishing());

		// Deleting from the contact screen finishes it, and the contacts tab, settled afterwards,
		// shows no rows.
		shadowOf(bob).clickMenuItem(R.id.menu_delete_contact);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(bob.isFinishing());
		assertEquals(0, contacts.getChildCount());
	}

	/** The contact rows shown, each with its section header when it shows one. */
	private static List<String> contactRows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			String name = ((TextView) v.findViewById(R.id.name)).getText().toString();
			rows.add(v.findViewById(R.id.section).getVisibility() == View.VISIBLE ? ((TextView) v.findViewById(R.id.header)).getText() + " " + name : name);
		}
		return rows;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first over the view tree; each TextView, including subclasses such as Button, adds its
	 * text, and other leaf views add nothing.
	 */
	static List<String> texts(View v) {
		List<String> texts = new ArrayList<String>();
		if (v instanceof TextView)
			texts.add(((TextView) v).getText().toString());
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return texts;
	}

	/**
	 * Returns the first ImageButton found depth-first, or null when the tree has none.
	 */
	private static View findButton(View v) {
		if (v instanceof ImageButton)
			return v;
		View found = null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = findButton(((ViewGroup) v).getChildAt(i));
		return found;
	}

	/**
	 * Builds a fresh RoboMenu and runs create and then prepare, so items hidden in
	 * onPrepareOptionsMenu are left out; the order is the order in the menu.
	 */
	static List<String> menu(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				titles.add(menu.getItem(i).getTitle().toString());
		return titles;
	}
}
