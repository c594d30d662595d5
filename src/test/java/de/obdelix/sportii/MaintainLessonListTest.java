/*
 * Robolectric tests that drive the lesson-list screen as a user would, then check what it shows
 * and what lands in the LESSONS and PROGRAMS tables. Each test seeds a program and a person with
 * LessonToolsData.programAndPerson before building the activity, so the list starts from that
 * data. The helpers are used in a fixed order: longPress opens a row's context menu and clicks
 * menu items by id, ok confirms the dialog that follows, and back raises the save prompt. Changes
 * reach the database only after that prompt is confirmed. Every helper ends with settle, so posted
 * UI work has run before the next assertion.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdelix.sportii.lite.R;

/** Maintaining the lesson list (MaintainLessonListActivity). */
@RunWith(RobolectricTestRunner.class)
public class MaintainLessonListTest {

	/**
	 * Advances the paused main looper by 100 ms, which runs queued tasks and any delayed ones due
	 * in that window, such as dialog display and list refreshes.
	 */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Returns the first index whose text contains the needle once spaces are removed, so needles
	 * must be written without spaces ("T:>=25"). The thrown error lists every row, so a bare call
	 * to row works as an assertion.
	 */
	private static int row(MaintainLessonListActivity a, String text) {
		for (int i = 0; i < a.names.size(); i++)
			if (a.names.get(i).replace(" ", "").contains(text))
				return i;
		throw new AssertionError("no row " + text + " in " + a.names);
	}

