package de.obdelix.sportii;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import de.obdelix.report.Report;

/** (Skeleton: being completed.) */
public class SportyPrintDocumentAdapter extends PrintDocumentAdapter {
	public SportyPrintDocumentAdapter(ExaminerLessonsActivity activity, Report report) {
	}

	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
	}

	@Override
	public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
	}
}
