/*
 * Tests two reactions of SportyPreferenceActivity while ClubServerRule runs a club server for each
 * test. Turning on UUID validity is answered by a dialog and undone, and changing the calendar
 * update interval resets the last-update time. The rule sets the connector URL before setUp and
 * clears it after each test, so the server can be reached only inside a test method.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import de.obdelix.calendareditor.ClubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The calendar's and the club server's preferences. */
@RunWith(RobolectricTestRunner.class)
public class CalPreferencesTest {
	SportyApplication app;
	@Rule
	public ClubServerRule club = new ClubServerRule();
	SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		app = (SportyApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void uuidCheckIsRefusedByTheClubServerAndTheEditionStaysLite() throws Exception {
		SportyPreferenceActivity activity = Robolectric.buildActivity(SportyPreferenceActivity.class).setup().get();
		CheckBoxPreference uuid = (CheckBoxPreference) activity.findPreference("uuidvalidity");
		uuid.performClick(activity.getPreferenceScreen());
		AlertDialog d = null;
		// Up to 400 rounds of 20 ms, about 8 s, give the club server request time to finish. Each
		// round idles the main looper so that posted results and dialogs appear. The loop stops at
		// the first dialog whose message mentions UUID.
		for (int i = 0; i < 400 && (d == null || !shadowOf(d).getMessage().toString().contains("UUID")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			d = ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(shadowOf(d).getMessage().toString().contains("UUID"));
		assertFalse(uuid.isChecked());
		assertEquals("0", prefs.getString("uuidvalidityvalue", "0"));
		assertEquals(0, SportyApplication.sportIiMode);
		assertFalse(app.hasFeature("calendar"));
	}

	@Test
	public void changingTheUpdateIntervalMakesEveryCalendarDueAgain() {
		// A current timestamp for the calendar named club makes the later reset to 0 visible. The
		// activity is set up before the interval changes, so the change happens while the
		// preference screen exists.
		prefs.edit().putLong("lastCalendarUpdateclub", System.currentTimeMillis()).commit();
		Robolectric.buildActivity(SportyPreferenceActivity.class).setup();
		prefs.edit().putString("calendarUpdateIntervall", "7").commit();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, prefs.getLong("lastCalendarUpdateclub", -1));
	}
}
