/*
 * Exercises the launcher screen against a local HTTP server that serves program files. The tests
 * cover downloading a sample program, adding and choosing persons, program updates, menu-started
 * screens, autostart, news and help, result export and import, and the return from the
 * preferences. Each test gets a fresh server, a preference pointing the app at it, and a new
 * SportyActivity. Most tests start with loadSampleProgram and addPerson, because later steps need
 * a program and a chosen person. Background jobs report back through the main looper, so checks
 * that wait on them use waitFor, which keeps idling the looper until the condition holds.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.ProgramFileServer;

/** The main screen's jobs, run from the launcher against the program-file stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

	/**
	 * Started on a free port for each test and stopped in tearDown, so tests never share a server.
	 */
	HttpServer server;
	SportyApplication app;
	SportyActivity main;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; the actual address is only known from the
		// server, hence baseUrl(server).
		server = ProgramFileServer.start(0);
		app = (SportyApplication) RuntimeEnvironment.getApplication();
		// The url preference is committed before the activity is built, so the main screen starts
		// with this server's address already stored.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url", ProgramFileServer.baseUrl(server)).commit();
		main = Robolectric.buildActivity(SportyActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static void idle() {
		// Runs everything queued on the main looper, such as dialog callbacks and posted screen
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls at most 400 times with 25 ms sleeps, about 10 seconds in all. Each round idles the
		// looper so that results posted by background threads are delivered. The final assert
		// fails the test on timeout.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String shown(int id) {
		return shown(main, id);
	}

	static String shown(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	int count(String sql, String... args) {
		// Reads the first column of the first row, so the query must return at least one row, as
		// count(*) always does.
		Cursor c = app.getDB().rawQuery(sql, args);
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Menu "load program from the internet", first entry of the list, OK; waits for the download. */
	void loadSampleProgram() throws InterruptedException {
		shadowOf(main).clickMenuItem(R.id.internet);
		AlertDialog dialog = latestDialog();
		((Spinner) dialog.findViewById(R.id.spinner1)).setSelection(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The download runs in the background. It counts as done once the program line shows the
		// program's name.
		waitFor(() -> shown(R.id.program).contains("Fitnesstest"));
	}

	/** Menu "add person", fills the dialog and confirms it. */
	void addPerson(String name, String birthday, boolean male) {
		shadowOf(main).clickMenuItem(R.id.item1);
		AlertDialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(name);
		((EditText) dialog.findViewById(R.id.editText2)).setText(birthday);
		((RadioButton) dialog.findViewById(male ? R.id.radio0 : R.id.radio1)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void programIsDownloadedFromTheStandIn() throws Exception {
		loadSampleProgram();

		Program program = app.selectedProgram();
		assertEquals("fitnesstest", program.getProperty().getStringProperty("key", null));
		// All five lessons of the sample program are stored under its id.
		assertEquals(5, count("SELECT count(*) FROM LESSONS WHERE program_id=?", "" + program.getId()));
		// info text, program infos (.prop), translations and report template were stored with it
		assertTrue(app.loadLocalFile("fitnesstest.info").contains("Beispielprogramm"));
		assertTrue(program.getInfo("lauf").contains("800-m-Lauf"));
		assertTrue(app.loadLocalFile("fitnesstest.language").contains("Endurance"));
		assertEquals("[Laufzettel]", program.getReports(".LZ.").toString());

		// a program already loaded is not stored twice
		shadowOf(main).clickMenuItem(R.id.internet);
		AlertDialog dialog = latestDialog();
		// Confirming a download again must not add a second PROGRAMS row.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, count("SELECT count(*) FROM PROGRAMS"));
	}

	@Test
	public void personIsAddedAndChosen() throws Exception {
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		addPerson("Muster, Mia", "03.09.2014", false);
		// The person added last becomes the chosen one.
		assertEquals("Muster, Mia", app.selectedPerson().getName());
		assertTrue(shown(R.id.person).contains("Muster, Mia (w"));

		// tap on the person line and choose the other one
		main.findViewById(R.id.person).performClick();
		// Item 0 of the person list is Max here.
		shadowOf(latestDialog()).clickOnItem(0);
		idle();
		assertEquals("Muster, Max", app.selectedPerson().getName());
		assertTrue(app.selectedPerson().isMale());
		assertTrue(shown(R.id.person).contains("Muster, Max (m"));

		// without a valid birthday nobody is stored
		addPerson("Ohne, Datum", "irgendwann", true);
		// The invalid birthday leaves the count at the two persons added before.
		assertEquals(2, count("SELECT count(*) FROM ATHLETICS"));
	}

	@Test
	public void trainingScreenOpensOnTheProgram() throws Exception {
		loadSampleProgram();
		// nobody chosen yet: the user is told instead
		main.findViewById(R.id.startbutton).performClick();
		// Without a chosen person no screen starts, and a dialog mentioning the person appears
		// instead.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Person"));
		addPerson("Muster, Max", "15.05.2012", true);

		main.findViewById(R.id.startbutton).performClick();

		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(DoLessonsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Fitnesstest", app.selectedProgram().getName());
		assertEquals("Muster, Max", app.selectedPerson().getName());
		// the person's lessons are loaded for the training screen (boys' ball throw, not the girls')
		assertNotNull(app.getSelectedLesson());
		// Four of the sample program's five lessons apply to the boy.
		assertEquals(4, app.loadLessonsForSelectedPerson().size());
	}

	/** The training screen from the launcher: the 800 m targets with their medal images, then another group's lesson. */
	@Test
	public void trainingScreenFollowsTheChosenLesson() throws Exception {
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		main.findViewById(R.id.startbutton).performClick();
		DoLessonsActivity a = TrainingEntryTest.start(shadowOf(main).getNextStartedActivity());
		// The target text lists the 800 m targets with medal images attached as ImageSpans. Their
		// sources are collected to check that all three medals appear.
		Spanned target = (Spanned) ((TextView) a.findViewById(R.id.ownvalue)).getText();
		assertTrue(target.toString(), target.toString().contains("4:30") && target.toString().contains("3:30"));
		ArrayList<String> images = new ArrayList<String>();
		for (ImageSpan image : target.getSpans(0, target.length(), ImageSpan.class))
			images.add(image.getSource());
		assertTrue(images.toString(), images.containsAll(Arrays.asList("bronze.png", "silver.png", "gold.png")));

		((Spinner) a.findViewById(R.id.group)).setSelection(1);
		idle();
		assertEquals("Weitsprung [m]", ((Spinner) a.findViewById(R.id.lesson)).getSelectedItem());
		assertTrue(shown(a, R.id.ownvalue).contains("3.20"));
		a.findViewById(R.id.ownvalue).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.findViewById(R.id.iv_chg).performClick(); // 3.20 -> 4.20
		// Confirming stores the raised value, which then shows in the history.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shown(a, R.id.history).contains("4.20"));
	}

	@Test
	public void programUpdateIsAppliedOnce() throws Exception {
		loadSampleProgram();
		String id = "" + app.selectedProgram().getId();
		shadowOf(main).clickMenuItem(R.id.update_program);
		// The update is confirmed in a dialog. It adds one lesson, taking the count from 5 to 6,
		// and the report names the new lesson.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(6, count("SELECT count(*) FROM LESSONS WHERE program_id=?", id));
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Neue Übung: Seilspringen"));

		// the programs are reloaded from the database: the same update is not offered again
		shadowOf(main).clickMenuItem(R.id.update_program);
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("kein neues Update"));
		assertEquals(6, count("SELECT count(*) FROM LESSONS WHERE program_id=?", id));
	}

	@Test
	public void screensAreStartedFromTheMenu() throws Exception {
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		// the stop watch opens once the examiner has put an entry on it
		shadowOf(main).clickMenuItem(R.id.stopwatch);
		// With the stopwatch empty, nothing starts and the empty message is shown.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(main.getString(R.string.stopwatch_empty), shadowOf(latestDialog()).getMessage().toString());
		// One entry is enough for the stopwatch menu item to open its screen in the loop below.
		app.addToStopWatch(app.selectedPerson(), app.getSelectedLesson(), app.selectedProgram(), "800 m", "R", "800", "", "", "", "");

		// items and screens are parallel arrays: menu item i must start screens[i].
		int[] items = { R.id.examinerbutton, R.id.maintain, R.id.stopwatch, R.id.lessons_hideshow, R.id.synchonize,
				R.id.program_settings, R.id.item2, R.id.item3, R.id.club_calendar };
		Class<?>[] screens = { ExaminerLessonsActivity.class, MaintainLessonListActivity.class, StopWatchActivity.class,
				LessonSelectActivity.class, de.obdelix.sportii.sync.BluetoothSynchActivity.class, SportyPreferenceActivity.class,
				AboutSportyActivity.class, AboutProgramActivity.class, de.obdelix.calendareditor.CalendarMaintain.class };
		// the calendar opens with the role that the club granted at the last login
		SportyApplication.globalProperty.setStringProperty("club8.v", "admin");
		Intent started = null;
		for (int i = 0; i < items.length; i++) {
			// Reset before every click, so the HIDDEN check sees the value set by the hide/show
			// item itself and not one left from an earlier item.
			app.setItemSelector("DIA");
			shadowOf(main).clickMenuItem(items[i]);
			started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			if (items[i] == R.id.lessons_hideshow)
				assertEquals("HIDDEN", app.getItemSelector());
		}
		// club_calendar is the last item in the loop, so started holds the calendar's intent here.
		assertEquals("club", started.getStringExtra("de.obdelix.sportii.TOPIC"));
		assertEquals("admin", started.getStringExtra("de.obdelix.sportii.ROLE"));
		assertEquals("club", started.getStringExtra("de.obdelix.sportii.PATH"));
		assertEquals("9999999-99999", started.getStringExtra("de.obdelix.sportii.REF"));
	}

	@Test
	public void autostartOpensTheChosenScreenAndExitEnds() throws Exception {
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		// as read from the preference "autostart" when the application starts
		app.autostart = "1";
		app.firstrun = true;
		// A new main screen with autostart "1" on its first run opens the training screen at once.
		SportyActivity again = Robolectric.buildActivity(SportyActivity.class).setup().get();
		assertEquals(DoLessonsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		shadowOf(again).clickMenuItem(R.id.item4);
		// Menu item4 finishes the main screen.
		assertTrue(again.isFinishing());
	}

	@Test
	public void newsAndHelpAreShown() {
		shadowOf(main).clickMenuItem(R.id.sport_ii_news);
		String news = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(news, news.contains("News #1") && news.contains("News #2") && news.contains("Seilspringen"));
		// Showing the news leaves my_preference at 2.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("my_preference", 0));

		shadowOf(main).clickMenuItem(R.id.help);
		ExpandableListAdapter help = ((ExpandableListView) latestDialog().findViewById(R.id.list)).getExpandableListAdapter();
		// The help list has 19 groups, and the first child of the first group names the app.
		assertEquals(19, help.getGroupCount());
		TextView about = (TextView) help.getChildView(0, 0, true, null, null);
		assertTrue(about.getText().toString().contains("Sport-ii Lite"));
	}

	@Test
	public void resultsAreExportedAndImportedAgain() throws Exception {
		loadSampleProgram();
		addPerson("Muster, Max", "15.05.2012", true);
		Lesson lesson = app.getSelectedLesson();
		// Two results for the same lesson and person at fixed times, so that the import can be
		// checked by timestamp.
		app.addHistory(1700000000000L, "3:45", lesson, true, false, app.selectedPerson());
		app.addHistory(1700100000000L, "3:40", lesson, true, false, app.selectedPerson());

		shadowOf(main).clickMenuItem(R.id.export);
		File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		// The export file name starts with R_ and ends with the program name and .sp-all. Exactly
		// one such file must exist.
		String[] files = dir.list((d, name) -> name.startsWith("R_") && name.endsWith("Fitnesstest.sp-all"));
		assertEquals(1, files.length);

		// results and person are gone; the import brings both back, to the file's program while
		// another one is chosen
		String fitness = "" + app.selectedProgram().getId();
		app.getDB().execSQL("DELETE FROM ATH2LES");
		app.getDB().execSQL("DELETE FROM ATHLETICS");
		// A second program lets the test choose a program other than the one the file belongs to.
		app.getDB().execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES ('Andere', 'key=andere')");
		app.loadPrograms();
		main.findViewById(R.id.program).performClick();
		// The list position of "Andere" depends on program order, so the index is taken from
		// getPrograms().
		shadowOf(latestDialog()).clickOnItem(app.getPrograms().get(0).getName().equals("Andere") ? 0 : 1);
		assertEquals("Andere", app.selectedProgram().getName());
		shadowOf(main).clickMenuItem(R.id.import1);
		// Picks the first offered file, which here is the export.
		shadowOf(latestDialog()).clickOnItem(0);
		// The import runs in the background. It is done when both rows are back and the result
		// message reports them as taken over.
		waitFor(() -> count("SELECT count(*) FROM ATH2LES") == 2 && shadowOf(latestDialog()).getMessage() != null
				&& shadowOf(latestDialog()).getMessage().toString().contains("übernommen"));
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("Personen neu angelegt: 1"));
		assertEquals(1, count("SELECT count(*) FROM ATH2LES WHERE result='3:45' AND timestamp=1700000000000"));
		// Both rows return under the Fitnesstest program's id, not under the chosen program's id.
		assertEquals(2, count("SELECT count(*) FROM ATH2LES WHERE program_id=?", fitness));
		assertEquals("Muster, Max", app.selectedPerson().getName());

		// a file of the program without data rows ends in the "no data processed" report
		File empty = new File(dir, "Z_leer.sp-all");
		// The export's first three lines, without its data rows, form a file of the same program.
		java.nio.file.Files.write(empty.toPath(), java.nio.file.Files.readAllLines(new File(dir, files[0]).toPath()).subList(0, 3));
		shadowOf(main).clickMenuItem(R.id.import1);
		shadowOf(latestDialog()).clickOnItem(1);
		waitFor(() -> shadowOf(latestDialog()).getMessage() != null
				&& shadowOf(latestDialog()).getMessage().toString().equals(app.getString(R.string.IMPORT_NO_DATA_PROCESSED)));
	}

	@Test
	public void backFromThePreferencesRefreshesTheMainScreen() {
		shadowOf(main).clickMenuItem(R.id.program_settings);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SportyPreferenceActivity.class.getName(), started.getComponent().getClassName());
		SportyPreferenceActivity prefs = Robolectric.buildActivity(SportyPreferenceActivity.class, started).setup().get();
		// Input is still enabled, so the title has no trailing X.
		assertTrue(!shown(R.id.textViewTitle).endsWith("X"));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("inputEnabled", false).commit();
		// Leaving the preferences with back refreshes the main screen, which then reflects the
		// changed inputEnabled setting.
		prefs.onBackPressed();
		idle();

		// the title marks the disabled input once the main screen is refreshed
		assertTrue(shown(R.id.textViewTitle).endsWith("X"));
	}
}
