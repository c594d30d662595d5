/*
 * Tests the text editor opened from the lesson list. The editor loads the local file chosen by
 * app.maintainedit (0 to 3 map to .info, .language, .prop and .notes), and Back decides whether to
 * save. If the text has changed, Back asks: the positive button saves and finishes, neutral keeps
 * editing, and negative finishes without saving. An unchanged text finishes at once with no
 * dialog.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.obdelix.sportii.lite.R;

/** Editing a program's text files as the lesson list opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class PrefsEditTextTest {

	/**
	 * maintainedit must be set before the activity is built, because the editor picks its file
	 * when it is created.
	 */
	private static EditTextActivity open(SportyApplication app, int what) {
		app.maintainedit = what;
		return Robolectric.buildActivity(EditTextActivity.class).setup().get();
	}

	private static EditText editor(EditTextActivity a) {
		return (EditText) a.findViewById(R.id.editText);
	}

	private static AlertDialog back(EditTextActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns the newest dialog, or null if none was ever shown, which is how "no prompt" is
		// detected.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void editedTextsAreSavedOnBackAndReadAgain() {
		SportyApplication app = PrefsTestData.programAndPerson("Max");
		String[] suffix = { ".info", ".language", ".prop", ".notes" };
		for (int what = 0; what < 4; what++) {
			app.saveLocalFile(PrefsTestData.KEY + suffix[what], "alt " + what);
			EditTextActivity a = open(app, what);
			assertEquals("alt " + what, editor(a).getText().toString());
			editor(a).setText("neu " + what);
			back(a).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(a.isFinishing());
			assertEquals("neu " + what, app.loadLocalFile(PrefsTestData.KEY + suffix[what]));
			// A newly opened editor must read back the saved text.
			assertEquals("neu " + what, editor(open(app, what)).getText().toString());
		}
		// the changed info text is what "about the program" shows
		AboutProgramActivity about = Robolectric.buildActivity(AboutProgramActivity.class).setup().get();
		assertTrue(((android.widget.TextView) about.findViewById(R.id.overviewText1)).getText().toString().startsWith("neu 0"));
	}

	@Test
	public void backWithoutChangeOrWithIgnoreSavesNothing() {
		SportyApplication app = PrefsTestData.programAndPerson("Max");
		app.saveLocalFile(PrefsTestData.KEY + ".info", "alt");
		// Clears dialogs left over from earlier tests, so the null check below really means that
		// Back showed no prompt.
		ShadowAlertDialog.reset();
		EditTextActivity a = open(app, 0);
		assertNull(back(a));
		assertTrue(a.isFinishing());

		a = open(app, 0);
		editor(a).setText("neu");
		AlertDialog ask = back(a);
		// Neutral closes the question but keeps the editor open with the changed text, so the next
		// Back asks again.
		ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		back(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals("alt", app.loadLocalFile(PrefsTestData.KEY + ".info"));
	}
}
