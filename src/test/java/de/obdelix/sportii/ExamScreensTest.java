/*
 * Drives the examiner screen's menu through history editing, the overviews, help and the
 * points-table view. Each started activity is checked by its intent, and each database change by
 * the stored result text. All steps share one activity and run in order. The history edits and the
 * deletion work on entries made by the first dialog entry, and the table view depends on the table
 * left in use by the ball-throw entry just before it.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import de.obdelix.sportii.lite.R;
import de.obdelix.tabcalc.Table;
import de.obdelix.tabcalc.TableEditActivity;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamScreensTest extends ExamData {


	/** History show, change and delete, status list, lessons overview, table view and help from the examiner screen. */
	@Test
	public void screensFromExaminer() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		ExamData.enterByDialog(a);

		shadowOf(a).clickMenuItem(R.id.history_show);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowHistoryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("NO", i.getStringExtra("soso.sporty.ShowAll"));
		assertEquals("Adler, Anna (1001)", ExamData.app().examLocSelectedPerson.getName());
		shadowOf(a).clickMenuItem(R.id.history_show_all);
		assertEquals("YES", shadowOf(a).getNextStartedActivity().getStringExtra("soso.sporty.ShowAll"));

		shadowOf(a).clickMenuItem(R.id.history_datetimechg);
		ExamData.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.ownvalue)).setText("410|cid=201;pts=3;exam=SB;loc=Sportplatz Nord");
		// The value and the attributes are typed into one field. After OK, a stored result starts
		// with 410.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertTrue(ExamData.results(), ExamData.results().contains("1#410|"));

		// only the date, value left empty, while nobody is chosen on the main screen
		assertNull(ExamData.app().selectedPerson());
		// The query below expects a row with the new timestamp whose result still starts with 410.
		// An empty value field therefore keeps the previous value and moves only the time.
		shadowOf(a).clickMenuItem(R.id.history_datetimechg);
		ExamData.idle();
		d = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(2030, 4, 1);
		((EditText) d.findViewById(R.id.ownvalue)).setText("");
		TimePicker tp = (TimePicker) d.findViewById(R.id.timePicker1);
		// java.util.Date counts years from 1900 and months from 0, so (130, 4, 1) is 1 May 2030,
		// which matches updateDate(2030, 4, 1). Hour and minute come from the time picker, which
		// the test leaves unchanged.
		long moved = new Date(130, 4, 1, tp.getCurrentHour(), tp.getCurrentMinute()).getTime();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		// The timestamp is compared as milliseconds computed in the default time zone, the same
		// way moved was built.
		Cursor c = ExamData.app().getDB().rawQuery("SELECT count(*) FROM ATH2LES WHERE timestamp=? AND result LIKE '410|%'", new String[] { "" + moved });
		c.moveToNext();
		assertEquals(1, c.getInt(0));
		c.close();

		shadowOf(a).clickMenuItem(R.id.history_deletelast);
		ExamData.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		// After the deletion is confirmed, no stored result carries attributes any more.
		assertFalse(ExamData.results(), ExamData.results().contains("cid="));

		shadowOf(a).clickMenuItem(R.id.lesson_overview);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(LessonsOverviewActivity.class.getName(), i.getComponent().getClassName());
		// Each default is the opposite of the expected value, so the assertion fails if the extra
		// is missing.
		assertEquals(false, i.getBooleanExtra("male", true));
		assertTrue(i.getBooleanExtra("extern", false));

		shadowOf(a).clickMenuItem(R.id.show_lesson_status);
		ExamData.idle();
		assertEquals(StatusOverviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Both imported persons appear in the status list.
		assertEquals(2, ExamData.app().getStatusPersons().size());

		shadowOf(a).clickMenuItem(R.id.help);
		ExamData.idle();
		assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("Prüfermodus"));

		// the ball throw scores through its GEN points table; then the table view opens
		ExamData.select((Spinner) a.findViewById(R.id.groups), "Ball");
		ExamData.select((Spinner) a.findViewById(R.id.lessons), "Ballwurf");
		ExamData.select((Spinner) a.findViewById(R.id.persons), "Berg, Bernd (1002)");
		ExamData.enterByDialog(a);
		// Scoring through the points table leaves it as the last used table, which the table view
		// then opens.
		assertNotNull(Table.LAST_USED_TABLE);
		assertTrue(ExamData.results(), ExamData.results().contains("2#20,00|;cid=301;pts=20;"));
		shadowOf(a).clickMenuItem(R.id.tableview);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(TableEditActivity.class.getName(), i.getComponent().getClassName());
		TableEditActivity t = Robolectric.buildActivity(TableEditActivity.class, i).setup().get();
		ExamData.idle();
		// the screen shows the cached table: the entered value in A0 and its points in A3
		assertEquals(Arrays.asList("BWTAB"), ExamData.items((Spinner) t.findViewById(R.id.tables)));
		TableLayout cells = (TableLayout) t.findViewById(R.id.tableview);
		// Table rows start one child later than the cell rows: child 1 is row A0 and child 4 is
		// row A3.
		assertEquals("2000.0", ((TextView) ((TableRow) cells.getChildAt(1)).getChildAt(1)).getText().toString());
		assertTrue(((TextView) ((TableRow) cells.getChildAt(4)).getChildAt(1)).getText().toString().startsWith("20.0"));
	}
}
