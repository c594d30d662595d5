/*
 * Checks the examiner screen's selectors on data imported from the CSV exam file. Each choice of
 * location, examiner, group and lesson is stored as a preference, each person filter narrows the
 * person list, and the person search selects a match. A second activity started at the end must
 * restore the group and lesson from those preferences.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamSelectTest extends ExamData {

	private ExaminerLessonsActivity a;

	@Before
	public void setUp() throws Exception {
		// Runs before each test: fetches the data, starts the examiner screen, then imports the
		// exam file into it.
		ExamData.download();
		a = ExamData.start().get();
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV));
	}

	private Spinner spinner(int id) {
		// The cast is unchecked, so the id must belong to a Spinner.
		return (Spinner) a.findViewById(id);
	}

	/** Location, examiner, group and lesson, the person filters, and the person search. */
	@Test
	public void chooseAndFilter() {
		ExamData.select(spinner(R.id.location), "1 - Sportplatz Nord");
		assertEquals("1 - Sportplatz Nord", ExamData.pref("gui_exam_location"));
		ExamData.select(spinner(R.id.examiner), "SB - Schulz, Berta");
		assertEquals("SB - Schulz, Berta", ExamData.pref("gui_exam_exam"));

		// group and lesson are shown translated and stored with their real names
		ExamData.select(spinner(R.id.groups), "Weit Sprung");
		// The preference keeps the untranslated group name, not the text shown in the spinner.
		assertEquals("Weit", ExamData.pref("gui_exam_group"));
		assertEquals(Arrays.asList("Weit springen"), ExamData.items(spinner(R.id.lessons)));
		ExamData.select(spinner(R.id.lessons), "Weit springen");
		assertEquals("Weitsprung", ExamData.pref("gui_exam_lesson"));

		ExamData.select(spinner(R.id.sex_select), "m");
		assertEquals(Arrays.asList("Berg, Bernd (1002)"), ExamData.items(spinner(R.id.persons)));
		// Each filter is set back to its all-inclusive choice before the next one, so every list
		// check tests one filter alone.
		ExamData.select(spinner(R.id.sex_select), "m/w");
		ExamData.select(spinner(R.id.naumSpart_select), "Leichtathletik");
		assertEquals(Arrays.asList("Adler, Anna (1001)"), ExamData.items(spinner(R.id.persons)));
		ExamData.select(spinner(R.id.naumSpart_select), "---");
		ExamData.select(spinner(R.id.success_select), "ja");
		assertEquals(Arrays.asList("Adler, Anna (1001)"), ExamData.items(spinner(R.id.persons)));
		ExamData.select(spinner(R.id.success_select), "nein");
		assertEquals(Arrays.asList("Berg, Bernd (1002)"), ExamData.items(spinner(R.id.persons)));
		ExamData.select(spinner(R.id.success_select), "ja/nein");
		ExamData.select(spinner(R.id.age_select), "18-100");
		assertEquals(Arrays.asList("Berg, Bernd (1002)"), ExamData.items(spinner(R.id.persons)));
		ExamData.select(spinner(R.id.age_select), "6-100");
		// With the age range widened, both imported persons are listed again.
		assertEquals(2, spinner(R.id.persons).getCount());

		// person by the search dialog (long press on the person button)
		a.findViewById(R.id.modifyperson).performLongClick();
		ExamData.idle();
		// Item 0 of the long-press menu opens the search dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ExamData.idle();
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.searchtext)).setText("berg");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		// The lower-case text "berg" still finds "Berg, Bernd". The match becomes both the spinner
		// choice and the activity's selected person.
		assertEquals("Berg, Bernd (1002)", spinner(R.id.persons).getSelectedItem());
		assertEquals("Berg, Bernd (1002)", a.getExemSelectedPerson().getName());

		// after a restart the translated group and lesson are selected again
		ExaminerLessonsActivity b = ExamData.start().get();
		assertEquals("Weit Sprung", ((Spinner) b.findViewById(R.id.groups)).getSelectedItem());
		assertEquals("Weit springen", ((Spinner) b.findViewById(R.id.lessons)).getSelectedItem());
	}
}
