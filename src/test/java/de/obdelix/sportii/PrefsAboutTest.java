/*
 * Tests the two "about" screens. The app screen shows the edition name and, on a long press, a
 * state dialog. The program screen normally shows the program's info text and an age table. When
 * input is disabled, or for a person named "HF1*", it shows a diagnostic log view instead, and
 * that view can share, print and delete the log. Printing is checked through
 * RecordingPrintManager, registered as a shadow, whose static jobName holds the last job title.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.file.Files;

/** About the app and about the program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class PrefsAboutTest {

	private static String text(android.app.Activity a) {
		return ((TextView) a.findViewById(R.id.overviewText1)).getText().toString();
	}

	@Test
	public void aboutAppShowsEditionAndStateDialogOnLongPress() {
		// The person's name matters: "HF1*" switches to the diagnostic view, "Max" does not.
		PrefsTestData.programAndPerson("Max");
		AboutSportyActivity activity = Robolectric.buildActivity(AboutSportyActivity.class).setup().get();
		assertTrue(text(activity).contains("Sport-ii Lite"));

		activity.findViewById(R.id.overviewText1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sport-ii-Info", shadowOf(dialog).getTitle().toString());
		String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("SportIiMode 0"));
		assertTrue(message, message.contains("Program-Properties key=" + PrefsTestData.KEY));
		assertTrue(message, message.contains("no Lesson-Props"));
	}

	@Test
	public void aboutProgramShowsInfoTextAndAgeTable() {
		SportyApplication app = PrefsTestData.programAndPerson("Max");
		// The program's info text is read from the local file named after the program key plus
		// ".info".
		app.saveLocalFile(PrefsTestData.KEY + ".info", "Das Testprogramm für Kinder und Erwachsene.");
		AboutProgramActivity activity = Robolectric.buildActivity(AboutProgramActivity.class).setup().get();
		String text = text(activity);
		assertTrue(text, text.startsWith("Das Testprogramm für Kinder und Erwachsene."));
		assertTrue(text, text.contains(activity.getString(R.string.gui_info3)));
		assertTrue(text, text.contains("Frauen:\n\u00a0\u00a0ab 18\u00a0Jahre"));
		assertTrue(text, text.contains("Männer:\n\u00a0\u00a06 - 9\u00a0Jahre"));
		// In the normal view, menu slot 5 has no label, so sharing is not offered.
		assertEquals("", ((TextView) activity.findViewById(R.id.textViewMenu5)).getText().toString());
	}

	@Test
	public void diagnosticViewSharesDeletesAndPrintsTheLog() throws Exception {
		SportyApplication app = PrefsTestData.programAndPerson("Max");
		app.logException("Test-Fehler", new IllegalStateException("kaputt"));
		// Turning input off is what selects the diagnostic view for an ordinary person.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("inputEnabled", false).commit();
		AboutProgramActivity activity = Robolectric.buildActivity(AboutProgramActivity.class).setup().get();
		String text = text(activity);
		assertTrue(text, text.startsWith("\n\nEXCEPTION.LOG\n"));
		assertTrue(text, text.contains("Test-Fehler"));
		assertTrue(text, text.contains("inputEnabled:false"));
		assertTrue(text, text.contains("EXCEPTION.LOG "));

		// share (menu slot 5)
		activity.findViewById(R.id.textViewMenu5).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The log is shared through the app's content provider as a URI under external_files, not
		// as a file path.
		assertEquals("content://de.obdelix.sportii.provider/external_files/EXCEPTION.LOG", uri.toString());
		try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("EXCEPTION.LOG", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			File shared = new File(activity.getExternalFilesDir(null), "EXCEPTION.LOG");
			// The provider reports the same size as the copy in the external files directory, and
			// that copy holds the logged exception message.
			assertEquals(shared.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
			assertTrue(new String(Files.readAllBytes(shared.toPath()), "UTF-8").contains("kaputt"));
		}

		// print (menu slot 1): the page is loaded, then handed to the print manager
		activity.findViewById(R.id.textViewMenu1).performClick();
		WebView web = ReflectionHelpers.getField(activity, "mWebView");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Test-Fehler"));
		// Simulates the page finishing to load, which is when the job is handed to the print
		// manager.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		assertEquals(activity.getString(R.string.app_name) + " Document", RecordingPrintManager.jobName);

		// delete (menu slot 3)
		activity.findViewById(R.id.textViewMenu3).performClick();
		assertEquals("EXCEPTION.LOG deleted", ShadowToast.getTextOfLatestToast());
		String log = app.loadLocalFile("EXCEPTION.LOG");
		// Deleting replaces the log's content with a "DELETED " line, so the old entries are gone.
		assertTrue(log, log.startsWith("DELETED "));
		assertTrue(log, !log.contains("kaputt"));
	}

	@Test
	public void personHF1StarGetsTheDiagnosticViewWithInputEnabled() {
		// This person name selects the diagnostic view even though input stays enabled, and the
		// share slot then has a label.
		PrefsTestData.programAndPerson("HF1*");
		AboutProgramActivity activity = Robolectric.buildActivity(AboutProgramActivity.class).setup().get();
		assertTrue(text(activity).startsWith("\n\nEXCEPTION.LOG\n"));
		assertTrue(((TextView) activity.findViewById(R.id.textViewMenu5)).getText().length() > 0);
	}
}
