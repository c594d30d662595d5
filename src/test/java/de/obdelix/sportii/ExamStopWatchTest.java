/*
 * Runs the stopwatch round trip from the examiner screen for the 800 m lesson. The value field's
 * menu first offers to add the person, which creates a StopWatchData entry and starts the
 * stopwatch for a result. On the next tap it offers to show the stopwatch instead. A time stored
 * there, followed by RESULT_OK, makes the examiner screen save it as the person's exam value and
 * list it in the history.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExamStopWatchTest extends ExamData {

	/** Add the person to the stopwatch, show it, store a time that becomes the exam value. */
	@Test
	public void stopWatchFromExaminer() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)", "Laufen", "800 m");
		SportyApplication app = ExamData.app();
		a.findViewById(R.id.ownvalue).performClick();
		ExamData.idle();
		// While this person has no stopwatch entry, the first menu item adds one.
		assertEquals("Zur Stoppuhr hinzufügen", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ExamData.idle();
		assertEquals(1, app.stopWatch.size());
		StopWatchData swd = app.stopWatch.get(0);
		// The entry carries the examiner, the location and the lesson's cid chosen on the examiner
		// screen.
		assertEquals("SB", swd.examiner);
		assertEquals("Sportplatz Nord", swd.location);
		assertEquals("101", swd.mCid);
		assertEquals(StopWatchActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		a.findViewById(R.id.ownvalue).performClick();
		ExamData.idle();
		// Once the entry exists, the same first item shows the stopwatch instead.
		assertEquals("Stoppuhr anzeigen", ShadowAlertDialog.getLatestAlertDialog().getListView().getItemAtPosition(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ExamData.idle();
		Intent show = shadowOf(a).getNextStartedActivityForResult().intent;

		StopWatchActivity sw = Robolectric.buildActivity(StopWatchActivity.class, show).setup().get();
		sw.storeValue("3:55,0", swd); // what the stopwatch's "store" choice does with the taken time
		// RESULT_OK from the stopwatch makes the examiner screen pick up the stored time. The
		// result row then ends the results, and the time appears in the history.
		shadowOf(a).receiveResult(show, Activity.RESULT_OK, null);
		ExamData.idle();
		assertTrue(ExamData.results(), ExamData.results().endsWith("1#3:55,0|cid=101;pts=2;exam=SB;loc=Sportplatz Nord#1\n"));
		assertTrue(((TextView) a.findViewById(R.id.history)).getText().toString().contains("3:55,0"));
	}
}
