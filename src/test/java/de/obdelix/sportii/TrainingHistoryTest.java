/*
 * Covers the lesson menus of DoLessonsActivity and ShowHistoryActivity over fixed results written
 * by addHistory: three jumps, two in the current year and one in the year before, plus one sprint.
 * Years are taken from the app's today, so the split between the current and the previous interval
 * holds on any real date. The first test changes and deletes results through menu items and checks
 * the ATH2LES rows with count. The interval test fills vfromMap by hand and then follows export,
 * deletion and re-import of the exported file. lines reads the rendered history rows, so
 * assertions work on what the screen shows.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lesson info, deleting and changing results, history with export and import. */
@RunWith(RobolectricTestRunner.class)
public class TrainingHistoryTest {

	/**
	 * Local-time milliseconds for a month given from 1, converted to Calendar's 0-based month;
	 * clear() zeroes seconds and milliseconds, so the values match exactly in SQL comparisons.
	 */
	static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	/** Three jumps (two this year, one last year) and one sprint. */
	static SportyApplication results() {
		SportyApplication app = TrainingData.setUp();
		// Date.getYear counts from 1900, so adding 1900 gives the calendar year.
		int year = app.getToday().getYear() + 1900;
		Person p = app.selectedPerson();
		app.addHistory(at(year - 1, 6, 1, 10, 0), "3,20|prop0.v=F", TrainingData.lesson(TrainingData.jumpId), true, false, p);
		app.addHistory(at(year, 1, 2, 10, 0), "3,50|prop0.v=F", TrainingData.lesson(TrainingData.jumpId), true, false, p);
		// The newest jump is unsuccessful, marked as training and has the wind property set.
		app.addHistory(at(year, 1, 3, 11, 0), "2,80|prop0.v=T", TrainingData.lesson(TrainingData.jumpId), false, true, p);
		app.addHistory(at(year, 1, 3, 12, 0), "14,2|", TrainingData.lesson(TrainingData.sprintId), true, false, p);
		// Selecting the jump lesson makes the menus below act on it.
		TrainingData.select(TrainingData.jumpId);
		return app;
	}

