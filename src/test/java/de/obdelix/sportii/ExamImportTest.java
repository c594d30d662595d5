package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamImportTest {

	@Before
	public void setUp() throws Exception {
		ExamData.setUp();
	}

	/** Job 1: import through picker and confirm dialog fills the spinners, also after a restart. */
	@Test
	public void importFillsSpinnersAndSurvivesRestart() throws Exception {
		ExaminerLessonsActivity a = ExamData.start().get();
		ExamData.importExam(a, ExamData.examFile(ExamData.CSV));
		check(a);
		assertEquals("1#360#1\n", ExamData.results());

		ExaminerLessonsActivity b = ExamData.start().get();
		check(b);
	}

	private void check(ExaminerLessonsActivity a) {
		assertEquals(Arrays.asList("MH - Meier, Hans", "SB - Schulz, Berta"), ExamData.items((Spinner) a.findViewById(R.id.examiner)));
		assertEquals(Arrays.asList("2 - Halle Süd", "1 - Sportplatz Nord"), ExamData.items((Spinner) a.findViewById(R.id.location)));
		assertEquals(2, ((Spinner) a.findViewById(R.id.persons)).getCount());
		assertEquals(Arrays.asList("Ball", "Laufen", "Weit Sprung"), ExamData.items((Spinner) a.findViewById(R.id.groups)));
	}
}
