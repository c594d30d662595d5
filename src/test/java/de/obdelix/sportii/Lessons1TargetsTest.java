package de.obdelix.sportii;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scoring rules the result entry rests on (Targetting). */
@RunWith(RobolectricTestRunner.class)
public class Lessons1TargetsTest {

	@Test
	public void linearPointsUsePowers() {
		SportyApplication app = Lessons1Data.setUp();
		Person p = app.selectedPerson();
		// 100 m: ".T=L" with M2=1: 14,2 s -> 142 -> 142^2
		assertEquals(20164, Lessons1Data.lesson(Lessons1Data.sprintId).getPoints("14,2|", p, new Date(), true));
		// cubic term and scaling by 10^R: 2 -> 20 -> 20^3 = 8000
		Targetting t = new Targetting("9", new Property("0.T=L;0.M3=1;0.M1=0;0.R=1"), 0, new Property(""), app.selectedProgram());
		assertEquals(8000, t.getPoints("2", p, new Date(), true));
	}

	@Test
	public void passedKeyScoresFromTextAndFromStoredValue() {
		SportyApplication app = Lessons1Data.setUp();
		Person p = app.selectedPerson();
		Targetting t = new Targetting("Bronze [1]@Silber [2]@Gold [3]", new Property("1.P=1;2.P=3;3.P=6"), 2, new Property(""),
				app.selectedProgram());
		assertEquals(3, t.getPoints("Silber [2]: bestanden!", p, new Date(), true));
		assertEquals(3, t.getPoints(2.0, p, new Date(), true));
		assertEquals(6, t.getPoints(3.0, p, new Date(), true));
		assertEquals(0, t.getPoints(4.0, p, new Date(), true));
	}
}