	static int count(String where) {
		// The condition is pasted into the SQL, so callers pass literal SQL text; the count is
		// read from the single result row.
		Cursor c = TrainingData.app().getDB().rawQuery("SELECT count(*) FROM ATH2LES WHERE " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TrainingEntryTest.idle();
	}

	static String lines(OverviewActivity a) {
		StringBuilder sb = new StringBuilder();
		LinearLayout l = (LinearLayout) a.findViewById(R.id.background11);
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i) instanceof TextView)
				sb.append(((TextView) l.getChildAt(i)).getText().toString().replace('\u00a0', ' ')).append('\n');
		return sb.toString();
	}

	@Test
	public void showInfoChangeAndDeleteResults() throws Exception {
		SportyApplication app = results();
		DoLessonsActivity a = TrainingEntryTest.start();

		shadowOf(a).clickMenuItem(R.id.show_info);
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		// The message is the text that the lesson names with info=WSINFO in the property file.
		assertTrue(shadowOf(info).getMessage().toString().contains("Absprung vom Balken"));
		info.dismiss();

		// the newest jump (2,80) gets a new date, time and value
		shadowOf(a).clickMenuItem(R.id.history_datetimechg);
		AlertDialog chg = (AlertDialog) ShadowDialog.getLatestDialog();
		// The change dialog opens on the newest result, the 2,80 jump.
		assertEquals("2,80", ((EditText) chg.findViewById(R.id.ownvalue)).getText().toString());
		int year = app.getToday().getYear() + 1900;
		((DatePicker) chg.findViewById(R.id.datePicker1)).updateDate(year, 0, 5);
		((TimePicker) chg.findViewById(R.id.timePicker1)).setHour(18);
		((TimePicker) chg.findViewById(R.id.timePicker1)).setMinute(45);
		((EditText) chg.findViewById(R.id.ownvalue)).setText("3,90");
		chg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TrainingEntryTest.idle();
		// The changed row keeps its property part and gets the new value and timestamp, and both
		// must match in one row.
		assertEquals(1, count("result='3,90|prop0.v=T' AND timestamp=" + at(year, 1, 5, 18, 45)));
		assertTrue(((TextView) a.findViewById(R.id.history)).getText().toString().contains("3,90"));

		shadowOf(a).clickMenuItem(R.id.history_deletelast);
		confirm();
		assertEquals(0, count("result LIKE '3,90%'"));
		// One of the four rows is gone.
		assertEquals(4 - 1, count("1=1"));
		assertEquals("Ergebnis gelöscht", ShadowToast.getTextOfLatestToast());

		// all results of this lesson go (no intervals in use), the sprint stays
		shadowOf(a).clickMenuItem(R.id.history_deletesingle);
		confirm();
		assertEquals(0, count("lessons_id=" + TrainingData.jumpId));
		assertEquals(1, count("1=1"));

		shadowOf(a).clickMenuItem(R.id.history_delete_all);
		confirm();
		assertEquals(0, count("1=1"));
		// With no rows left, the program reports no history.
		assertFalse(app.selectedProgram().hasHistory(0L));
	}

	@Test
	public void historyOfLessonAndAllWithIntervalsExportAndImport() throws Exception {
		SportyApplication app = results();
		// With intervals on, the history screens filter their rows by interval.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("useinterval", true).commit();
		// interval -1 belongs to the same program (what the vfrom download would deliver)
		Hashtable<String, String> vmap = new Hashtable<String, String>();
		vmap.put("1990-2100", "name=Leichtathletik;key=" + TrainingData.KEY);
		// The single range under the empty key names this program, so each interval shown is found
		// to belong to it.
		app.vfromMap.put("", vmap);
		DoLessonsActivity d = TrainingEntryTest.start();

		shadowOf(d).clickMenuItem(R.id.history_show);
		Intent i = shadowOf(d).getNextStartedActivity();
		// The lesson history is started with ShowAll set to NO and lists only this lesson.
		assertEquals("NO", i.getStringExtra("soso.sporty.ShowAll"));
		ShowHistoryActivity one = Robolectric.buildActivity(ShowHistoryActivity.class, i).setup().get();
		String text = lines(one);
		// Only the current interval shows, so last year's 3,20 and the sprint are absent.
		assertTrue(text, text.contains("3,50") && text.contains("2,80") && !text.contains("14,2") && !text.contains("3,20"));

		shadowOf(d).clickMenuItem(R.id.history_show_all);
		ShowHistoryActivity all = Robolectric.buildActivity(ShowHistoryActivity.class, shadowOf(d).getNextStartedActivity()).setup().get();
		text = lines(all);
		assertTrue(text, text.contains("3,50") && text.contains("14,2") && !text.contains("3,20"));

		// interval bar: last year, then back to the current one
		assertEquals(View.VISIBLE, all.findViewById(R.id.background00).getVisibility());
		// The current-interval button stays disabled while the current interval is shown, and is
		// enabled after stepping back.
		assertFalse(all.findViewById(R.id.currentButton).isEnabled());
		all.findViewById(R.id.decButton).performClick();
		text = lines(all);
		assertTrue(text, text.contains("3,20") && !text.contains("3,50"));
		assertTrue(all.findViewById(R.id.currentButton).isEnabled());
		all.findViewById(R.id.currentButton).performClick();
		assertTrue(lines(all).contains("3,50"));

		// export the shown results, delete them and import the file again
		shadowOf(all).clickMenuItem(R.id.export);
		File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		// The export file lands in the public Sport-Ii folder, and its name ends with the program
		// and person names.
		File[] files = dir.listFiles((f, n) -> n.endsWith("LeichtathletikMusterMax.sp-res"));
		assertEquals(1, files.length);
		String csv = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		// P opens the program, each L line gives a lesson's group, subgroup, name with unit,
		// target and target type, and E lines hold its results.
		assertTrue(csv, csv.startsWith("P;Leichtathletik;\nL;Laufen;Sprint;100 m [s];15,0;0;\nE;"));
		assertTrue(csv, csv.contains("\nL;Sprung;Weit;Weitsprung [m];3,00;1;\nE;")
				&& csv.contains(";11:00:00;2,80|prop0.v=T;2;1;\n") && !csv.contains("3,20"));

		app.deleteHistory(null, 0, app.selectedPerson(), false);
		// One row stays, and importing the three exported rows brings the total back to four.
		assertEquals(1, count("1=1"));
		shadowOf(all).clickMenuItem(R.id.import1);
		AlertDialog imp = (AlertDialog) ShadowDialog.getLatestDialog();
		// The import dialog preselects the exported file.
		assertEquals(files[0].getName(), ((Spinner) imp.findViewById(R.id.spinner1)).getSelectedItem());
		imp.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TrainingEntryTest.idle();
		assertEquals(4, count("1=1"));
		// The imported 2,80 keeps success 0 and training 1.
		assertEquals(1, count("result='2,80|prop0.v=T' AND success=0 AND training=1"));
		assertTrue(lines(all).contains("2,80"));
	}

	@Test
	public void importSkipsBlankLines() throws Exception {
		TrainingData.setUp();
		File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		dir.mkdirs();
		// Blank lines between and after the records must be skipped, leaving one sprint result.
		Files.write(new File(dir, "R_1LeichtathletikMusterMax.sp-res").toPath(),
				"P;Leichtathletik;\n\nL;Laufen;Sprint;100 m [s];15,0;0;\nE;03.01.2025;12:00:00;14,2|;1;0;\n\n".getBytes("UTF-8"));
		ShowHistoryActivity all = Robolectric.buildActivity(ShowHistoryActivity.class,
				new Intent().putExtra("soso.sporty.ShowAll", "YES")).setup().get();
		shadowOf(all).clickMenuItem(R.id.import1);
		confirm();
		assertEquals(1, count("result='14,2|' AND lessons_id=" + TrainingData.sprintId));
	}
}
