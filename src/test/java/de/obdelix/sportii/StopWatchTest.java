/*
 * Exercises the stop watch list kept in the application: StopWatchActivity shows the entries added
 * by addToStopWatch. On each row, the left button, the middle area and the right button open
 * dialogs or start and split the timer. The first test walks one sequence through start, splits,
 * marking, colours, delete with undo, storing as a result and reloading from file, so each step
 * depends on the state the previous one left. The other two tests call StopWatchData.split and its
 * undo methods directly with fixed times, without a screen. settle lets 100 ms of main-looper time
 * pass, so posted redraws and dialog work have run between steps.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.obdelix.sportii.lite.R;

/** The stop watch, driven by taps on its rows as the examiner screen hands it over. */
@RunWith(RobolectricTestRunner.class)
public class StopWatchTest {

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Taps row at x: 0 left (delete) button, 1 middle area, 2 right (start/stop) button. */
	private static void tap(StopWatchActivity a, int row, int part) {
		settle();
		// The touch view is the first child of the background layout, and its laid-out size gives
		// the row geometry.
		View v = ((ViewGroup) a.findViewById(R.id.background1)).getChildAt(0);
		int o = a.getResources().getConfiguration().orientation;
		// Row height is the view height divided by the line count for the app's screen size and
		// current orientation; a 1000 px view with 10 lines gives 100 px rows.
		float dy = v.getHeight() * 1f / StopWatchActivity.NUM_LINES[a.getMyApplication().getScreenSize()][o];
		// Button width is the orientation's factor times the row height truncated to whole pixels.
		float button = StopWatchActivity.BUTTON_FACT[o] * (int) dy;
		// Left is the centre of the left button, 5 px in; middle is 8 px past that button; right
		// is the centre of a button 5 px from the right edge. With a 100 px button and a width of
		// 1080, x is 55, 113 or 1025.
		float x = part == 0 ? 5 + button / 2 : part == 1 ? 5 + button + 8 : v.getWidth() - 5 - button / 2;
		// Vertical centre of the row; row 2 with 100 px rows gives y = 250.
		float y = row * dy + dy / 2;
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms later at the same point make a plain tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	private static void click(int which, String label) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The label is checked before the click, so an unexpected dialog fails the test instead of
		// firing another action.
		assertEquals(label, d.getButton(which).getText().toString());
		d.getButton(which).performClick();
		settle();
	}

