package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.CheckBox;
import android.widget.ListView;

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExamPrintTest.PrintSpooler.class)
public class ExamPrintTest {

	/** Stands in for the print spooler: keeps the job handed to PrintManager.print. */
	@Implements(PrintManager.class)
	public static class PrintSpooler {
		static String jobName;
		static PrintDocumentAdapter adapter;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
			jobName = name;
			adapter = documentAdapter;
			return null;
		}
	}

	private ExaminerLessonsActivity a;

	/** Chooses "Drucken: <report>" from the person menu. */
	private void printMenu(String report) {
		PrintSpooler.adapter = null;
		a.findViewById(R.id.modifyperson).performClick();
		ExamData.idle();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (("Drucken: " + report).equals(list.getItemAtPosition(i))) {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
				ExamData.idle();
				return;
			}
		throw new AssertionError("no print item " + report);
	}

	/** Lays out and writes the captured job as the spooler does; returns the pages of the PDF. */
	private int spool() throws Exception {
		PrintAttributes attr = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		PrintSpooler.adapter.onStart();
		PrintSpooler.adapter.onLayout(null, attr, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
				info[0] = i;
			}
		}, new Bundle());
		File pdf = File.createTempFile("report", ".pdf");
		boolean[] written = new boolean[1];
		try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE)) {
			PrintSpooler.adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
					new PrintDocumentAdapter.WriteResultCallback() {
						@Override
						public void onWriteFinished(PageRange[] pages) {
							written[0] = true;
						}
					});
		}
		PrintSpooler.adapter.onFinish();
		assertEquals(true, written[0]);
		String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		System.out.println("PDF " + pdf.length() + " " + content.substring(0, Math.min(200, content.length())));
		Matcher m = Pattern.compile("/Type\\s*/Page[^s]").matcher(content);
		int pages = 0;
		while (m.find())
			pages++;
		assertEquals(info[0].getPageCount(), pages);
		return pages;
	}

	/** Job 7: the three kinds of report from the person menu, each printed as a PDF with one page per person. */
	@Test
	public void printReports() throws Exception {
		a = ExamData.ready("Adler, Anna (1001)");
		printMenu("Urkunde");
		assertEquals("Sport-ii Lite Urkunde", PrintSpooler.jobName);
		assertEquals(1, spool());

		printMenu("Altersliste");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertEquals(1, spool());

		printMenu("Teilnehmerliste");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox onlySelected = (CheckBox) d.findViewById(0);
		assertEquals(true, onlySelected.isChecked());
		onlySelected.setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertEquals(2, spool());
	}
}
