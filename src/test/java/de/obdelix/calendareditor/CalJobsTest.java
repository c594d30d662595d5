/*
 * Drives the calendar screen CalendarMaintain and its editor StartLayoutActivity under Robolectric
 * by clicking their views and menu items, then checks the shared app.calendarList, local files,
 * preferences and the calendar a club server holds. ClubServerRule provides that server. seedClub
 * registers an account there through a second session kept in clubSession, and storeOnClub, which
 * needs that session, replaces the stored calendar. Helpers that trigger UI work call idle so
 * posted main-looper tasks run before assertions, while waitFor polls for the results of
 * background requests. CalRulesTest reuses the static helpers.
 */
package de.obdelix.calendareditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.server.api.HttpConnector;
import de.obdelix.server.api.Session;
import de.obdelix.sportii.SportyActivity;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import de.obdelix.sportii.RecordingPrintManager;
import stubserver.ClubServer;

/** The calendar jobs, with CalendarMaintain started as the main screen starts it (TOPIC/ROLE/PATH/REF extras). */
@RunWith(RobolectricTestRunner.class)
public class CalJobsTest {
	/**
	 * Account registered on the club server by seedClub; CalRulesTest also creates sessions with
	 * it.
	 */
	static final String ACCOUNT = "9999999_99999";
	/**
	 * Server path that storeOnClub writes to and the upload test reads back.
	 */
	static final String PATH = "club/calendar/club";

	SportyApplication app;
	@Rule
	public ClubServerRule club = new ClubServerRule();

	@Before
	public void setUp() throws Exception {
		app = (SportyApplication) RuntimeEnvironment.getApplication();
		// Each test starts from an empty application-wide list so the sizes and indexes asserted
		// below are exact.
		app.calendarList = new ArrayList<Entry>();
	}

