/*
 * Prints a Report through the Android print framework. onLayout stores the new attributes,
 * rebuilds the report and reports its page count. onWrite then draws only the pages inside the
 * requested ranges into a PrintedPdfDocument that uses those stored attributes.
 */
package de.obdelix.sportii;

import java.io.FileOutputStream;
import java.io.IOException;

import android.content.Context;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import de.obdelix.report.Report;

/**
 * Hands a report to the print framework: onLayout builds the report and reports its page count,
 * onWrite draws the requested pages into a PDF and writes it to the destination.
 */
public class SportyPrintDocumentAdapter extends PrintDocumentAdapter {
	private Context context;
	private Report report;
	private PrintAttributes attributes;
	/**
	 * Set by onLayout, so it bounds the page loop in onWrite.
	 */
	private int totalPages;

	public SportyPrintDocumentAdapter(ExaminerLessonsActivity activity, Report report) {
		this.context = activity;
		this.report = report;
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}
		attributes = newAttributes;
		report.buildReport();
		totalPages = report.getTotalPages();
		if (totalPages > 0) {
			PrintDocumentInfo info = new PrintDocumentInfo.Builder("report.pdf")
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(totalPages)
					.build();
			// The second argument is true when the attributes changed, which tells the framework
			// that the content has to be written again.
			callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
		} else {
			// A report with no pages fails the layout, so no write follows.
			callback.onLayoutFailed("Keine Seiten");
		}
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
		PrintedPdfDocument pdfDocument = new PrintedPdfDocument(context, attributes);
		try {
			for (int i = 0; i < totalPages; i++) {
				// Page numbers are kept as the report's own; with ranges 0-1 and 4-4 out of 6
				// pages, pages 0, 1 and 4 are drawn.
				if (!containsPage(pages, i)) {
					continue;
				}
				if (cancellationSignal.isCanceled()) {
					callback.onWriteCancelled();
					return;
				}
				PdfDocument.Page page = pdfDocument.startPage(i);
				report.drawPage(i, page);
				pdfDocument.finishPage(page);
			}
			pdfDocument.writeTo(new FileOutputStream(destination.getFileDescriptor()));
		} catch (IOException e) {
			callback.onWriteFailed(e.toString());
			return;
		} finally {
			// The document is closed on every path, including the return after a cancel.
			pdfDocument.close();
		}
		// The requested ranges are reported back as written.
		callback.onWriteFinished(pages);
	}

	private static boolean containsPage(PageRange[] pages, int page) {
		for (PageRange range : pages) {
			if (range.getStart() <= page && page <= range.getEnd()) {
				return true;
			}
		}
		return false;
	}
}
