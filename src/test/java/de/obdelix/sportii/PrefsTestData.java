package de.obdelix.sportii;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/** Test data for the Prefs tests: a program with lessons and a person, made through the app's own tables and loaders. */
final class PrefsTestData {

	static final String KEY = "PRFTEST";

	private PrefsTestData() {
	}

	static SportyApplication app() {
		return (SportyApplication) RuntimeEnvironment.getApplication();
	}

	/** Program "Sportabzeichen Test" (key PRFTEST) with a male 6-9 and a female 18+ lesson, and the boy "Max". */
	static SportyApplication programAndPerson(String personName) {
		SportyApplication app = app();
		SQLiteDatabase db = app.getDB();
		db.execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?)", new Object[] { "Sportabzeichen Test", "key=" + KEY + ";agemode=YEAR" });
		long pid = DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM PROGRAMS", null);
		String ins = "INSERT INTO LESSONS (program_id, agemin, agemax, male, lessongroup, lessonsubgroup, lesson, target, targettype, properties) VALUES (?,?,?,?,?,?,?,?,?,?)";
		db.execSQL(ins, new Object[] { pid, 6, 9, 1, "Ausdauer", "Laufen", "800 m", "4:30", 2, "cid=11" });
		db.execSQL(ins, new Object[] { pid, 18, 999, 0, "Kraft", "Werfen", "Kugel", "7,50", 0, "cid=12" });
		db.execSQL("INSERT INTO ATHLETICS (name, birthday, male, activeperson, defaultsports, properties) VALUES (?, julianday(?), 1, 1, 0, '')",
				new Object[] { personName, "2016-05-01" });
		app.loadPrograms();
		app.loadPersons();
		app.selectProgram(0);
		app.selectPerson(0);
		return app;
	}
}
