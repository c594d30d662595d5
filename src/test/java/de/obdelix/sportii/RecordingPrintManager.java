package de.obdelix.sportii;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the print spooler, which doesn't run under Robolectric: keeps the job handed to PrintManager.print. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
	public static String jobName;
	public static PrintDocumentAdapter adapter;

	@Implementation
	protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
		jobName = name;
		adapter = documentAdapter;
		return null;
	}
}
