/*
 * A participant record holding id, name, birthday, sex, an active value, a properties string and a
 * settings map, with program and lesson packed into one int for storage. fromDB builds it from a
 * cursor row by fixed column positions and replaces an unreadable birthday with 01.01.1980,
 * showing a toast. Static helpers convert dates to and from dd.mm.yyyy and yyyy-mm-dd text. getAge
 * feeds createSyncData, which picks the sync record type from the properties string, and
 * exportToCSV writes one semicolon line.
 */
package de.obdelix.sportii;

import android.database.Cursor;
import android.widget.Toast;

import de.obdelix.sportii.sync.BtData;
import de.obdelix.sportii.sync.BtDataPerson;
import de.obdelix.sportii.sync.BtDataPersonExam;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class Person implements SportyConstants {

	/**
	 * Die Id der Person.
	 */
	private int id;

	/**
	 * Vollname der Person
	 */
	private String name;

	/**
	 * Geburtstag
	 */
	private Date birthday;

	/**
	 * Person ist männlich
	 */
	private boolean male;

	/**
	 * Gesetztes Programm
	 */
	private int program;
	
	/**
	 * Letzte Uebungseinheit
	 */
	private int lesson;
	
	/**
	 * Person nimmt aktuell an der Uebung teil ja / nein
	 */
	private int active;
	
	/**
	 * String mit Eigenschaften
	 */
	private String properties;
	
	/**
	 * Referenz auf die Anwendung
	 */
	private SportyApplication app;
	
	/**
	 * Spezielle Einstellungen für ein Programm
	 */
	private Hashtable<String,Object> settings;

	/**
	 * The packed value keeps the program in its low four decimal digits and the lesson above them,
	 * e.g. 30012 gives program 12 and lesson 3.
	 */
	public Person(int id, String name, Date birthday, boolean male, int progandlesson, int active, String properties, SportyApplication app) {
		this.id = id;
		this.name = name;
		this.birthday = birthday;
		this.male = male;
		this.program = progandlesson % 10000;
		this.lesson = progandlesson / 10000;
		this.active = active;
		this.properties = properties;
		this.app = app;
		settings = new Hashtable<String, Object>();
	}

	/**
	 * Liefert einen kombinierten Wert aus Programm + Lektion.
	 */
	public int getProgramPlusLesson() {
		// Reverses the constructor's split, so program 12 and lesson 3 give 30012; this
		// round-trips only while the program stays below 10000.
		return program + lesson * 10000;
	}

	/**
	 * Erzeugt ein Objekt aus der Datenbank.
	 */
	public static Person fromDB(Cursor cursor, SportyApplication app) {
		Person person;
		// Einlesen und korrigieren
		Date date = newDateSQL(cursor.getString(4));
		// Column 4 holds the birthday as yyyy-mm-dd; newDateSQL returns null for any text it
		// cannot cut and parse.
		if (date == null) {
			date = newDateNLS("01.01.1980");
			Toast.makeText(
					app,
					"Datum für Person " + cursor.getString(1)
							+ " ist ungültig und wurde daher auf den 01.01.1980 gesetzt!!!",
					Toast.LENGTH_LONG).show();
		}
		// Anlegen der Person
		person = new Person(cursor.getInt(0), cursor
				.getString(1), date,
				cursor.getInt(5) == 0 ? false : true, cursor
						.getInt(3), cursor
						.getInt(2), cursor
						.getString(6), app);
		return person;
	}

	/**
	 * Erzeugt ein (internes) Geburtsdatum aus dem String.
	 */
	public static Date newDateNLS(String nls) {
		Date date;
		// Each part falls back to its own default when parsing fails, so "xx.05.1990" yields 1 May
		// 1990; the year takes everything from index 6, and a two-digit 85 becomes 1985.
		int year=1980, month=1, day=1;
		// Pruefe, ob es Format dd.mm.yyyy entspricht
		try {
			// Erzeuge Jahreswert
			year = Integer.parseInt(nls.substring(6, nls.length()));
			if (year < 100)
				year += 1900;
		} catch (Throwable th) {
		};
		try {
			// Erzeuge Monatswert
			month = Integer.parseInt(nls.substring(3, 5));
		} catch (Throwable th) {
		};
		try {
			day = Integer.parseInt(nls.substring(0, 2));
		} catch (Throwable th) {
		};
		// The deprecated Date constructor is lenient, so an impossible day rolls over, e.g.
		// "31.02.1990" becomes 3 March 1990.
		date = new Date(year - 1900, month - 1, day);
		return date;
	}

	/**
	 * Erzeugt einen String aus dem Geburtsdatum.
	 */
	public static String fromDateNLS(Date date) {
		String nls = "";
		int i = date.getDate();
		nls += (i < 10 ? "0" : "") + i + ".";
		i = date.getMonth() + 1;
		nls += (i < 10 ? "0" : "") + i + ".";
		i = date.getYear();
		// getYear counts from 1900, so 90 is written as 1990; the year is not zero-padded.
		nls += i < 1900 ? 1900 + i : i;
		return nls;
	}

	/**
	 * Erzeugt ein internes Datum aus dem Datenbankstring.
	 */
	public static Date newDateSQL(String asql) {
		Date date;
		int year, month, day;
		// Pruefe, ob es Format yyyy-mm-dd entspricht
		try {
			// Erzeuge Jahreswert
			year = Integer.parseInt(asql.substring(0, 4));
			month = Integer.parseInt(asql.substring(5, 7));
			day = Integer.parseInt(asql.substring(8, 10));
			date = new Date(year - 1900, month - 1, day);
		} catch (Throwable th) {
			return null;
		}
		return date;
	}

	/**
	 * Erzeugt einen Datenbankstring aus dem internen Datum.
	 */
	public static String fromDateSQL(Date date) {
		String sql = "";
		int i = date.getYear();
		sql += i < 1900 ? 1900 + i : i;
		sql += "-";
		i = date.getMonth() + 1;
		sql += (i < 10 ? "0" : "") + i + "-";
		i = date.getDate();
		// Pads the day to two digits, e.g. 5 becomes "05", matching the padded month.
		sql += i < 10 ? "0" + i : i;
		return sql;
	}

	public Date getBirthday() {
		return birthday;
	}

	public int getId() {
		return id;
	}

	public boolean isMale() {
		return male;
	}

	public String getName() {
		return name;
	}

	public int getProgram() {
		return program;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMale(boolean male) {
		this.male = male;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProgram(int program) {
		this.program = program;
	}

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getAge(int agemode, Date today) {
		// Any agemode other than AGE_YEAR or AGE_REAL leaves this default.
		int age=18; // Falls unbekannt
		// Mit jahresbezug
		if (agemode == AGE_YEAR)
			age = today.getYear() - birthday.getYear();
		// Mit monat/tag
		if (agemode == AGE_REAL) {
			age = today.getYear() - birthday.getYear();
			Date birthdaythisyear = new Date(birthday.getTime());
			birthdaythisyear.setYear(today.getYear());
			// Subtracts a year when this year's birthday is still ahead, e.g. born 10.06.2000 and
			// today 01.03.2020 gives 20, then 19.
			if (birthdaythisyear.after(today))
				age--;
		}
		return age;
	}

	public int getLesson() {
		return lesson;
	}

	public void setLesson(int lesson) {
		this.lesson = lesson;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public Hashtable<String,Object> getSettings() {
		// The map is recreated lazily here and in addSetting, and setSettings turns null into an
		// empty map, so callers always get a usable map.
		if (settings == null)
			settings = new Hashtable<String,Object>();
		return settings;
	}

	public void setSettings(Hashtable<String,Object> settings) {
		if (settings == null)
			settings = new Hashtable<String,Object>();
		this.settings = settings;
	}
	
	public void addSetting(String key, Object value) {
		if (settings == null)
			settings = new Hashtable<String,Object>();
		settings.put(key, value);
	}

	/**
	 * Schreibt die Person als CSV-Zeile in den Writer.
	 */
	public void exportToCSV(StringWriter writer) {
		//Schreibe Satzart
		writer.append("S;");
		//Schreibe Felddaten
		writer.append(getName());
		writer.append(";");
		writer.append(new SimpleDateFormat("dd.MM.yyyy").format(getBirthday()));
		writer.append(";");
		writer.append(isMale() ? "m" : "w");
		writer.append(";");
		//Zeilenumbruch
		writer.append("\n");
	}
	
	/** Creates sync data set element */
	public BtData createSyncData(Property properties) {
		// The parameter shadows the field, so this.properties is the person's own string;
		// containing "eds=" selects the exam record, which also carries that string, while
		// createperson equal to 1 and the agemode setting apply in both cases.
		if (this.properties != null && this.properties.contains("eds="))
			return new BtDataPersonExam(getName(), getBirthday(), isMale(), properties.getIntProperty("createperson", 0) == 1, getAge(properties.getIntProperty("agemode", AGE_YEAR), new Date()), this.properties);
		return new BtDataPerson(getName(), getBirthday(), isMale(), properties.getIntProperty("createperson", 0) == 1, getAge(properties.getIntProperty("agemode", AGE_YEAR), new Date()));
	}
	
	@Override
	public String toString() {
		// Id and name separated by one space, e.g. "7 Anna".
		return getId() + " " + getName(); 
	}

}