	static CalendarMaintain start(String role) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalendarMaintain.class)
				.putExtra("de.obdelix.sportii.TOPIC", "club").putExtra("de.obdelix.sportii.ROLE", role)
				.putExtra("de.obdelix.sportii.PATH", "club").putExtra("de.obdelix.sportii.REF", "9999999-99999");
		// setup() runs the activity through create, start and resume; idle then runs the work
		// those steps posted.
		CalendarMaintain cm = Robolectric.buildActivity(CalendarMaintain.class, intent).setup().get();
		idle();
		return cm;
	}

	/** Opens the calendar from the main screen's menu item, with the role the club granted (none yet: guest). */
	CalendarMaintain fromMainMenu() {
		// The server address goes into the "url" preference before the main activity is built, so
		// requests started from it reach the rule's server.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", ClubServer.baseUrl(club.server)).commit();
		SportyActivity main = Robolectric.buildActivity(SportyActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.club_calendar);
		// The calendar screen is built from the intent the main screen started, so it gets exactly
		// the extras that menu item puts.
		CalendarMaintain cm = Robolectric.buildActivity(CalendarMaintain.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return cm;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the Session's background requests finish and their callbacks run. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 400 times with 20 ms sleeps, about 8 seconds, idling the main looper each
		// round so callbacks posted by background requests can run; the final assert fails the
		// test if the condition never held.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns an empty string when no dialog was shown, so callers can assert on "" to mean
		// none.
		return d == null ? "" : shadowOf(d).getMessage().toString();
	}

	/** Another club device (Pro, as owner) that the test uses to register the account and store calendars. */
	static HttpConnector clubSession;

	static void seedClub(String... whats) throws Exception {
		Session s = Session.createSession(RuntimeEnvironment.getApplication(), "sport-ii", ACCOUNT);
		clubSession = new HttpConnector(s);
		// The first reply becomes the session id, set before the register and login requests go
		// out; the account gets an owner and a guest role, and the login reply must be "owner".
		s.sessionId = clubSession.getString("createsessioncooky.php?secret=YOUR_SECRET");
		clubSession.getString("register.php?xxx=xxx&role0=owner&password0=vorstand&role1=guest&password1=XXXXXX&context=sport-ii&account=" + ACCOUNT);
		assertEquals("owner", clubSession.getString("login.php?xxx=xxx&role0=owner&password=vorstand&context=sport-ii&account=" + ACCOUNT));
		storeOnClub(whats);
	}

	static void storeOnClub(String... whats) throws Exception {
		// Each entry gets its text under key 100 and a date under key 7; dates are year*10000 +
		// month*100 + day with months counted from zero, so 20300510 is 10 June 2030.
		ArrayList<Entry> list = new ArrayList<Entry>();
		for (String what : whats) {
			Entry e = new Entry();
			e.set(100, what);
			e.set(7, 20300510); // once, on 10.06.2030
			list.add(e);
		}
		// The list is serialized with Session.writeByteObject as the request body; setdata must
		// answer "0" for the test to go on.
		clubSession.setBody(Session.writeByteObject(list));
		assertEquals("0", clubSession.getString("setdata.php?path=" + PATH));
	}

	/**
	 * Joins the text of every row in background11 with '|', so tests can check which entries are
	 * shown with contains.
	 */
	static String rowTexts(CalendarMaintain cm) {
		LinearLayout rows = (LinearLayout) cm.findViewById(R.id.background11);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			sb.append(((TextView) rows.getChildAt(i).findViewById(R.id.textView)).getText()).append('|');
		}
		return sb.toString();
	}

	/** Opens the row menu (its button) and picks an item, as the user does. */
	static void rowMenu(CalendarMaintain cm, int row, int item) {
		LinearLayout rows = (LinearLayout) cm.findViewById(R.id.background11);
		// The row's menu button is clicked first so the screen knows which row the item acts on;
		// the item is then passed to onContextItemSelected directly.
		rows.getChildAt(row).findViewById(R.id.menu).performClick();
		cm.onContextItemSelected(new RoboMenuItem(item));
		idle();
	}

	/**
	 * Keeps the intent that started the editor so a test can later hand a result back for it with
	 * receiveResult.
	 */
	static Intent editorIntent;

	static ActivityController<StartLayoutActivity> editor(CalendarMaintain cm) {
		Intent next = editorIntent = shadowOf(cm).getNextStartedActivity();
		// Fails unless the screen's last started activity is the editor; building from that intent
		// passes its extras on.
		assertEquals(StartLayoutActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<StartLayoutActivity> c = Robolectric.buildActivity(StartLayoutActivity.class, next).setup();
		idle();
		return c;
	}

	static void select(Activity a, int spinner, int pos) {
		((Spinner) a.findViewById(spinner)).setSelection(pos);
		// Spinner selection callbacks run from the main looper, hence the idle; type needs none
		// because setText takes effect at once.
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void ownerAddsEntryInEditorWithValidityTimeAndDateForms() throws Exception {
		CalendarMaintain cm = start("owner");
		cm.findViewById(R.id.textViewMenu3).performClick(); // add_entry
		StartLayoutActivity ed = editor(cm).get();

		type(ed, R.id.date_what_et, "Training");
		type(ed, R.id.date_where_et, "Halle");
		// validity: ends after a number of dates
		select(ed, R.id.sp1, 1);
		// Position 1 of sp1 must show the count field before it is filled.
		assertEquals(View.VISIBLE, ed.findViewById(R.id.gueL_et1).getVisibility());
		type(ed, R.id.gueL_et1, "4");
		// time: from .. to, the start set in the time dialog
		select(ed, R.id.sp2, 1);
		ed.findViewById(R.id.zeit_lltp1_button).performClick();
		AlertDialog timeDialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker tp = (TimePicker) timeDialog.findViewById(R.id.timePicker1);
		tp.setHour(18);
		tp.setMinute(30);
		timeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The deprecated Date constructor only supplies 18:30 for dTimeOnly, so the expected text
		// matches whatever format the button uses.
		assertEquals(SportyApplication.dTimeOnly.format(new Date(0, 0, 0, 18, 30, 0)),
				((Button) ed.findViewById(R.id.zeit_lltp1_button)).getText().toString());
		// date: on chosen weekdays, Tuesday and Thursday
		select(ed, R.id.sp3, 5);
		// Position 5 of sp3 shows the weekday boxes; date_cb2 is checked to carry the Tuesday
		// label before it is ticked, and date_cb4 is ticked as the second day.
		assertEquals(ed.getString(R.string.dientag), ((CheckBox) ed.findViewById(R.id.date_cb2)).getText().toString());
		((CheckBox) ed.findViewById(R.id.date_cb2)).setChecked(true);
		((CheckBox) ed.findViewById(R.id.date_cb4)).setChecked(true);

		ed.onOptionsItemSelected(new RoboMenuItem(R.id.show_dates));
		// The show_dates dialog lists one date per line with dd.MM.yyyy as the last ten
		// characters; a count of 4 gives four lines, each on a Tuesday or Thursday.
		String[] dates = dialogText().trim().split("\n");
		assertEquals(4, dates.length);
		for (String line : dates) {
			Calendar c = Calendar.getInstance();
			c.setTime(new SimpleDateFormat("dd.MM.yyyy").parse(line.substring(line.length() - 10)));
			int day = c.get(Calendar.DAY_OF_WEEK);
			assertTrue(line, day == Calendar.TUESDAY || day == Calendar.THURSDAY);
		}

		ed.findViewById(R.id.textViewMenu1).performClick(); // save_entry
		// save_entry adds the entry to app.calendarList; the location typed above comes back under
		// key 102 and the start time under key 4 as minutes since midnight, 18*60+30 = 1110.
		assertEquals(1, app.calendarList.size());
		Entry saved = app.calendarList.get(0);
		assertEquals("Halle", saved.getString(102));
		assertEquals(18 * 60 + 30, saved.getInt(4));
		assertEquals(4, saved.getEntryInstances().size());

		// Even a cancelled editor result must refresh the rows, so the new entry appears in the
		// list.
		shadowOf(cm).receiveResult(editorIntent, Activity.RESULT_CANCELED, null);
		idle();
		assertTrue(rowTexts(cm).contains("Training"));
	}

	@Test
	public void ownerEditsReordersDeletesSwitchesRoleAndSavesLocally() throws Exception {
		CalendarMaintain cm = start("owner");
		for (String what : new String[] { "Training", "Spiel", "Fest" }) {
			Entry e = new Entry();
			e.set(100, what);
			app.calendarList.add(e);
		}
		// Entries added to the list directly only show after updateView rebuilds the rows.
		cm.updateView("owner");

		rowMenu(cm, 1, R.id.edit_entry);
		ActivityController<StartLayoutActivity> ec = editor(cm);
		assertEquals("Spiel", ((EditText) ec.get().findViewById(R.id.date_what_et)).getText().toString());
		type(ec.get(), R.id.date_what_et, "Heimspiel");
		ec.get().onOptionsItemSelected(new RoboMenuItem(R.id.save_entry));
		assertEquals("Heimspiel", app.calendarList.get(1).getString(100));
		assertEquals(3, app.calendarList.size());

		// Trace from [Training, Heimspiel, Fest]: top on row 2 gives [Fest, Training, Heimspiel],
		// up on row 2 gives [Fest, Heimspiel, Training], down on row 0 gives [Heimspiel, Fest,
		// Training], bottom on row 0 gives [Fest, Training, Heimspiel].
		rowMenu(cm, 2, R.id.order_top);
		rowMenu(cm, 2, R.id.order_up);
		rowMenu(cm, 0, R.id.order_down);
		rowMenu(cm, 0, R.id.order_bottom);
		assertEquals("Fest", app.calendarList.get(0).getString(100));
		assertEquals("Training", app.calendarList.get(1).getString(100));
		assertEquals("Heimspiel", app.calendarList.get(2).getString(100));

		rowMenu(cm, 0, R.id.delete_entry);
		// Deleting asks for confirmation; its neutral button confirms here.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(2, app.calendarList.size());
		assertFalse(rowTexts(cm).contains("Fest"));

		// the displayed role: as guest the rows have no entry menu
		select(cm, R.id.role, 0);
		LinearLayout rows = (LinearLayout) cm.findViewById(R.id.background11);
		assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.menu).getVisibility());
		select(cm, R.id.role, 3);

		cm.findViewById(R.id.textViewMenu4).performClick(); // save locally
		// Saving locally must write a .cal file under this name in the app's files directory.
		assertTrue(new File(app.getFilesDir(), "clubclub-9999999-99999.cal").isFile());
		// The list is cleared first, so only a load from the file can restore both entries.
		app.calendarList = new ArrayList<Entry>();
		cm.findViewById(R.id.textViewMenu5).performClick(); // load locally
		assertEquals(2, app.calendarList.size());
		assertEquals("Heimspiel", app.calendarList.get(1).getString(100));
	}

	@Test
	public void orderFromTheOptionsMenuWithNoRowChosenKeepsTheList() throws Exception {
		CalendarMaintain cm = start("owner");
		for (String what : new String[] { "Training", "Spiel" }) {
			Entry e = new Entry();
			e.set(100, what);
			app.calendarList.add(e);
		}
		cm.updateView("owner");
		// No row menu was opened, so each order item has no chosen row and must leave the list as
		// it was.
		for (int id : new int[] { R.id.order_top, R.id.order_up, R.id.order_down, R.id.order_bottom }) {
			cm.onOptionsItemSelected(new RoboMenuItem(id));
		}
		assertEquals("Training", app.calendarList.get(0).getString(100));
		assertEquals("Spiel", app.calendarList.get(1).getString(100));
	}

	@Test
	public void savingAfterSaveAsNewKeepsTheEditedEntry() throws Exception {
		CalendarMaintain cm = start("owner");
		Entry e = new Entry();
		e.set(100, "Training");
		app.calendarList.add(e);
		cm.updateView("owner");

		rowMenu(cm, 0, R.id.edit_entry);
		StartLayoutActivity ed = editor(cm).get();
		type(ed, R.id.date_what_et, "Spiel");
		// save_as_new_entry appends "Spiel" and keeps "Training" at index 0; the following
		// save_entry appends "Fest" instead of overwriting either, giving three entries.
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save_as_new_entry));
		type(ed, R.id.date_what_et, "Fest");
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save_entry));
		assertEquals(3, app.calendarList.size());
		assertEquals("Training", app.calendarList.get(0).getString(100));
		assertEquals("Spiel", app.calendarList.get(1).getString(100));
		assertEquals("Fest", app.calendarList.get(2).getString(100));
	}

	@Test
	public void uploadEndsInTheLiteNoticeAndStoresNothing() throws Exception {
		seedClub("Training");
		CalendarMaintain cm = start("owner");
		Entry e = new Entry();
		e.set(100, "Neu");
		app.calendarList.add(e);
		// In this build the calendar feature is missing, so the upload ends in the notice dialog
		// instead of a request.
		cm.onOptionsItemSelected(new RoboMenuItem(R.id.save_entry_to_internet));
		idle();
		assertFalse(app.hasFeature("calendar"));
		assertTrue(dialogText().contains("Sport-ii Pro"));
		// The short sleep and idle let any request that was started finish before the server's
		// data is read.
		Thread.sleep(300);
		idle();
		// the club still holds only what the other device stored
		String stored = clubSession.getString("getdata.php?path=" + PATH);
		// readByteObject decodes the stored reply; only the one seeded entry may be there.
		ArrayList<?> list = (ArrayList<?>) Session.readByteObject(stored, new String[1]);
		assertEquals(1, list.size());
		assertEquals("Training", ((Entry) list.get(0)).getString(100));
	}

	@Test
	public void guestDownloadsFromClubAndSwitchesViews() throws Exception {
		seedClub("Training");
		CalendarMaintain cm = fromMainMenu();
		// No role was granted from the main screen, so the screen opens as a non-admin and starts
		// a download by itself.
		assertFalse(cm.isAdmin());
		waitFor(() -> app.calendarList.size() == 1);
		idle();
		// After the download the role is stored in globalProperty "club8.v", the
		// lastCalendarUpdateclub stamp is set and a local .cal copy is written.
		assertEquals("guest", SportyApplication.globalProperty.getStringProperty("club8.v", null));
		assertEquals("Training", app.calendarList.get(0).getString(100));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("lastCalendarUpdateclub", 0) > 0);
		assertTrue(new File(app.getFilesDir(), "clubclub-9999999-99999.cal").isFile());
		assertTrue(rowTexts(cm).contains("Training"));

		// on demand from the menu, after the club changed its calendar
		storeOnClub("Training", "Spiel");
		// load_entry_from_interent fetches on demand; waitFor sees the second entry once the
		// server's new copy is in.
		cm.onOptionsItemSelected(new RoboMenuItem(R.id.load_entry_from_interent));
		waitFor(() -> app.calendarList.size() == 2);

		// daily view: one text instead of rows
		cm.findViewById(R.id.textViewMenu1).performClick();
		// textViewMenu1 switches to the daily view, which shows one text view and hides the row
		// container.
		assertEquals(View.VISIBLE, cm.findViewById(R.id.text).getVisibility());
		assertEquals(View.GONE, cm.findViewById(R.id.background11).getVisibility());
		assertTrue(((TextView) cm.findViewById(R.id.text)).getText().toString().contains("Spiel"));
		// display style: text+dates -> dates -> text
		cm.findViewById(R.id.textViewMenu2).performClick();
		// Each click on textViewMenu2 moves the style stored in "caldisplaystyle" on: the first
		// gives "0" with the date_d label, the next "1".
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("caldisplaystyle", ""));
		assertEquals(cm.getString(R.string.date_d), ((TextView) cm.findViewById(R.id.textViewMenu2)).getText().toString());
		cm.findViewById(R.id.textViewMenu2).performClick();
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("caldisplaystyle", ""));
	}

	@Test
	@Config(shadows = RecordingPrintManager.class)
	public void printHandsTheCalendarTextToThePrintManager() throws Exception {
		CalendarMaintain cm = start("owner");
		Entry e = new Entry();
		e.set(100, "Training");
		app.calendarList.add(e);
		cm.onOptionsItemSelected(new RoboMenuItem(R.id.print));
		// mWebView is private, so reflection reads it; the print item has loaded the calendar HTML
		// into it with loadDataWithBaseURL.
		Field f = CalendarMaintain.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		WebView web = (WebView) f.get(cm);
		assertNotNull(web);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Training"));
		// no page load runs here: finish it as the WebView would
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		// The job name recorded by RecordingPrintManager is the app name followed by " Document".
		assertEquals(cm.getString(R.string.app_name) + " Document", RecordingPrintManager.jobName);
	}
}
