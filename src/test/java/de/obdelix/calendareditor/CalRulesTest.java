/*
 * Checks calendar rules that sit below the screens: the editor clearing its form after a save,
 * download failures leaving the list and its update stamps untouched, when a Session counts as
 * logged in, and how Entry expands repetition settings into dated instances. The server-backed
 * tests use ClubServerRule and the static helpers of CalJobsTest. The Entry tests use only the
 * model and the app's preferences and resources. setUp gives each test an empty app.calendarList.
 */
package de.obdelix.calendareditor;

import static de.obdelix.calendareditor.CalJobsTest.dialogText;
import static de.obdelix.calendareditor.CalJobsTest.idle;
import static de.obdelix.calendareditor.CalJobsTest.seedClub;
import static de.obdelix.calendareditor.CalJobsTest.start;
import static de.obdelix.calendareditor.CalJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.server.api.Session;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalRulesTest {
	SportyApplication app;
	@Rule
	public ClubServerRule club = new ClubServerRule();

	@Before
	public void setUp() throws Exception {
		app = (SportyApplication) RuntimeEnvironment.getApplication();
		// Same reset as in CalJobsTest, since several tests assert that the list is still empty or
		// count its entries.
		app.calendarList = new ArrayList<Entry>();
	}

	@Test
	public void editorShowsTheFreshEntryAfterSavingANewOne() {
		// Built without extras, the editor starts on a fresh entry.
		StartLayoutActivity ed = Robolectric.buildActivity(StartLayoutActivity.class,
				new Intent(app, StartLayoutActivity.class)).setup().get();
		idle();
		((EditText) ed.findViewById(R.id.date_what_et)).setText("Training");
		((Spinner) ed.findViewById(R.id.sp2)).setSelection(2);
		// sp2 is moved off its default position so the reset after saving shows in its selection.
		idle();
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save_entry));
		idle();
		assertEquals("Training", app.calendarList.get(0).getString(100));
		// the form now edits a new entry and must show it, not the saved one
		assertEquals("", ((EditText) ed.findViewById(R.id.date_what_et)).getText().toString());
		assertEquals(0, ((Spinner) ed.findViewById(R.id.sp2)).getSelectedItemPosition());
		((EditText) ed.findViewById(R.id.date_what_et)).setText("Spiel");
		// save_as_new_entry also appends and clears the form, giving a second entry.
		ed.onOptionsItemSelected(new RoboMenuItem(R.id.save_as_new_entry));
		assertEquals(2, app.calendarList.size());
		assertEquals("Spiel", app.calendarList.get(1).getString(100));
		assertEquals("", ((EditText) ed.findViewById(R.id.date_what_et)).getText().toString());
	}

	@Test
	public void downloadFailuresLeaveTheCalendarAndItsStampAlone() throws Exception {
		// unknown club account: the stand-in answers -2
		start("guest");
		waitFor(() -> dialogText().equals(app.getString(R.string.login_failed)));
		// wrong password: -1
		seedClub("Training");
		// A wrong value in globalProperty "club6.v" makes the login fail, as the assertion shows;
		// it is blanked again afterwards so later starts are unaffected.
		SportyApplication.globalProperty.setStringProperty("club6.v", "falsch");
		// Clearing the latest dialog makes the next waitFor see only a dialog from the new start.
		ShadowAlertDialog.reset();
		start("guest");
		waitFor(() -> dialogText().equals(app.getString(R.string.login_failed)));
		SportyApplication.globalProperty.setStringProperty("club6.v", "");
		// nothing stored under this topic: getdata answers -1
		ShadowAlertDialog.reset();
		// Topic "jugend" differs from the seeded one, so no calendar exists under it.
		Intent other = new Intent(app, CalendarMaintain.class).putExtra("de.obdelix.sportii.TOPIC", "jugend")
				.putExtra("de.obdelix.sportii.ROLE", "guest").putExtra("de.obdelix.sportii.PATH", "club")
				.putExtra("de.obdelix.sportii.REF", "1");
		Robolectric.buildActivity(CalendarMaintain.class, other).setup();
		waitFor(() -> dialogText().equals(app.getString(R.string.calendar_not_loaded)));
		// no server at all: the login fails quietly (Session shows no "no internet" dialog for it)
		club.server.stop(0);
		ShadowAlertDialog.reset();
		start("guest");
		Thread.sleep(600);
		idle();
		assertEquals("", dialogText());

		// None of the failures may change the list or write either topic's lastCalendarUpdate
		// stamp.
		assertEquals(0, app.calendarList.size());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastCalendarUpdateclub", 0));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastCalendarUpdatejugend", 0));
	}

	@Test
	public void aSessionIsLoggedInOnlyOnceTheServerTakesThePassword() throws Exception {
		seedClub("Training");
		Session s = Session.createSession(app, "sport-ii", CalJobsTest.ACCOUNT);
		// login works in the background, so the test sleeps and idles before checking; a rejected
		// password leaves the session logged out, and a later correct one logs it in.
		s.login("falsch", "owner");
		Thread.sleep(600);
		idle();
		assertFalse(s.isLoggedIn());
		s.login("vorstand", "owner");
		waitFor(s::isLoggedIn);
	}

	@Test
	public void repetitionsStopAtTheirCountOrEndDateAndFindTheNthWeekday() {
		Entry e = new Entry();
		// Dates are year*10000 + month*100 + day with zero-based months, so 5*100 + 3 is 3 June.
		e.set(1, 20300000 + 5 * 100 + 3); // from Mon 03.06.2030
		e.setDate(2); // daily
		e.setValidity(1);
		e.set(3, "5");
		// With validity 1 the count in key 3 limits the series: "5" gives 3 to 7 June.
		assertEquals(5, e.getEntryInstances().size());
		e.setValidity(2);
		e.set(2, 20300000 + 5 * 100 + 12); // until 12.06.2030
		// With validity 2 the end date in key 2 rules instead: 3 to 12 June inclusive is 10 dates.
		assertEquals(10, e.getEntryInstances().size());
		// monthly, on the second Tuesday, every month, for three dates
		e.setValidity(1);
		e.set(3, "3");
		e.setDate(8);
		e.set(18, 1);
		e.set(19, 1);
		e.set(17, "1");
		Calendar c = Calendar.getInstance();
		int month = 5;
		for (Entry.EntryInstance i : e.getEntryInstances()) {
			c.setTime(i.date);
			assertEquals(Calendar.TUESDAY, c.get(Calendar.DAY_OF_WEEK));
			// (day + 6) / 7 is the weekday's ordinal in its month; for 11 June, (11 + 6) / 7 = 2.
			assertEquals(2, (c.get(Calendar.DAY_OF_MONTH) + 6) / 7);
			// month starts at 5, which is June, and must reach 8 after the three dates.
			assertEquals(month++, c.get(Calendar.MONTH));
		}
		assertEquals(8, month);
		assertTrue(e.getHtmlDescription(15).contains(app.getResources().getStringArray(R.array.days)[1]));
	}

	@Test
	public void nthWeekdayFromAMidMonthStartIsTheNthOfItsMonth() {
		Entry e = new Entry();
		e.set(1, 20300000 + 5 * 100 + 15); // from Sat 15.06.2030, after the second Tuesday (11.06.)
		e.setValidity(1);
		e.set(3, "1");
		e.setDate(8);
		e.set(18, 1);
		e.set(19, 1);
		e.set(17, "1");
		Calendar c = Calendar.getInstance();
		// July 2030 has its first Tuesdays on 2 and 9, so a start after 11 June yields 9 July as
		// the first date.
		c.setTime(e.getEntryInstances().get(0).date);
		assertEquals(Calendar.JULY, c.get(Calendar.MONTH));
		assertEquals(9, c.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void dailyDatesStayOneADayAcrossTheAutumnClockChange() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed only for this test and restored in finally so later tests
		// keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			Entry e = new Entry();
			e.set(1, 20300000 + 9 * 100 + 24); // from Thu 24.10.2030; the clocks go back on 27.10.
			e.setDate(2); // daily
			e.setValidity(2);
			e.set(2, 20300000 + 9 * 100 + 30); // until 30.10.2030
			Calendar c = Calendar.getInstance();
			int day = 24;
			for (Entry.EntryInstance i : e.getEntryInstances()) {
				c.setTime(i.date);
				// Each instance must fall on the next day of the month, so a date shifted by the
				// clock change would repeat or skip a day; 24 to 30 October gives seven dates,
				// leaving day at 31.
				assertEquals(day++, c.get(Calendar.DAY_OF_MONTH));
			}
			assertEquals(31, day);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void hiddenPastDatesLeaveAPastSeriesWithoutDates() {
		// With calhidepast set, dates before today are dropped, so a five-day series in June 2020
		// yields none.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calhidepast", true).commit();
		Entry e = new Entry();
		e.set(1, 20200000 + 5 * 100 + 3); // from Wed 03.06.2020
		e.setDate(2); // daily
		e.setValidity(1);
		e.set(3, "5");
		assertEquals(0, e.getEntryInstances().size());
	}
}
