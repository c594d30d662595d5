/*
 * Opens the examiner overview from the examiner screen. It checks that the overview takes the
 * selected person's sex, lists the lesson groups, shows only the lessons of the chosen group, and
 * uses up the Lite examiner counter with each age selection.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamOverviewTest extends ExamData {

	/**
	 * Collects the text of the view and of every TextView below it, depth first, one line each, so
	 * a whole panel can be searched for lesson names.
	 */
	private static String text(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Examiner overview for the selected person, with lesson, sex and age selection and the Lite counter. */
	@Test
	public void examinerOverview() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		shadowOf(a).clickMenuItem(R.id.examiner);
		Intent i = shadowOf(a).getNextStartedActivity();
		// With true as the default, a missing extra fails the check. The selected person, who is
		// W15 in the exam file, must arrive as not male.
		assertEquals(false, i.getBooleanExtra("male", true));
		ExaminerOverviewActivity o = Robolectric.buildActivity(ExaminerOverviewActivity.class, i).setup().get();
		ExamData.idle();
		SportyApplication app = ExamData.app();
		assertTrue(((RadioButton) o.findViewById(R.id.female_select)).isChecked());
		Spinner lessons = (Spinner) o.findViewById(R.id.lessons_select);
		assertEquals(Arrays.asList("Ball", "Laufen", "Weit Sprung"), ExamData.items(lessons));

		ExamData.select(lessons, "Weit Sprung");
		ExamData.select((Spinner) o.findViewById(R.id.age_select), ExamData.items((Spinner) o.findViewById(R.id.age_select)).get(0));
		String shown = text(o.findViewById(R.id.background11));
		assertTrue(shown, shown.contains("Weit springen"));
		assertFalse(shown, shown.contains("800 m"));
		// The counter must be below 12 after the age selection. left keeps its value before the
		// sex is switched.
		assertTrue(app.liteExaminerCounter < 12);
		int left = app.liteExaminerCounter;

		o.findViewById(R.id.male_select).performClick(); // new age list, its selection counts again
		ExamData.idle();
		// The switch to male must cost exactly one more count, for the new age list's selection.
		assertEquals(left - 1, app.liteExaminerCounter);
	}
}