	@Test
	public void timesAreTakenMarkedColouredDeletedUndoneStoredAndKeptOverARestart() {
		SportyApplication app = LessonToolsData.programAndPerson();
		Person anna = app.selectedPerson();
		// Exam date and charset of the exam log, as an exam data import leaves them.
		SportyApplication.globalProperty.setStringProperty("prop4.v." + LessonToolsData.KEY, "16.12.2026 09:00:00");
		SportyApplication.globalProperty.setStringProperty("prop6.v." + LessonToolsData.KEY, "UTF-8");
		Lesson ball = LessonToolsData.lesson(app, "Ball");
		// The first entry gets the place, exam and code values that later appear in the stored
		// result; the second has no place or exam.
		app.addToStopWatch(anna, ball, app.selectedProgram(), "00:00,00", "R", "800", "M", "Platz 1", "KL", "K1");
		app.addToStopWatch(anna, LessonToolsData.lesson(app, "Weitsprung"), app.selectedProgram(), "00:00,00", "R", "800", "M", null, null, "K2");
		StopWatchData first = app.stopWatch.get(0), second = app.stopWatch.get(1);

		ActivityController<StopWatchActivity> c = Robolectric.buildActivity(StopWatchActivity.class).setup();
		StopWatchActivity a = c.get();
		// Start (the Lite version asks once), a split after 400 m, the last split after 800 m finishes.
		tap(a, 0, 2);
		// The first start needs a confirmation, and its neutral OK button lets the watch run.
		click(DialogInterface.BUTTON_NEUTRAL, a.getString(R.string.dia_ok));
		assertTrue(first.isRunning());
		// A second tap on the running row's right button records a split.
		tap(a, 0, 2);
		assertEquals(1, first.splitData.size());
		// The third tap reaches 800 m and finishes, again behind a confirmation; the second split
		// carries the full distance.
		tap(a, 0, 2);
		click(DialogInterface.BUTTON_NEUTRAL, a.getString(R.string.dia_ok));
		assertTrue(first.isFinished());
		assertEquals(800f, first.splitData.get(1).distance, 0.01);

		// Mark the second entry, give it colours and a number.
		tap(a, 1, 0);
		// On an unmarked entry, the dialog of the left button offers marking as its positive
		// button.
		click(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.stopwatch_marked_dia));
		assertTrue(second.isMarked());
		// The middle area opens a details dialog; spinner positions 3 and 4 have to give the red
		// and blue codes checked below.
		tap(a, 1, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.shirt)).setSelection(3);
		((Spinner) d.findViewById(R.id.shorts)).setSelection(4);
		((EditText) d.findViewById(R.id.editText1)).setText("17");
		click(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.dia_ok));
		assertEquals("#FF0000", second.shirtColor);
		assertEquals("#0000FF", second.shortsColor);
		assertEquals("17", second.displayNumber);

		// Delete it and undo through the red title slot.
		tap(a, 1, 0);
		// On a marked entry, the same left button offers deletion as its neutral button.
		click(DialogInterface.BUTTON_NEUTRAL, a.getString(R.string.stopwatch_delete_dia));
		assertEquals(1, app.stopWatch.size());
		// A click on the title slot brings the deleted entry back, so the count rises to two
		// again.
		a.findViewById(R.id.textViewMenu1).performClick();
		assertEquals(2, app.stopWatch.size());

		// Store the finished time as a result.
		tap(a, 0, 0);
		// On the finished entry, the neutral choice stores the time and takes the entry off the
		// list.
		click(DialogInterface.BUTTON_NEUTRAL, a.getString(R.string.stopwatch_store_dia));
		assertEquals(1, app.stopWatch.size());
		String stored = DatabaseUtils.stringForQuery(app.getDB(), "SELECT result FROM ATH2LES WHERE lessons_id=" + ball.getId(), null);
		// The stored result is the time string, a bar, then cid, points, exam code and place as
		// given to addToStopWatch.
		assertTrue(stored, stored.startsWith(first.getTimeString().trim() + "|cid=K1;pts=0;exam=KL;loc=Platz 1"));
		// The activity goes through pause, stop and destroy before the list is read back.
		c.pause().stop().destroy();

		// A restart reads the list back from its file.
		app.stopWatch = null;
		app.stopWatch = app.loadStopWatch(app.selectedProgram());
		// After storing, the former second entry is first and still carries its mark, number and
		// colours.
		StopWatchData kept = app.stopWatch.get(0);
		assertTrue(kept.isMarked());
		assertEquals("17", kept.displayNumber);
		assertEquals("#0000FF", kept.shortsColor);
		ActivityController<StopWatchActivity> c2 = Robolectric.buildActivity(StopWatchActivity.class).setup();
		tap(c2.get(), 0, 0);
		// On a marked entry, the positive choice now offers unmarking.
		click(DialogInterface.BUTTON_POSITIVE, a.getString(R.string.stopwatch_demarked_dia));
		assertFalse(kept.isMarked());
		c2.pause().stop().destroy();
	}

	@Test
	public void removingTheFinishingSplitRestoresLoopsDistanceAndAverage() {
		SportyApplication app = LessonToolsData.programAndPerson();
		// A watch with 400 m laps over a 1000 m target, built directly so that split times can be
		// given.
		StopWatchData w = new StopWatchData(app.selectedPerson(), app.selectedProgram(), LessonToolsData.lesson(app, "Ball"),
				"00:00,00", 400f, false, "1000", "M", null, null, "K1", 0, "");
		for (long t : new long[] { 0, 80000, 160000, 200000 }) // start, 400 m, 800 m, finish at 1000 m
			w.split(t);
		assertTrue(w.isFinished());
		w.removeLastSplit();
		// After the undo, half of a 400 m lap is left, 800 m are covered, and the average stays at
		// 80 s per lap, that is 160 s over two laps.
		assertEquals(0.5f, w.remainingLoops, 0.001);
		assertEquals(800, w.currentDistance);
		assertEquals(80000, w.averageTime);
	}

	@Test
	public void continuingTakesBackTheFinishingSplitOnlyWithItsLoop() {
		SportyApplication app = LessonToolsData.programAndPerson();
		StopWatchData w = new StopWatchData(app.selectedPerson(), app.selectedProgram(), LessonToolsData.lesson(app, "Ball"),
				"00:00,00", 400f, false, "1000", "M", null, null, "K1", 0, "");
		for (long t : new long[] { 0, 80000, 160000, 200000 })
			w.split(t);
		// Continuing a finished watch drops the finishing split with its half lap, so it runs
		// again with two splits at 800 m.
		w.setContinue();
		assertTrue(w.isRunning());
		assertEquals(2, w.splitData.size());
		assertEquals(0.5f, w.remainingLoops, 0.001);
		assertEquals(800, w.currentDistance);
		// a cancelled watch goes on with all its laps
		w.setCancelled();
		w.setContinue();
		assertTrue(w.isRunning());
		assertEquals(2, w.splitData.size());
	}
}