	/** Long-presses the row and picks the context menu items (a submenu item after its submenu), as a user would. */
	private static void longPress(MaintainLessonListActivity a, String rowText, int... itemIds) {
		settle();
		ListView lv = a.getListView();
		// Scrolling to the row makes sure it is laid out; getChildAt only covers visible children,
		// hence the offset by the first visible position below.
		lv.setSelection(row(a, rowText));
		settle();
		// In Robolectric the context menu appears as an AlertDialog whose list adapter holds the
		// MenuItems, which the loop below searches by id.
		assertTrue(lv.getChildAt(row(a, rowText) - lv.getFirstVisiblePosition()).showContextMenu());
		// Each id is looked up in the newest dialog, because clicking a submenu item opens a new
		// dialog. A submenu id must therefore come before the ids of its items.
		for (int id : itemIds) {
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			ListAdapter items = menu.getListView().getAdapter();
			int pos = -1;
			// pos keeps the last matching position and stays -1 when the id is absent, which fails
			// the assertion below.
			for (int i = 0; i < items.getCount(); i++)
				if (((MenuItem) items.getItem(i)).getItemId() == id)
					pos = i;
			assertTrue("menu item missing", pos >= 0);
			shadowOf(menu).clickOnItem(pos);
		}
		settle();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Sends both down and up, because Activity handles Back on the key-up of a tracked key-down;
	 * an up event alone does nothing.
	 */
	private static void back(MaintainLessonListActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	private static long count(SportyApplication app, String where) {
		// The condition is pasted in as raw SQL; callers pass "1=1" to count every lesson.
		return DatabaseUtils.longForQuery(app.getDB(), "SELECT count(*) FROM LESSONS WHERE " + where, null);
	}

	@Test
	public void expandAndCollapseActOnTheLongPressedRow() {
		LessonToolsData.programAndPerson();
		// The seeded list opens with three rows, the program row and one row per lesson group. "+"
		// marks a collapsed row and "-" an expanded one.
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		assertEquals(3, a.names.size());
		// Expanding Kraft adds its two child rows, 3 + 2 = 5.
		longPress(a, "+Kraft", R.id.expandcollapse, R.id.expand);
		assertEquals(5, a.names.size());
		longPress(a, "-Kraft", R.id.expandcollapse, R.id.collapse);
		assertEquals(3, a.names.size());
		longPress(a, "+Ausdauer", R.id.expandcollapse, R.id.expandall);
		assertTrue(a.names.toString(), a.names.get(row(a, "800m")).contains("800 m"));
		// Records the row count after expandall so the last assertion can show it opened more
		// levels than the single expand did (more than 5).
		int open = a.names.size();
		longPress(a, "-Testprogramm", R.id.expandcollapse, R.id.collapseall);
		assertEquals(1, a.names.size());
		// Only the three top rows come back, showing that collapseall also closed the groups
		// beneath the program.
		longPress(a, "+Testprogramm", R.id.expandcollapse, R.id.expand);
		assertEquals(3, a.names.size());
		assertTrue(open > 5);
	}

	@Test
	public void lessonAddedBelowALessonIsSavedAfterThePromptOnBack() {
		SportyApplication app = LessonToolsData.programAndPerson();
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		longPress(a, "-Testprogramm", R.id.expandcollapse, R.id.expandall);
		// The new lesson is added below the long-pressed lesson and takes its group, subgroup and
		// lesson name (Kraft/Werfen/Ball), as the database check at the end shows.
		longPress(a, "T:>=25", R.id.addlesson);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.ageMinSpinner)).setSelection(10);
		((Spinner) d.findViewById(R.id.ageMaxSpinner)).setSelection(12);
		((EditText) d.findViewById(R.id.target)).setText("30");
		ok(d);
		// row throws when the new row is missing, so this line fails unless a row with ages 10-12
		// and target 30 exists.
		assertTrue(a.names.toString(), a.names.get(row(a, "10-12;T:>=30")) != null);

		// Nothing is stored yet. Back asks whether to save, under the prgmt_info3 title, and only
		// OK writes the lesson and finishes.
		back(a);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.prgmt_info3), shadowOf(prompt).getTitle().toString());
		ok(prompt);
		assertTrue(a.isFinishing());
		assertEquals(1, count(app, "lessongroup='Kraft' AND lessonsubgroup='Werfen' AND lesson='Ball' AND agemin=10 AND agemax=12 AND target='30' AND targettype=1"));
	}

	@Test
	public void programSettingsShowTheRuleOfTheChosenLevelAndAreSaved() {
		SportyApplication app = LessonToolsData.programAndPerson();
		// Sets a property key that the settings dialog does not edit, to check that saving keeps
		// it.
		app.selectedProgram().getProperty().setIntProperty("grr", -1);
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		longPress(a, "-Testprogramm", R.id.maintainprogram);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Lets the dialog finish setting up its spinners before the level is changed.
		settle();
		((Spinner) d.findViewById(R.id.speclevel)).setSelection(1);
		// Lets the level spinner's selection listener run; it sets the mode spinner to position 3
		// and the value field to "1".
		settle();
		assertEquals(3, ((Spinner) d.findViewById(R.id.specmode)).getSelectedItemPosition());
		assertEquals("1", ((TextView) d.findViewById(R.id.xvalue)).getText().toString());

		((EditText) d.findViewById(R.id.progname)).setText("Testprogramm neu");
		((Spinner) d.findViewById(R.id.lersp)).setSelection(2);
		((EditText) d.findViewById(R.id.ler)).setText("2");
		ok(d);
		back(a);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		String props = DatabaseUtils.stringForQuery(app.getDB(), "SELECT name || '|' || properties1 FROM PROGRAMS", null);
		// A single row is expected. The properties text must hold the edited key (ler=2) and the
		// untouched one (grr=-1).
		assertTrue(props, props.startsWith("Testprogramm neu|") && props.contains("ler=2") && props.contains("grr=-1"));
	}

	@Test
	public void renamedProgramKeepsItsNameWhenItsSettingsAreSavedAgain() {
		SportyApplication app = LessonToolsData.programAndPerson();
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		longPress(a, "-Testprogramm", R.id.maintainprogram);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.progname)).setText("Testprogramm neu");
		ok(d);
		// row matches by substring, so "-Testprogramm" still finds the row now shown as
		// "Testprogramm neu". OK is pressed again without edits, and the name must survive this
		// second save.
		longPress(a, "-Testprogramm", R.id.maintainprogram);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		back(a);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Testprogramm neu", DatabaseUtils.stringForQuery(app.getDB(), "SELECT name FROM PROGRAMS", null));
	}

	@Test
	public void deleteUndeleteRenameChangeAndTextEditingFollowTheirRules() {
		SportyApplication app = LessonToolsData.programAndPerson();
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		longPress(a, "-Testprogramm", R.id.expandcollapse, R.id.expandall);
		// Deleting only marks the lesson; the row stays in the list and is drawn in red until
		// reversedeletion turns it white again.
		longPress(a, "T:<=4:30", R.id.deletelesson);
		ListView lv = a.getListView();
		int r = row(a, "T:<=4:30");
		assertEquals(Color.RED, ((TextView) lv.getChildAt(r - lv.getFirstVisiblePosition())).getCurrentTextColor());
		longPress(a, "T:<=4:30", R.id.reversedeletion);
		assertEquals(Color.WHITE, ((TextView) lv.getChildAt(r - lv.getFirstVisiblePosition())).getCurrentTextColor());

		// Lite: the rename dialog opens, tells so, and stores nothing, so Back finishes without a prompt.
		longPress(a, "-Kraft", R.id.renameentry);
		assertEquals(a.getString(R.string.prgmt_info7), ShadowToast.getTextOfLatestToast());
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// The group row must still be there under its old name after the Lite rename dialog.
		row(a, "-Kraft");
		back(a);
		assertTrue(a.isFinishing());

		// A fresh activity, because the first one has finished.
		MaintainLessonListActivity b = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		longPress(b, "-Testprogramm", R.id.expandcollapse, R.id.expandall);
		longPress(b, "T:>=25", R.id.maintainlesson);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The lesson dialog opens pre-filled with the lesson's current target.
		assertEquals("25", ((EditText) d.findViewById(R.id.target)).getText().toString());
		((EditText) d.findViewById(R.id.target)).setText("28");
		ok(d);
		row(b, "0-99;T:>=28");
		longPress(b, "-Testprogramm", R.id.edittexts, R.id.edittranslation);
		// The text-editing item starts EditTextActivity and sets app.maintainedit to 1.
		// PrefsEditTextTest shows that value selects the ".language" file.
		assertEquals(EditTextActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, app.maintainedit);
		back(b);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, count(app, "lesson='Ball' AND target='28'"));
	}

	@Test
	public void exportedListIsImportedAgainAfterTheLessonsWereDeleted() throws Exception {
		SportyApplication app = LessonToolsData.programAndPerson();
		MaintainLessonListActivity a = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.export);
		String toast = ShadowToast.getTextOfLatestToast();
		// The toast text ends with the export file's absolute path, which starts at its first '/'.
		java.io.File file = new java.io.File(toast.substring(toast.indexOf('/')));
		assertTrue(file.getName(), file.getName().endsWith("Testprogramm.sp-im"));
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		// The export holds a "# " program line followed by one ';'-separated line per lesson, with
		// text fields in single quotes.
		assertTrue(text, text.startsWith("# Testprogramm;") && text.contains("\n0;99;2;'Ausdauer';'Laufen';'800 m';'4:30';0;"));

		longPress(a, "-Testprogramm", R.id.deletelessons);
		back(a);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// After deletelessons and the confirmed save, the table holds no lessons at all.
		assertEquals(0, count(app, "1=1"));

		MaintainLessonListActivity b = Robolectric.buildActivity(MaintainLessonListActivity.class).setup().get();
		// With no lessons left, only the program row is listed.
		assertEquals(1, b.names.size());
		shadowOf(b).clickMenuItem(R.id.import1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The import dialog preselects the file just exported.
		assertEquals(file.getName(), ((Spinner) d.findViewById(R.id.spinner1)).getSelectedItem());
		ok(d);
		back(b);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		// Lite reads the first three lines: the program line and two lessons.
		assertEquals(2, count(app, "1=1"));
		assertEquals(1, count(app, "lessongroup='Ausdauer' AND lessonsubgroup='Laufen' AND lesson='800 m' AND target='4:30' AND male=2 AND agemax=99"));
	}
}
