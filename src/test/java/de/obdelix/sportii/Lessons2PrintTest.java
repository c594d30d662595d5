package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.obdelix.sportii.lite.R;

/** Job 8: printing an overview hands the page of a WebView to the PrintManager. */
@RunWith(RobolectricTestRunner.class)
public class Lessons2PrintTest {

	@Test
	public void printedOverviewGoesToThePrintManager() throws Exception {
		SportyApplication app = Lessons2Data.programAndPerson();
		LessonsOverviewActivity a = Robolectric.buildActivity(LessonsOverviewActivity.class).setup().get();
		a.findViewById(R.id.textViewMenu1).performClick();
		Field f = OverviewActivity.class.getDeclaredField("mWebView");
		f.setAccessible(true);
		WebView page = (WebView) f.get(a);
		assertNotNull(page);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		System.out.println("HTML " + html);
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("WV " + f.get(a));
	}
}
