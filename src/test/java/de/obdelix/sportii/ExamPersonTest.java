/*
 * Walks through the person menu of the examiner screen after the exam file is imported. It adds,
 * changes, shows and deletes a person, tries the new-persons-only filter, and switches between
 * selection by person and by lesson. The added person gets id 9999, and every later step finds it
 * by the spinner text "name (id)", so the steps must run in this order.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamPersonTest extends ExamData {

	/** Add, change and delete a person, show properties, and the two view toggles. */
	@Test
	public void addChangeDeletePerson() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		Spinner persons = (Spinner) a.findViewById(R.id.persons);

		// The name is entered with a blank before the comma, and the spinner must show it without
		// that blank. radio1 sets the sex, which must still read as not male after the change.
		ExamData.personMenu(a, "Person hinzufügen");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("Neu , Nora");
		((EditText) d.findViewById(R.id.editText2)).setText("01.02.2012");
		((RadioButton) d.findViewById(R.id.radio1)).setChecked(true);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		// The new person follows the two imported persons, with id 9999.
		assertEquals(Arrays.asList("Adler, Anna (1001)", "Berg, Bernd (1002)", "Neu, Nora (9999)"), ExamData.items(persons));

		ExamData.select(persons, "Neu, Nora (9999)");
		ExamData.personMenu(a, "Person ändern");
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Neu, Nora", ((EditText) d.findViewById(R.id.editText1)).getText().toString());
		((EditText) d.findViewById(R.id.editText1)).setText("Neu, Nina");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertTrue(ExamData.items(persons).contains("Neu, Nina (9999)"));
		assertFalse(ExamData.app().getExaminerPersonMap().get("9999").isMale());

		ExamData.select(persons, "Neu, Nina (9999)");
		ExamData.personMenu(a, "Eigenschaften anzeigen");
		assertTrue(ExamData.latest().toString(), shadowMessage().contains("9999"));

		// The new-persons filter must leave only the added person. Showing all persons brings the
		// count back to three.
		ExamData.personMenu(a, "Nur neue Personen zeigen");
		assertEquals(Arrays.asList("Neu, Nina (9999)"), ExamData.items(persons));
		ExamData.personMenu(a, "Alle Personen zeigen");
		assertEquals(3, persons.getCount());

		// Each mode is stored in examlessonmode: false for selection by person, true for selection
		// by lesson.
		ExamData.personMenu(a, "Auswahl nach Person");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("examlessonmode", true));
		ExamData.personMenu(a, "Auswahl nach Übung");
		assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("examlessonmode", false));

		persons = (Spinner) a.findViewById(R.id.persons); // the screen was rebuilt
		ExamData.select(persons, "Neu, Nina (9999)");
		ExamData.personMenu(a, "Person löschen");
		// Deletion takes effect only after the confirmation dialog's positive button. Then only
		// the two imported persons remain.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertEquals(Arrays.asList("Adler, Anna (1001)", "Berg, Bernd (1002)"), ExamData.items(persons));
	}

	/**
	 * Returns the message of the latest AlertDialog as text, or "null" if the message is null.
	 */
	private static String shadowMessage() {
		return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
