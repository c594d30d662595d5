/*
 * Enters exam values on the examiner screen in two ways, through the value dialog and through the
 * on-screen keypad. It checks the stored result row, the success entry and the line written to the
 * results log file. A second test removes the log charset property before entering, and checks
 * that the line is still written and readable as UTF-8.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.PreferenceManager;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamValueTest extends ExamData {

	/** A value by the dialog and one by the keypad, each an ATH2LES row with points, success and log line. */
	@Test
	public void enterByDialogAndKeypad() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		SportyApplication app = ExamData.app();
		ExamData.enterByDialog(a); // initial 300, first digit raised to 4
		// Success entries are keyed by the lesson's examiner id plus suffixes. Between the two
		// persons here, only the last suffix differs.
		String lessonKey = app.getExaminerIds().get("L" + app.selectedLesson().getId());
		assertTrue(ExamData.results(), ExamData.results().endsWith("1#400|;cid=201;pts=3;exam=SB;loc=Sportplatz Nord#1\n"));
		assertTrue(app.successMap.contains(lessonKey + "-1-1"));

		// The keypad is used only while this preference is on, so it is set before the next person
		// is chosen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("usekeypad", true).commit();
		ExamData.select((android.widget.Spinner) a.findViewById(R.id.persons), "Berg, Bernd (1002)");
		// On screens below size 2 the keypad is not shown at once; tapping the value field opens
		// it.
		if (app.getScreenSize() < 2) {
			a.findViewById(R.id.ownvalue).performClick();
			ExamData.idle();
		}
		for (int key : new int[] { R.id.button11, R.id.button4, R.id.button13, R.id.button12 }) // 3 8 0 go
			a.findViewById(key).performClick();
		ExamData.idle();
		assertTrue(ExamData.results(), ExamData.results().endsWith("2#380|cid=201;pts=2;exam=SB;loc=Sportplatz Nord#1\n"));
		assertTrue(app.successMap.contains(lessonKey + "-1-2"));

		// The log is read from the public Sport-Ii folder as UTF-8. Its fields are separated by
		// semicolons.
		File log = new File(Environment.getExternalStoragePublicDirectory("Sport-Ii"), "2025_06_01_10_00_00.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Ergebniseingabe;") && text.contains("Berg, Bernd (1002);380; 201; 2; SB; Sportplatz Nord;"));
	}

	/** A program without a log charset (prop6.v) logs in the default charset. */
	@Test
	public void entryIsLoggedWithoutCharsetSetting() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		// Without prop6.v the log uses the default charset, and the line is still found when read
		// as UTF-8.
		ExamData.app().selectedProgram().getProperty().removeProperty("prop6.v");
		ExamData.enterByDialog(a);
		File log = new File(Environment.getExternalStoragePublicDirectory("Sport-Ii"), "2025_06_01_10_00_00.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Adler, Anna (1001);400|; 201; 3;"));
	}
}
