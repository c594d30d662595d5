/*
 * Tests the lessons overview and the status overview screens on the data built by
 * TrainingHistoryTest.results() or TrainingData.setUp(). The lessons overview is opened either
 * from the entry screen's menu, taking the selected person, or by an intent carrying a person's
 * name, age and sex. In both cases the age/sex dialog switches to a generic overview, and the
 * person menu item switches back. The status overview reads the list the application prepares
 * through setStatusPersons and loadStatusList. Its checkbox, group button and level spinner each
 * store a preference and trigger a background reload, which reloaded() waits for.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Lessons overview with the age/sex selection, status overview with its filters. */
@RunWith(RobolectricTestRunner.class)
public class TrainingOverviewTest {

	/**
	 * Delegates to TrainingHistoryTest.lines, so both test classes compare screen text in the same
	 * form.
	 */
	static String lines(OverviewActivity a) {
		return TrainingHistoryTest.lines(a);
	}

	@Test
	public void lessonsOverviewOfPersonAndOfChosenAgeAndSex() throws Exception {
		SportyApplication app = TrainingHistoryTest.results();
		// a lesson for girls and women only
		TrainingData.lesson(app.getDB(), "Werfen", "Kugel", "Kugelstoß 3 kg", "6,00", 1, "unit=m;nopoints=1");
		// With male=0 the shot put lesson is for females only, so it is missing for Max (m, 18)
		// and listed once the dialog selects female, age 12.
		app.getDB().execSQL("UPDATE LESSONS SET male=0 WHERE lesson='Kugelstoß 3 kg'");
		DoLessonsActivity d = TrainingEntryTest.start();

		shadowOf(d).clickMenuItem(R.id.lesson_overview);
		// The overview is built from the intent the menu click started, so it gets exactly what
		// the entry screen hands over.
		LessonsOverviewActivity a = Robolectric.buildActivity(LessonsOverviewActivity.class,
				shadowOf(d).getNextStartedActivity()).setup().get();
		String text = lines(a);
		assertTrue(text, text.contains("Muster, Max (m, 18)"));
		assertTrue(text, text.contains("Weitsprung [m]: 3,00") && text.contains("100 m [s]: 15,0") && !text.contains("Kugel"));
		// the helper target's points table and the info text, then the rules
		assertTrue(text, text.contains("WSHILFE) - Punktetabelle für Versuche nach Leistung:") && text.contains("ab 3,00 : 300"));
		assertTrue(text, text.contains("WSINFO) - Absprung vom Balken"));
		assertTrue(text, text.contains("Programm: bestanden, wenn jede Gruppe bearbeitet ist (0).")
				&& text.contains("Untergruppe: bestanden, wenn mindestens 1 Übungen bestanden sind."));

		shadowOf(a).clickMenuItem(R.id.age_sex_selection);
		// Spinner1 at position 12 and spinner2 at position 1 give the header "weiblich (w, 12)"
		// checked below.
		AlertDialog dia = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dia.findViewById(R.id.spinner1)).setSelection(12);
		((Spinner) dia.findViewById(R.id.spinner2)).setSelection(1);
		dia.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog's reload must finish before the text is read again.
		TrainingEntryTest.idle();
		text = lines(a);
		assertTrue(text, text.contains("Übersicht weiblich (w, 12)") && text.contains("Kugelstoß 3 kg [m]: 6,00"));

		shadowOf(a).clickMenuItem(R.id.selected_person_selection);
		assertTrue(lines(a).contains("Muster, Max (m, 18)"));
	}

	@Test
	public void lessonsOverviewStartedFromTheExaminerKeepsItsPerson() throws Exception {
		TrainingData.setUp();
		// The "extern" extra marks the person as handed over, which the menu item at the end
		// returns to.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LessonsOverviewActivity.class)
				.putExtra("name", "Probe, Paul").putExtra("age", 30).putExtra("male", true).putExtra("extern", true);
		LessonsOverviewActivity a = Robolectric.buildActivity(LessonsOverviewActivity.class, i).setup().get();
		assertTrue(lines(a).contains("Probe, Paul (m, 30)"));
		shadowOf(a).clickMenuItem(R.id.age_sex_selection);
		AlertDialog dia = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dia.findViewById(R.id.spinner2)).setSelection(1);
		dia.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TrainingEntryTest.idle();
		// Only the sex spinner was changed, so the age stays at the handed-over 30.
		assertTrue(lines(a), lines(a).contains("Übersicht weiblich (w, 30)"));
		// back to the person handed over by the examiner screen
		shadowOf(a).clickMenuItem(R.id.selected_person_selection);
		assertTrue(lines(a), lines(a).contains("Probe, Paul (m, 30)"));
	}

	@Test
	public void statusOverviewWithFilters() throws Exception {
		SportyApplication app = TrainingHistoryTest.results();
		// Anna has no results in the program given as her default sports, so each of her groups is
		// reported as missing.
		app.getDB().execSQL("INSERT INTO ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES (?, date(?), 0, ?, 0, '')",
				new Object[] { "Beispiel, Anna", "2009-09-09", TrainingData.programId });
		ArrayList<Person> persons = app.loadPersons();
		// what the examiner screen's status operation does before it starts the screen
		app.setStatusPersons(persons);
		app.loadStatusList(new ProgressDialog(app));
		StatusOverviewActivity a = Robolectric.buildActivity(StatusOverviewActivity.class).setup().get();
		reloaded(a);
		assertEquals("Beispiel, Anna\nLaufen: fehlt\nSprung: fehlt\nMuster, Max\nLaufen: OK (20164)\nSprung: nicht OK (7)\n", lines(a));
		// Counter before the three filter changes below, for the lite-edition check at the end.
		int left = app.liteExaminerCounter;

		((CheckBox) a.findViewById(R.id.missing)).performClick();
		reloaded(a);
		// Anna's groups have no result; her person line stays as she has not passed
		assertEquals("Beispiel, Anna\nMuster, Max\nLaufen: OK (20164)\nSprung: nicht OK (7)\n", lines(a));
		// The default of true makes the false read prove that unchecking stored the preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("statusOverviewMissing", true));

		a.findViewById(R.id.group_select).performClick();
		reloaded(a);
		// Grouped by lesson group with persons beneath; Anna no longer shows, because she has no
		// results and missing entries are filtered out.
		assertEquals("Laufen\nMuster, Max: OK (20164)\nSprung\nMuster, Max: nicht OK (7)\n", lines(a));

		((Spinner) a.findViewById(R.id.level_select)).setSelection(0);
		reloaded(a);
		// At level 0 each group counts passed persons out of all: Laufen has Max OK and Anna
		// missing, giving 1/2; Sprung has none, giving 0/2.
		assertEquals("Laufen: nicht OK (1/2)\nSprung: nicht OK (0/2)\n", lines(a));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("statusOverviewHier", 1));
		// lite edition: every change uses up one of the allowed changes
		assertTrue(app.liteExaminerCounter <= left - 3);
		assertEquals("Verbleibende Änderungen: " + app.liteExaminerCounter, ShadowToast.getTextOfLatestToast());
	}

	/** Waits until the background reload has shown the text and enabled the controls again. */
	static void reloaded(StatusOverviewActivity a) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, so about 5 s. On timeout it returns quietly and the
		// next assertion reports the stale text.
		for (int i = 0; i < 100; i++) {
			TrainingEntryTest.idle();
			if (a.findViewById(R.id.successful).isEnabled())
				return;
			Thread.sleep(50);
		}
	}
}
