/*
 * Drives DoLessonsActivity over the TrainingData program. Spinners pick the group, subgroup and
 * lesson, a click on the own-value view opens the digit entry dialog, and its positive button
 * stores a row in ATH2LES. The entry dialog shows the value one character per column across eight
 * text views. Its change button raises the digit in the edited slot, and a properties list adds
 * checkboxes for the program's boolean properties. A helper dialog, opened from the entry,
 * collects several attempts and writes their summed points back into the entry.
 * TrainingHistoryTest reuses start, idle and columns.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import de.obdelix.sportii.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Pick a lesson in DoLessonsActivity and enter a result. */
@RunWith(RobolectricTestRunner.class)
public class TrainingEntryTest {

	/**
	 * Text views of the entry dialog in reading order; joining their texts gives the value as
	 * shown, such as " 3,00".
	 */
	static final int[] COLUMNS = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5,
			R.id.textView6, R.id.textView7, R.id.textView8 };

	static DoLessonsActivity start() throws InterruptedException {
		return start(null);
	}

	/** Starts the screen by this intent and waits until its own broadcast has attached the spinner listeners. */
	static DoLessonsActivity start(Intent intent) throws InterruptedException {
		DoLessonsActivity a = Robolectric.buildActivity(DoLessonsActivity.class, intent).setup().get();
		idle();
		// The 2.3 s of looper time let the delayed broadcast arrive, since spinner changes made
		// before that would not reach the activity's listeners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300));
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String columns(AlertDialog d) {
		StringBuilder sb = new StringBuilder();
		for (int id : COLUMNS)
			sb.append(((TextView) d.findViewById(id)).getText());
		return sb.toString();
	}

	static void choose(DoLessonsActivity a, int spinnerId, String item) {
		Spinner s = (Spinner) a.findViewById(spinnerId);
		// Selects by the item's text; with no match the spinner keeps its position, and the looper
		// run lets the selection listener fire.
		for (int i = 0; i < s.getCount(); i++)
			if (item.equals(s.getItemAtPosition(i)))
				s.setSelection(i);
		idle();
	}

	@Test
	public void pickLessonAndEnterResultWithPropertyAndGenPoints() throws Exception {
		SportyApplication app = TrainingData.setUp();
		DoLessonsActivity a = start();
		choose(a, R.id.group, "Sprung");
		choose(a, R.id.subgroup, "Weit");
		// The lesson label adds the unit from the lesson's unit property in brackets.
		assertEquals("Weitsprung [m]", ((Spinner) a.findViewById(R.id.lesson)).getSelectedItem());
		assertSame(TrainingData.lesson(TrainingData.jumpId), app.getSelectedLesson());
		assertTrue(((TextView) a.findViewById(R.id.ownvalue)).getText().toString().contains("3,00"));

		a.findViewById(R.id.ownvalue).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// A leading blank column comes before the lesson's target, 3,00, which is the starting
		// value.
		assertEquals(" 3,00", columns(d));
		d.findViewById(R.id.iv_chg).performClick(); // second column: 3 -> 4
		// The first checkbox is the program's boolean prop0, labelled by prop0.n.
		CheckBox wind = (CheckBox) ((LinearLayout) d.findViewById(R.id.propslist)).getChildAt(0);
		assertEquals("Rückenwind", wind.getText());
		wind.performClick();
		// GEN table: 400 cm / 50 + 2 for tail wind
		assertTrue(shadowOf(d).getTitle().toString(), shadowOf(d).getTitle().toString().contains("10 Pkt"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// One row, in the format of TrainingData.results: the value, then the property list after
		// a bar, success 1 and training 0.
		assertEquals("4,00|prop0.v=T;#1#0\n", TrainingData.results());
		Lesson jump = TrainingData.lesson(TrainingData.jumpId);
		assertEquals(1, jump.getChildrenList().size());
		// The stored result becomes the lesson's only child with the computed points, and the
		// lesson's state becomes 1.
		assertEquals(10, jump.getChildrenList().get(0).myPoints);
		assertEquals(1, jump.getState());
		assertTrue(((TextView) a.findViewById(R.id.history)).getText().toString().contains("4,00"));
	}

	@Test
	public void helperDialogWritesItsPointsIntoTheEntryBelow() throws Exception {
		SportyApplication app = TrainingData.setUp();
		TrainingData.select(TrainingData.jumpId);
		DoLessonsActivity a = start();
		a.findViewById(R.id.ownvalue).performClick();
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) ((LinearLayout) entry.findViewById(R.id.propslist)).getChildAt(0)).performClick();

		// The multi button opens the helper dialog of the lesson's calc target, which also starts
		// at 3,00.
		entry.findViewById(R.id.button_multi).performClick();
		AlertDialog helper = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(" 3,00", columns(helper));
		helper.findViewById(R.id.iv_chg).performClick(); // attempt 1: 4,00 (400), attempt 2 stays 3,00 (300)
		helper.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// the sum of the helper's points goes into the edited slot of the entry below, and its
		// points are scored with the entry's own properties: 700 / 50 + 2 for tail wind
		assertEquals(" 0700", columns(entry));
		// 700 / 50 = 14, plus 2 for the checked wind, gives 16.
		assertTrue(shadowOf(entry).getTitle().toString(), shadowOf(entry).getTitle().toString().contains("16 Pkt"));
		entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The stored value is the bare sum of points, without a comma, followed by the property.
		assertEquals("700|prop0.v=T;#1#0\n", TrainingData.results());
		assertEquals(16, TrainingData.lesson(TrainingData.jumpId).getChildrenList().get(0).myPoints);
	}

	@Test
	public void helperPointsFillAnEntryWhosePointCountExceedsTheHelpersAttempts() throws Exception {
		SportyApplication app = TrainingData.setUp();
		// Appends a point count of 3 before the screen loads, so the entry has more point slots
		// than the helper has attempts.
		app.getDB().execSQL("UPDATE LESSONS SET properties = properties || ';pointcnt=3' WHERE _id = ?", new Object[] { TrainingData.jumpId });
		TrainingData.select(TrainingData.jumpId);
		DoLessonsActivity a = start();
		a.findViewById(R.id.ownvalue).performClick();
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		entry.findViewById(R.id.button_multi).performClick();
		AlertDialog helper = (AlertDialog) ShadowDialog.getLatestDialog();
		helper.findViewById(R.id.iv_chg).performClick(); // attempts 4,00 and 3,00
		helper.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// both attempts count; the third column held the comma and now holds a digit that can be raised
		assertEquals(" 0700", columns(entry));
		// The delete control is visible after the fill.
		assertEquals(View.VISIBLE, entry.findViewById(R.id.iv_del).getVisibility());
	}
}
