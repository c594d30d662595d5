/*
 * Tests the print entries of the examiner person menu by capturing the print job and spooling it
 * to a temporary PDF. RecordingPrintManager holds the captured job, and PdfWriter replaces the
 * platform PDF code with a minimal PDF writer. printMenu starts a job and spool runs the adapter
 * through layout and write, then reads the page count back from the file. Every spool needs a
 * fresh printMenu before it, because printMenu clears the captured adapter. printReports prints
 * the three standard reports, and printReportWithBarePageLine prints a custom report template.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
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

import de.obdelix.sportii.lite.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RecordingPrintManager.class, ExamPrintTest.PdfWriter.class })
public class ExamPrintTest extends ExamData {

	/**
	 * Stands in for the platform's native PDF writer, which Robolectric lacks: pages get a bitmap
	 * canvas, and writeTo writes a plain PDF with one page object per finished page.
	 */
	@Implements(PdfDocument.class)
	public static class PdfWriter {
		/**
		 * Page info of each finished page, in finishing order. writeTo emits one page object per
		 * entry, and getPages returns this same list, not a copy.
		 */
		private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

		@Implementation
		protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
			// Robolectric has no native page backing, so each page draws onto an ARGB_8888 bitmap
			// of the page size. Nothing drawn there is written out; only the page size reaches the
			// PDF.
			Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
			// PdfDocument.Page has no public constructor, so it is built by reflection from the
			// canvas and the page info.
			return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
					ClassParameter.from(PdfDocument.PageInfo.class, info));
		}

		@Implementation
		protected void finishPage(PdfDocument.Page page) {
			// Only the page info is kept, so a page that is started but never finished does not
			// count.
			pages.add(page.getInfo());
		}

		@Implementation
		protected List<PdfDocument.PageInfo> getPages() {
			return pages;
		}

		@Implementation
		protected void writeTo(OutputStream out) throws IOException {
			// Object numbers are fixed: 1 is the catalog, 2 is the page tree, and page i is object
			// i+3. For two pages the kids list therefore reads "3 0 R 4 0 R ".
			StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
			List<Integer> offsets = new ArrayList<>();
			StringBuilder kids = new StringBuilder();
			for (int i = 0; i < pages.size(); i++)
				kids.append(i + 3).append(" 0 R ");
			// Each offset is taken just before its object is appended, which gives the position
			// the cross-reference table must list for that object.
			offsets.add(pdf.length());
			pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
			offsets.add(pdf.length());
			pdf.append("2 0 obj\n<< /Type /Pages /Kids [ ").append(kids).append("] /Count ").append(pages.size()).append(" >>\nendobj\n");
			for (int i = 0; i < pages.size(); i++) {
				offsets.add(pdf.length());
				pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(pages.get(i).getPageWidth())
						.append(' ').append(pages.get(i).getPageHeight()).append("] >>\nendobj\n");
			}
			int xref = pdf.length();
			// The table has one entry per object plus the required free entry 0. With two pages
			// there are 4 offsets, so the header reads "0 5".
			pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
			for (int o : offsets)
				pdf.append(String.format("%010d 00000 n \n", o));
			pdf.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
			// ISO-8859-1 maps each char to one byte, so the character offsets recorded above are
			// also the byte offsets in the file.
			out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
		}

		@Implementation
		protected void close() {
		}
	}

	private ExaminerLessonsActivity a;

	/** Chooses "Drucken: <report>" from the person menu. */
	private void printMenu(String report) {
		// Cleared first so that spool fails if the menu choice starts no new job, instead of
		// silently reusing the previous report's adapter.
		RecordingPrintManager.adapter = null;
		ExamData.personMenu(a, "Drucken: " + report);
	}

	/** Lays out and writes the captured job as the spooler does; returns the pages of the PDF. */
	private int spool(PageRange... ranges) throws Exception {
		// Lays the document out on A4 at 300 dpi with no margins.
		PrintAttributes attr = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
				.setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
		PrintDocumentInfo[] info = new PrintDocumentInfo[1];
		// The calls follow the print framework's order: onStart, onLayout, onWrite, onFinish.
		// info[0] is read later, so the adapter must report the layout as finished before onLayout
		// returns.
		RecordingPrintManager.adapter.onStart();
		RecordingPrintManager.adapter.onLayout(null, attr, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
			@Override
			public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
				info[0] = i;
			}
		}, new Bundle());
		File pdf = File.createTempFile("report", ".pdf");
		boolean[] written = new boolean[1];
		ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_WRITE);
		// No ranges means the whole document; explicit ranges model a spooler that asks for only
		// part of it.
		RecordingPrintManager.adapter.onWrite(ranges.length == 0 ? new PageRange[] { PageRange.ALL_PAGES } : ranges, fd, new CancellationSignal(),
				new PrintDocumentAdapter.WriteResultCallback() {
					@Override
					public void onWriteFinished(PageRange[] pages) {
						written[0] = true;
					}
				});
		RecordingPrintManager.adapter.onFinish();
		// The write must have reported completion by the time onFinish returns.
		assertEquals(true, written[0]);
		String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		// The page count comes from /Count in the page tree object, not from counting /Page
		// entries.
		Matcher m = Pattern.compile("/Type\\s*/Pages\\b[^>]*/Count\\s+(\\d+)").matcher(content);
		assertEquals(content, true, m.find());
		int pages = Integer.parseInt(m.group(1));
		// Only a full write must match the page count that the layout announced.
		if (ranges.length == 0)
			assertEquals(info[0].getPageCount(), pages);
		return pages;
	}

	/** The three kinds of report from the person menu, each printed as a PDF with one page per person. */
	@Test
	public void printReports() throws Exception {
		a = ExamData.ready("Adler, Anna (1001)");
		printMenu("Urkunde");
		assertEquals("Sport-ii Lite Urkunde", RecordingPrintManager.jobName);
		// With Anna chosen, the certificate comes out as a single page.
		assertEquals(1, spool());

		printMenu("Altersliste");
		// The age list first opens an options dialog, and it prints only after OK. Idling the
		// looper then lets the print job start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertEquals(1, spool());

		printMenu("Teilnehmerliste");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The option check box has view id 0 and starts checked. Clearing it prints every person,
		// which gives two pages here.
		CheckBox onlySelected = (CheckBox) d.findViewById(0);
		assertEquals(true, onlySelected.isChecked());
		onlySelected.setChecked(false);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ExamData.idle();
		assertEquals(2, spool());
		assertEquals(1, spool(new PageRange(1, 1))); // the spooler may ask for single pages
	}

	/** A template line without "=" (a page with default settings) still builds and prints the report. */
	@Test
	public void printReportWithBarePageLine() throws Exception {
		a = ExamData.ready("Adler, Anna (1001)");
		// The report file defines one report, "Blatt", whose page line has no "=" settings.
		// Reloading the program's reports makes it appear in the person menu.
		ExamData.app().saveLocalFile(ExamData.KEY + ".report", "@@name=Blatt;type=LZ\npage\n..text=Blatt;left=2cm;top=2cm\n");
		ExamData.app().loadProgramReports(ExamData.app().selectedProgram());
		printMenu("Blatt");
		assertEquals(1, spool());
	}
}
