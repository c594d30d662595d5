/*
 * Checks that printing the lessons overview loads an HTML page into a WebView and, once the page
 * has finished loading, hands that WebView's print adapter to the PrintManager. No print spooler
 * or browser engine runs under Robolectric. The test installs a PrintManager backed by a recording
 * stub, then swaps the WebView's engine for a proxy that only makes a print adapter. Clicking
 * print loads the page without printing; only the onPageFinished callback starts the job. It then
 * checks the job's name, adapter and package, and that the activity has dropped its WebView.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import de.obdelix.sportii.lite.R;

/** Printing an overview hands a WebView's print adapter to the PrintManager (no print spooler runs here). */
@RunWith(RobolectricTestRunner.class)
public class OverviewPrintTest {

	/** Stands in for the system print spooler: records the jobs the PrintManager hands it. */
	static class RecordingSpooler extends IPrintManager.Default {
		/**
		 * One entry per print call: job name, the adapter passed in, and the calling package, in
		 * that order.
		 */
		final List<Object[]> jobs = new ArrayList<>();

		@Override
		public Bundle print(String printJobName, IPrintDocumentAdapter adapter, PrintAttributes attributes, String packageName, int appId, int userId) {
			jobs.add(new Object[] { printJobName, adapter, packageName });
			return null;
		}
	}

	@Test
	public void printedOverviewGoesToThePrintManager() throws Exception {
		LessonToolsData.programAndPerson();
		LessonsOverviewActivity a = Robolectric.buildActivity(LessonsOverviewActivity.class).setup().get();
		RecordingSpooler spooler = new RecordingSpooler();
		((ShadowContextImpl) Shadow.extract(a.getBaseContext())).setSystemService(Context.PRINT_SERVICE, new PrintManager(a, spooler, 0, 0));

		// Menu slot 1 only loads the page; the job count stays 0 until the page reports that it
		// has finished.
		a.findViewById(R.id.textViewMenu1).performClick();
		// mWebView is private to the superclass OverviewActivity, so it is read reflectively.
		Field f = OverviewActivity.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		WebView page = (WebView) f.get(a);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<b>Ball</b>: <i>25</i>") && html.endsWith("</body></html>"));
		assertEquals(0, spooler.jobs.size());

		// No browser engine runs here: the WebView's engine is replaced by one that only makes a print adapter.
		PrintDocumentAdapter engineAdapter = new PrintDocumentAdapter() {
			@Override
			public void onLayout(PrintAttributes o, PrintAttributes n, CancellationSignal c, LayoutResultCallback cb, Bundle extras) {
			}

			@Override
			public void onWrite(PageRange[] pages, ParcelFileDescriptor dest, CancellationSignal c, WriteResultCallback cb) {
			}
		};
		// mProvider is the WebView's engine. The proxy returns the fixed adapter for
		// createPrintDocumentAdapter and null for every other call.
		Field engine = WebView.class.getDeclaredField("mProvider");
		engine.setAccessible(true);
		engine.set(page, Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[] { WebViewProvider.class },
				(proxy, m, args) -> "createPrintDocumentAdapter".equals(m.getName()) ? engineAdapter : null));

		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
		assertEquals(1, spooler.jobs.size());
		assertEquals(a.getString(R.string.app_name) + " Document", spooler.jobs.get(0)[0]);
		// PrintManager wraps the adapter before passing it to the spooler. The wrapper's
		// mDocumentAdapter field holds the original, which must be the same object.
		Field handed = spooler.jobs.get(0)[1].getClass().getDeclaredField("mDocumentAdapter");
		handed.setAccessible(true);
		assertSame(engineAdapter, handed.get(spooler.jobs.get(0)[1]));
		assertEquals(a.getPackageName(), spooler.jobs.get(0)[2]);
		// After printing, the activity no longer holds the WebView.
		assertNull(f.get(a));
	}
}
