/*
 * Drives the diagram screen through lesson selection and image export, and tests hiding lessons,
 * on a program and person from LessonToolsData. LessonSelectActivity serves both cases. Its item
 * selector, DIA or HIDDEN, decides which list of lesson ids a row click edits. That list is kept
 * in the person's settings under the key selector + "ids(" + program id + ")". In the diagram test
 * the selection goes back as an activity result, which the diagram screen must receive before its
 * data list reflects the chosen lesson.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdelix.sportii.lite.R;

/** The diagram of the results, saved as an image, with its lessons chosen in LessonSelectActivity; hiding lessons. */
@RunWith(RobolectricTestRunner.class)
public class DiagramTest {

	/** Clicks the row of the lesson whose name starts with name, as a user taps it. */
	private static void clickRow(LessonSelectActivity sel, String name) {
		ListView list = (ListView) sel.findViewById(R.id.lessons);
		// Names are trimmed before matching, so blanks around a row's text do not prevent a match.
		// The first matching row wins.
		for (int i = 0; i < sel.names.size(); i++)
			if (sel.names.get(i).trim().startsWith(name)) {
				// The row view comes from the adapter, so the item click gets a real view,
				// position and id, just as a tap would.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError("no row " + name + " in " + sel.names);
	}

	@Test
	public void diagramOfChosenLessonsIsDrawnAndSavedAsImage() {
		SportyApplication app = LessonToolsData.programAndPerson();
		Lesson ball = LessonToolsData.lesson(app, "Ball");
		// Two results for the Ball lesson are recorded before the person's lessons are loaded, so
		// the diagram has data once Ball is chosen.
		app.addHistory("30", ball, true, false, app.selectedPerson());
		app.addHistory("20", ball, false, false, app.selectedPerson());
		app.loadLessonsForSelectedPerson();

		ActivityController<DiagramActivity> dc = Robolectric.buildActivity(DiagramActivity.class).setup();
		DiagramActivity dia = dc.get();
		shadowOf(dia).clickMenuItem(R.id.lesson_select);
		// The menu item starts LessonSelectActivity for a result. The same intent is used to build
		// that activity and later to deliver its result back to the diagram.
		Intent started = shadowOf(dia).getNextStartedActivityForResult().intent;
		assertEquals(LessonSelectActivity.class.getName(), started.getComponent().getClassName());

		LessonSelectActivity sel = Robolectric.buildActivity(LessonSelectActivity.class, started).setup().get();
		assertEquals("DIA", sel.itemSel);
		clickRow(sel, "Ball");
		// The back press ends the selection with RESULT_OK. The clicked id must already be in the
		// person's DIA list for this program.
		sel.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		ArrayList<?> ids = (ArrayList<?>) app.selectedPerson().getSettings().get("DIAids(" + app.selectedProgram().getId() + ")");
		assertTrue(ids.contains(ball.getId()));

		// The result is delivered with the original request intent. After that, sdlist must hold 2
		// entries.
		shadowOf(dia).receiveResult(started, Activity.RESULT_OK, null);
		assertEquals(2, dia.sdlist.size());

		shadowOf(dia).clickMenuItem(R.id.save_image);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(toast, toast.startsWith(dia.getString(R.string.dia_info3)));
		// The toast ends with the saved file's path after its last blank. The file must not be
		// empty, its name must end with the program name, and it must lie in the public Sport-Ii
		// directory.
		File jpeg = new File(toast.substring(toast.lastIndexOf(' ') + 1).trim());
		assertTrue(jpeg.getPath(), jpeg.length() > 0 && jpeg.getName().endsWith("Testprogramm.jpeg"));
		assertEquals(Environment.getExternalStoragePublicDirectory("Sport-Ii"), jpeg.getParentFile());
		dc.destroy();
	}

	@Test
	public void hiddenLessonsLeaveTheLessonSpinnersButNotAllLessonsCanBeHidden() {
		SportyApplication app = LessonToolsData.programAndPerson();
		// In HIDDEN mode each clicked row adds its lesson id to the program's HIDDEN list. Below,
		// hiding Ball removes Werfen from group Kraft, while Springen stays.
		app.setItemSelector("HIDDEN");
		LessonSelectActivity sel = Robolectric.buildActivity(LessonSelectActivity.class).setup().get();
		assertEquals(sel.getString(R.string.hideselected), ((android.widget.TextView) sel.findViewById(R.id.infotext)).getText().toString());

		clickRow(sel, "Ball");
		assertTrue(app.selectedProgram().getDisplayObjects().get("Kraft").getDisplayObjects().containsKey("Springen"));
		assertFalse(app.selectedProgram().getDisplayObjects().get("Kraft").getDisplayObjects().containsKey("Werfen"));
		ArrayList<?> ids = (ArrayList<?>) app.selectedPerson().getSettings().get("HIDDENids(" + app.selectedProgram().getId() + ")");
		assertEquals(1, ids.size());

		// Hiding 800 m brings the list to two ids. Hiding Weitsprung as well is refused with the
		// gui_sell_entries2 dialog, and the list stays at two, so not every lesson may be hidden.
		clickRow(sel, "800 m");
		clickRow(sel, "Weitsprung");
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sel.getString(R.string.gui_sell_entries2), shadowOf(refused).getMessage().toString());
		ids = (ArrayList<?>) app.selectedPerson().getSettings().get("HIDDENids(" + app.selectedProgram().getId() + ")");
		assertEquals(2, ids.size());
	}
}
