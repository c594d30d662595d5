/*
 * Tests the preference screen's options menu. setUp seeds the data, builds the activity and fills
 * a RoboMenu through onCreateOptionsMenu, so menu items can be looked up by id and passed to
 * onOptionsItemSelected. The reset entry is checked to restore defaults in the stored preferences,
 * in the app state and on the screen. The two delete entries each ask a question and then report
 * how many files they removed from the public "Sport-Ii" folder.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The options menu of the preference screen. */
@RunWith(RobolectricTestRunner.class)
public class PrefsMenuTest {

	private SportyApplication app;
	private SportyPreferenceActivity activity;
	private RoboMenu menu;

	@Before
	public void setUp() {
		app = PrefsTestData.programAndPerson("Max");
		activity = Robolectric.buildActivity(SportyPreferenceActivity.class).setup().get();
		menu = new RoboMenu(activity);
		// Without this call the menu is empty and findItem finds nothing.
		activity.onCreateOptionsMenu(menu);
	}

	@Test
	public void resetRestoresDefaultsAndRunsResetSporty() {
		// choose and tap come from PrefsPreferenceActivityTest and change the preferences through
		// the screen; the tap turns input off, as the next assertion shows.
		PrefsPreferenceActivityTest.choose(activity, "displayMode", 2);
		PrefsPreferenceActivityTest.tap(activity, "inputEnabled");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putString("url", "http://127.0.0.1:9/").putString("textsize", "0").commit();
		assertFalse(app.isInputEnabled());

		activity.onOptionsItemSelected(menu.findItem(R.id.standard_props));

		assertEquals("GUL", prefs.getString("displayMode", null));
		assertEquals("3", prefs.getString("textsize", null));
		assertTrue(prefs.getBoolean("inputEnabled", false));
		// Reset also re-enables input in the app state, not only in the stored preference.
		assertTrue(app.isInputEnabled());
		assertEquals("http://training.example/", prefs.getString("url", null));
		// The checkbox on screen shows the restored value as well.
		assertTrue(((CheckBoxPreference) activity.findPreference("inputEnabled")).isChecked());
		assertEquals("Reset DONE", ShadowToast.getTextOfLatestToast());
	}

	private static void touch(File dir, String name) throws IOException {
		new FileWriter(new File(dir, name)).append("x").close();
	}

	/** Opens the menu entry, confirms its question and returns the result dialog's text. */
	private String confirm(int itemId, int titleId) {
		// The first dialog is the question, with the entry's title; confirming it brings up a
		// second dialog whose message is returned.
		activity.onOptionsItemSelected(menu.findItem(itemId));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(titleId), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(result).getMessage().toString();
	}

	@Test
	public void deleteBackupAndExportedFilesTellsHowMany() throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		dir.mkdirs();
		// Empties the folder first, so the reported counts depend only on the files created below.
		for (String f : dir.list()) {
			new File(dir, f).delete();
		}
		touch(dir, "BU_20240517_090000_Test.txt");
		touch(dir, "BU_20240518_090000_SportIiPersons.txt");
		touch(dir, "R_20240517_090000_Test.sp-all");
		touch(dir, "R_20240517_090000_Test.csv");
		touch(dir, "notes.txt");

		// Only the two "BU_" files count as backups; the export and notes files stay.
		assertEquals("Gelöschte Sicherungsdateien: 2", confirm(R.id.deleteBackupFiles, R.string.deleteBackupFiles));
		assertFalse(new File(dir, "BU_20240517_090000_Test.txt").exists());
		assertTrue(new File(dir, "R_20240517_090000_Test.sp-all").exists());

		// Only the ".sp-all" export is removed; the ".csv" file and notes.txt are not counted and
		// stay.
		assertEquals("Gelöschte Exportdateien: 1", confirm(R.id.deleteExportedFiles, R.string.deleteExportedFiles));
		assertFalse(new File(dir, "R_20240517_090000_Test.sp-all").exists());
		assertTrue(new File(dir, "R_20240517_090000_Test.csv").exists());
		assertTrue(new File(dir, "notes.txt").exists());
	}
}
