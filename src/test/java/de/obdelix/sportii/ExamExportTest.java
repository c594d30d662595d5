/*
 * Exports the examiner's results as CSV through the document picker, then shares them through the
 * file provider. One value is entered by dialog for person 1001 in the Weitsprung lesson. Both the
 * exported file and the shared file must end with that result line.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExamExportTest extends ExamData {

	/** Export through the document picker, then share through the file provider. */
	@Test
	public void exportAndShare() throws Exception {
		ExaminerLessonsActivity a = ExamData.ready("Adler, Anna (1001)");
		ExamData.enterByDialog(a);
		// The expected line holds the person id, the lesson cid 201 from LESSONS, value 400,
		// today's date in dDateOnly4 format, the examiner code and the location name, and ends
		// with CRLF.
		String line = "1001;201;400;" + SportyApplication.dDateOnly4.format(new Date()) + ";SB;Sportplatz Nord\r\n";

		shadowOf(a).clickMenuItem(R.id.export_exam);
		ExamData.idle();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		// The started intent carries the create-document intent in EXTRA_INTENT, so the action is
		// checked on the inner intent.
		Intent create = picker.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		File target = new File(ExamData.app().getFilesDir(), "rueck.csv");
		// An empty file in the app's files directory takes the place of the document a user would
		// choose. Its content Uri is handed back as the picker's result, and the export writes
		// into it.
		target.createNewFile();
		Uri uri = FileProvider.getUriForFile(a, "de.obdelix.sportii.provider", target);
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		ExamData.idle();
		String csv = new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
		assertEquals(true, csv.startsWith("1;"));
		assertEquals(true, csv.endsWith(";\r\n" + line));

		shadowOf(a).clickMenuItem(R.id.share_exam);
		ExamData.idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Removing the last path segment must leave the provider authority plus external_files.
		// The shared copy is then read from getExternalFilesDir under that segment.
		assertEquals("content://de.obdelix.sportii.provider/external_files/", stream.toString().replace(stream.getLastPathSegment(), ""));
		File shared = new File(a.getExternalFilesDir(null), stream.getLastPathSegment());
		assertEquals(true, new String(Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8).endsWith(line));
	}
}
