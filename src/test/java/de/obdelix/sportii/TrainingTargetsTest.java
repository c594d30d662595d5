/*
 * Checks how Targetting turns a result string or a stored number into points. This covers the
 * power formula of type L, keyed levels read from text or from a value, GEN tables evaluated per
 * program property, time formatting, the best-three sum and GEN edge cases (rounding up, division
 * by zero). Each test builds its data with TrainingData.setUp() and scores for the selected person
 * today.
 */
package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scoring rules the result entry rests on (Targetting). */
@RunWith(RobolectricTestRunner.class)
public class TrainingTargetsTest {

	@Test
	public void linearPointsUsePowers() {
		SportyApplication app = TrainingData.setUp();
		Person p = app.selectedPerson();
		// 100 m: ".T=L" with M2=1: 14,2 s -> 142 -> 142^2
		assertEquals(20164, TrainingData.lesson(TrainingData.sprintId).getPoints("14,2|", p, new Date(), true));
		// cubic term and scaling by 10^R: 2 -> 20 -> 20^3 = 8000
		Targetting t = new Targetting("9", new Property("0.T=L;0.M3=1;0.M1=0;0.R=1"), 0, new Property(""), app.selectedProgram());
		assertEquals(8000, t.getPoints("2", p, new Date(), true));
	}

	@Test
	public void passedKeyScoresFromTextAndFromStoredValue() {
		SportyApplication app = TrainingData.setUp();
		Person p = app.selectedPerson();
		String gen = "1.T=GEN;1.TABLE=STUFEN;1.R=0;2.T=GEN;2.TABLE=STUFEN;2.R=0;3.T=GEN;3.TABLE=STUFEN;3.R=0";
		// Three levels separated by "@", each key 1 to 3 scored through the STUFEN table.
		Targetting t = new Targetting("Bronze [1]@Silber [2]@Gold [3]", new Property(gen), 2, new Property(""),
				app.selectedProgram());
		// The bracketed "[2]" in the text selects key 2, scoring 20, the same as a stored 2.0.
		assertEquals(20, t.getPoints("Silber [2]: bestanden!", p, new Date(), true));
		// a stored level value scores the same as the text
		assertEquals(20, t.getPoints(2.0, p, new Date(), true));
		// lastKey keeps the key of the last match, here "2".
		assertEquals("2", t.lastKey);
		assertEquals(30, t.getPoints(3.0, p, new Date(), true));
		// No level has key 4, so it scores 0.
		assertEquals(0, t.getPoints(4.0, p, new Date(), true));
	}

	@Test
	public void genTableKeepsTheCellOfEachProgramProperty() {
		SportyApplication app = TrainingData.setUp();
		// a second program property; a result that sets only it leaves tail wind (prop0) off
		app.selectedProgram().getProperty().setStringProperty("prop1.t", "B");
		Targetting t = new Targetting("3,00", new Property("0.T=GEN;0.TABLE=WSTAB;0.R=0"), 1, new Property(""), app.selectedProgram());
		// With only prop1 set, the WSTAB cell for "4,00" without tail wind gives 8.
		assertEquals(8, t.getPoints("4,00|prop1.v=T", app.selectedPerson(), new Date(), true));
	}

	@Test
	public void timeFormatCountsSecondsOutsideUtc() {
		TimeZone zone = TimeZone.getDefault();
		// Berlin has a non-zero offset, so formatting the 5400 s (1 h 30 min) as local clock time
		// would show a shifted hour.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		try {
			assertEquals("1:30:00", Targetting.formatValue(5400.0, "H:mm:ss"));
		} finally {
			// Restores the JVM default zone so later tests are not affected.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void bestThreeSumCountsEveryResultOfFewerThanFour() {
		SportyApplication app = TrainingData.setUp();
		// POINTS_SUM_MAX_3 makes the lesson's points the sum of the best three results.
		app.selectedProgram().getProperty().setIntProperty("p.ler", SportyConstants.POINTS_SUM_MAX_3);
		Lesson jump = TrainingData.lesson(TrainingData.jumpId);
		app.addHistory(new Date().getTime(), "4,00|prop0.v=T", jump, true, false, app.selectedPerson());
		// With one result, the best three are just that result, scoring 10.
		assertEquals(10, jump.myPoints);
	}

	@Test
	public void genTableRoundsUpValuesBelowOne() {
		SportyApplication app = TrainingData.setUp();
		// one point per started metre: 20 cm -> CEIL(0.2) = 1
		app.selectedProgram().addInfo("METER", "0,0,0$3,0,=(0,CEIL(/(A0,100.0)))");
		Targetting t = new Targetting("1", new Property("0.T=GEN;0.TABLE=METER;0.R=0"), 1, new Property(""), app.selectedProgram());
		assertEquals(1, t.getPoints("20", app.selectedPerson(), new Date(), true));
	}

	@Test
	public void genTableScoresNothingForADivisionByZero() {
		SportyApplication app = TrainingData.setUp();
		// points = 1000 / result; a result of 0 must not keep the points of the one before
		app.selectedProgram().addInfo("PACE", "0,0,0$3,0,=(0,/(1000.0,A0))");
		Targetting t = new Targetting("0", new Property("0.T=GEN;0.TABLE=PACE;0.R=0"), 1, new Property(""), app.selectedProgram());
		// 1000 / 10 = 100.
		assertEquals(100, t.getPoints("10", app.selectedPerson(), new Date(), true));
		assertEquals(0, t.getPoints("0", app.selectedPerson(), new Date(), true));
	}
}
