package de.obdelix.sportii;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data for the training screens: a program "Leichtathletik" with points and one boolean
 * property, four lessons in two groups, a GEN points table and a helper target, and one person.
 * Loaded the way the main screen does it (loadPrograms, loadPersons, select, loadLessons).
 */
class TrainingData {

	static final String KEY = "trtest";

	/**
	 * Program property file (name@value entries joined by "@info@"): the points table WSTAB
	 * (points = jump in cm / 50, plus 2 with tail wind), the helper target WSHILFE (2 attempts,
	 * linear points = value in cm), an info text and the table STUFEN (points = level * 10).
	 */
	static final String PROP_FILE = "WSTAB@0,0,0$0,1,0$0,2,0$1,0,0$3,0,=(0,+(/(A0,50.0),*(A1,2.0)))"
			+ "@info@WSHILFE@check=1;repeats=2;title=Versuche;0.T=L;0.M1=1;0.R=0##%%##3,00"
			+ "@info@WSINFO@Absprung vom Balken, gemessen wird der kürzeste Abdruck."
			+ "@info@STUFEN@0,0,0$3,0,=(0,*(A0,10.0))";

	static int programId;
	static int jumpId, sprintId, runId, passId;

	static SportyApplication app() {
		return (SportyApplication) RuntimeEnvironment.getApplication();
	}

	/** Creates program, lessons and person, then loads them as the main screen does. */
	static SportyApplication setUp() {
		SportyApplication app = app();
		SQLiteDatabase db = app.getDB();
		db.execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?)", new Object[] { "Leichtathletik",
				"key=" + KEY + ";hasPoints=1;prr=0;grr=1;sgr=1;ler=0;prop0.n=Rückenwind;prop0.t=B;prop0.v=F" });
		programId = id(db, "SELECT _id FROM PROGRAMS WHERE name='Leichtathletik'");
		app.saveLocalFile(KEY + ".prop", PROP_FILE);
		jumpId = lesson(db, "Sprung", "Weit", "Weitsprung", "3,00", 1,
				"unit=m;0.T=GEN;0.TABLE=WSTAB;0.R=0;calc=WSHILFE;info=WSINFO");
		passId = lesson(db, "Sprung", "Hoch", "Hochsprung", "Übung", 2, "");
		sprintId = lesson(db, "Laufen", "Sprint", "100 m", "15,0", 0, "unit=s;0.T=L;0.M2=1;0.M1=0;0.R=0");
		runId = lesson(db, "Laufen", "Ausdauer", "3000 m", "15:00", 0, "unit=min");
		db.execSQL("INSERT INTO ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES (?, date(?), 1, ?, 1, '')",
				new Object[] { "Muster, Max", "2008-04-02", programId });
		app.loadPrograms();
		app.loadPersons();
		app.selectProgram(0);
		app.selectPerson(0);
		app.loadLessonsForSelectedPerson();
		return app;
	}

	/** Makes the lesson with this id the selected one, as DoLessons' onPause remembers it. */
	static void select(int lessonId) {
		SportyApplication app = app();
		app.selectedPerson().addSetting("SELECTEDLESSON" + app.selectedProgram().getId(), lessonId);
		app.loadLessonsForSelectedPerson();
	}

	static Lesson lesson(int lessonId) {
		return app().selectedProgram().findLesson(lessonId);
	}

	static int lesson(SQLiteDatabase db, String group, String sub, String name, String target, int type, String props) {
		db.execSQL("INSERT INTO LESSONS (program_id, agemin, agemax, male, lessongroup, lessonsubgroup, lesson, target, targettype, properties)"
				+ " VALUES (?, 0, 99, 2, ?, ?, ?, ?, ?, ?)", new Object[] { programId, group, sub, name, target, type, props });
		return id(db, "SELECT max(_id) FROM LESSONS");
	}

	static int id(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int id = c.getInt(0);
		c.close();
		return id;
	}

	/** Result rows of the test person: "result|success|training" per row, oldest first. */
	static String results() {
		Cursor c = app().getDB().rawQuery("SELECT result, success, training FROM ATH2LES ORDER BY _id", null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(0)).append('#').append(c.getInt(1)).append('#').append(c.getInt(2)).append('\n');
		c.close();
		return sb.toString();
	}
}
