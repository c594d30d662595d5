/*
 * Drives the app's preference screen under Robolectric as a user would, by tapping list rows and
 * dialog entries, and checks that the shared SportyApplication follows each change. setUp fills
 * the database with one program and one person and starts a local HTTP server over a fresh temp
 * folder. It writes the server's base URL into the default shared preferences under "url" and only
 * then builds the activity, so the screen sees that URL. The static helpers tap, choose and widget
 * take the activity as a parameter, so the back-navigation test can use them on a second instance.
 * The main looper is idled after each tap so that posted listener work has run before any
 * assertion.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdelix.sportii.lite.R;

import com.sun.net.httpserver.HttpServer;

import stubserver.ProgramFileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** The preference screen as the main screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PrefsPreferenceActivityTest {

	/**
	 * Application object whose settings the tests read back; it is the Robolectric application,
	 * cast by PrefsTestData.
	 */
	private SportyApplication app;
	private SportyPreferenceActivity activity;
	/**
	 * Created fresh for each test, so a file written by one test is never served in another.
	 */
	private File folder;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Inserts and selects the program and person before the activity is built.
		app = PrefsTestData.programAndPerson("Max");
		// the program-file stand-in answers all downloads (404 unless the test puts a file in its folder)
		folder = Files.createTempDirectory("programfiles").toFile();
		// The URL written next is read from the started server, so the port passed here need not
		// be known.
		server = ProgramFileServer.start(0, folder);
		// commit writes synchronously, so the value is stored before the activity below reads its
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", ProgramFileServer.baseUrl(server)).commit();
		// setup() runs create, start and resume, so the preference list exists when a test taps.
		activity = Robolectric.buildActivity(SportyPreferenceActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// A zero delay stops the server at once, before the next test starts its own.
		server.stop(0);
	}

	/** Taps the preference's row in the screen's list, as a user would. */
	static void tap(SportyPreferenceActivity activity, String key) {
		// Pending main-looper work runs first, so the adapter reflects any earlier change.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		// Rows are matched by identity with the preference object, not by key text.
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		Preference pref = activity.findPreference(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				// The list position adds the header rows, which the adapter index leaves out; with
				// one header, adapter index 3 is clicked at position 4.
				list.performItemClick(null, i + list.getHeaderViewsCount(), i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached when no adapter row holds that preference.
		throw new AssertionError("no row for " + key);
	}

	/** The value the preference's widget shows. */
	static String widget(SportyPreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		// Builds a fresh row view for the preference, so the text is the value as currently bound.
		return ((TextView) pref.getView(null, activity.getListView()).findViewById(R.id.mypreference_widget)).getText().toString();
	}

	/** Taps a list preference and picks the entry at index. */
	static void choose(SportyPreferenceActivity activity, String key, int index) {
		tap(activity, key);
		// The list preference opens an alert dialog, and the item is picked by its position among
		// the entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void changedPreferencesAreFollowedByTheApp() {
		// Read first so that the later choice only has to be smaller, whatever the exact sizes
		// are.
		int textSize = app.getTextSize();
		choose(activity, "displayMode", 1);
		assertEquals("UGL", app.getDisplayMode());

		// Toggling input off shows a toast, and the screen title gains a trailing X.
		tap(activity, "inputEnabled");
		assertFalse(app.isInputEnabled());
		assertEquals("Eingabe gesperrt", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.getTitle().toString().endsWith(" X"));

		// Index 0 has to give a size below the one read at the start.
		choose(activity, "textsize", 0);
		assertTrue(app.getTextSize() < textSize);
	}

	@Test
	public void languageSwitchChangesTextsAndDateFormats() {
		// Index 2 switches the app setting, the shown label, the static date format and the string
		// lookup together.
		choose(activity, "language", 2);
		assertEquals("en", app.languageSetting);
		assertEquals("English", widget(activity, "language"));
		assertEquals("MM/dd/yy", SportyApplication.dDateOnly.toPattern());
		assertEquals("current date", SportyApplication.nlsSupport.getString(R.string.timestamp_current));

		// Index 1 switches back to German, checked through the same static format and string.
		choose(activity, "language", 1);
		assertEquals("dd.MM.yy", SportyApplication.dDateOnly.toPattern());
		assertEquals("aktuelles Datum", SportyApplication.nlsSupport.getString(R.string.timestamp_current));
	}

	@Test
	public void timestampPreferenceSetsToday() {
		// Only the hour is set, so the minutes stay at the picker's start value, which is why the
		// widget check formats them from getToday.
		tap(activity, "timestamp");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(2024, Calendar.MAY, 17);
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setCurrentHour(9);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("17.05.2024", SportyApplication.dDateOnly4.format(app.getToday()));
		assertTrue(activity.getTitle().toString().contains("17.05.24"));
		// The stored timestamp equals the real time minus the app's today correction, with one
		// second of slack for the test's own run time.
		assertEquals(PreferenceManager.getDefaultSharedPreferences(app).getLong("timestamp", 0), System.currentTimeMillis() - app.todayCorrector, 1000);
		assertEquals("17.05.24;09:" + new java.text.SimpleDateFormat("mm").format(app.getToday()), widget(activity, "timestamp"));

		// reset: back to the real today
		tap(activity, "timestamp");
		// The neutral button returns to the real time: the correction goes to zero and the widget
		// shows the current-date text.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0L, app.todayCorrector);
		assertFalse(activity.getTitle().toString().contains("17.05.24"));
		assertEquals("aktuelles Datum", widget(activity, "timestamp"));
	}

	@Test
	public void usingIntervalsLoadsTheVersionMapFromTheServer() throws Exception {
		Files.write(new File(folder, "sport-ii.txt").toPath(), ("Sportabzeichen Test=Testprogramm;key=" + PrefsTestData.KEY
				+ ";vtype=DSA;vfrom=2024.01.01-2024.12.31;siimin=10;siimax=99\n").getBytes("UTF-8"));
		// Must start empty, so the lookup below proves that the load filled it.
		assertTrue(app.vfromMap.isEmpty());

		// Tapping the interval preference first asks whether to load, and the positive button
		// carries the load label.
		tap(activity, "useinterval");
		AlertDialog load = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dia_load), load.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		load.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// A lookup by a day inside the file's range and type DSA returns the program's name and
		// key.
		assertEquals("name=Sportabzeichen Test;key=" + PrefsTestData.KEY, app.getInfoFromVFromMap("2024.05.17", "DSA"));
		assertEquals("DSA", app.selectedProgram().getProperty().getStringProperty("vtype", null));
		// The loaded map is also kept as a private app file.
		assertTrue(Arrays.asList(app.fileList()).contains("vfrom.map"));
	}

	@Test
	public void backReturnsToARefreshedMainScreen() {
		// The main screen is built first, so its title view exists and can be watched after coming
		// back.
		SportyActivity main = Robolectric.buildActivity(SportyActivity.class).setup().get();
		TextView title = (TextView) main.findViewById(R.id.textViewTitle);
		assertFalse(title.getText().toString().endsWith(" X"));
		// The menu action starts the preferences by an intent, and that intent builds the screen
		// as the system would.
		main.onOptionsItemIdSelected(R.id.program_settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SportyPreferenceActivity prefs = Robolectric.buildActivity(SportyPreferenceActivity.class, intent).setup().get();
		tap(prefs, "inputEnabled");

		// Going back finishes the preference screen, and the main title already shows the X after
		// the looper runs, although the main screen was never rebuilt.
		prefs.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.isFinishing());
		assertTrue(title.getText().toString().endsWith(" X"));
	}
}
