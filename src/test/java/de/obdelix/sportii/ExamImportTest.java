/*
 * Tests the import of the exam file through the menu, the warning dialog, the document picker and
 * the confirmation. setUp downloads the exam program before each test. The spinners are checked
 * after the import and again on a newly started examiner screen, so the imported examiners,
 * locations, persons and groups must be stored, not only held by the activity. Further cases cover
 * a second import of the same file, a header with a bad date, the decimals an imported value gets
 * and a document that can no longer be read.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExamImportTest extends ExamData {

	@Before
	public void setUp() throws Exception {
		ExamData.download();
	}

	/** Import through picker and confirm dialog fills the spinners, also after a restart. */
	@Test
	public void importFillsSpinnersAndSurvivesRestart() throws Exception {
		ExaminerLessonsActivity a = ExamData.start().get();
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV));
		check(a);
		// The CSV holds one result: D1=201 with V1=360 for person 1001. It must become a single
		// ATH2LES row with athlete id 1, result 360 and success 1.
		assertEquals("1#360#1\n", ExamData.results());

		ExaminerLessonsActivity b = ExamData.start().get();
		check(b);
	}

	/** An old file asks before importing again; a file with a broken header is refused with its reason. */
	@Test
	public void oldFileAsksAndBrokenHeaderIsRefused() throws Exception {
		ExaminerLessonsActivity a = ExamData.start().get();
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV));
		// Clearing the results shows whether the second import stores the result again.
		ExamData.app().getDB().execSQL("DELETE FROM ATH2LES");

		ExamData.importExam(a, ExamData.examFile(ExamData.CSV));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(String.valueOf(shadowOf(ask).getMessage()).contains("01.06.2025 10:00:00"));
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // "Import" anyway
		ExamData.idle();
		// The expected athlete id is looked up for person 1001 in the examiner person map instead
		// of being fixed at 1.
		assertEquals("1#360#1\n".replace("1#", ExamData.app().getExaminerPersonMap().get("1001").getId() + "#"), ExamData.results());
		check(a);

		// Replacing the header timestamp with a word makes the header date unreadable. The refusal
		// message must name the header date as its reason.
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV.replace("01.06.2025 10:00:00", "morgen")));
		String msg = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(msg, msg.contains("Datum in der Kopfzeile"));
	}

	/** An imported value gets the decimals of the lesson's first target (4:30,0 of the 800 m): 3:45 is stored as 3:45,0. */
	@Test
	public void importedValueTakesTheDecimalsOfTheFirstTarget() throws Exception {
		ExaminerLessonsActivity a = ExamData.start().get();
		// The result is switched to lesson cid 101 (800 m, first target 4:30,0) with value 3:45.
		// The value takes one decimal from that target and is stored as 3:45,0.
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV.replace(";201;360", ";101;3:45")));
		assertEquals("1#3:45,0#1\n", ExamData.results());
	}

	/** A picked document that cannot be read is reported; nothing is imported. */
	@Test
	public void unreadableDocumentIsReported() throws Exception {
		ExaminerLessonsActivity a = ExamData.start().get();
		Uri gone = ExamData.examFile(ExamData.CSV);
		// The file is deleted after its Uri was taken, so the picked document cannot be opened.
		// The import must show exam_import_error and store no result.
		new File(a.getFilesDir(), "pruefung.csv").delete();
		shadowOf(a).clickMenuItem(R.id.import_exam);
		ExamData.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(gone));
		ExamData.idle();
		assertEquals(a.getString(R.string.exam_import_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", ExamData.results());
	}

	/**
	 * These are the spinner contents expected after an import. Group Weit is shown by its German
	 * name from the language file, with the underscore as a blank. The location spinner lists 2
	 * before 1.
	 */
	private void check(ExaminerLessonsActivity a) {
		assertEquals(Arrays.asList("MH - Meier, Hans", "SB - Schulz, Berta"), ExamData.items((Spinner) a.findViewById(R.id.examiner)));
		assertEquals(Arrays.asList("2 - Halle Süd", "1 - Sportplatz Nord"), ExamData.items((Spinner) a.findViewById(R.id.location)));
		assertEquals(2, ((Spinner) a.findViewById(R.id.persons)).getCount());
		assertEquals(Arrays.asList("Ball", "Laufen", "Weit Sprung"), ExamData.items((Spinner) a.findViewById(R.id.groups)));
	}
}
