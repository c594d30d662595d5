package de.obdelix.sportii;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

/** Test data for the diagram, lesson list, print and stop watch tests: a program with three lessons and the girl "Anna", loaded as the main screen does. */
final class LessonToolsData {

	static final String KEY = "TOOLSTEST";

	private LessonToolsData() {
	}

	static SportyApplication programAndPerson() {
		SportyApplication app = (SportyApplication) RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.getDB();
		db.execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?)", new Object[] { "Testprogramm", "key=" + KEY + ";agemode=YEAR" });
		long pid = DatabaseUtils.longForQuery(db, "SELECT max(_id) FROM PROGRAMS", null);
		String ins = "INSERT INTO LESSONS (program_id, agemin, agemax, male, lessongroup, lessonsubgroup, lesson, target, targettype, properties) VALUES (?,?,?,?,?,?,?,?,?,?)";
		db.execSQL(ins, new Object[] { pid, 0, 99, 2, "Ausdauer", "Laufen", "800 m", "4:30", 0, "" });
		db.execSQL(ins, new Object[] { pid, 0, 99, 2, "Kraft", "Werfen", "Ball", "25", 1, "" });
		db.execSQL(ins, new Object[] { pid, 0, 99, 2, "Kraft", "Springen", "Weitsprung", "3,00", 1, "" });
		db.execSQL("INSERT INTO ATHLETICS (name, birthday, male, activeperson, defaultsports, properties) VALUES (?, julianday(?), 0, 1, ?, '')",
				new Object[] { "Anna", "2014-03-01", pid });
		app.loadPrograms();
		app.loadPersons();
		app.selectProgram(0);
		app.selectPerson(0);
		app.loadLessonsForSelectedPerson();
		return app;
	}

	/** The loaded lesson with the given name. */
	static Lesson lesson(SportyApplication app, String name) {
		for (Lesson l : app.loadLessonsForSelectedPerson())
			if (l.getDisplayName().startsWith(name))
				return l;
		throw new AssertionError("no lesson " + name);
	}
}
