/*
 * Counterpart of BtDataPerson for ATHLETICS rows whose properties contain "eds=". The match on
 * name, SQL birthday and sex, the ids stored in the Property and the history budget all work the
 * same way. The difference is that an insert stores the carried properties string. A row is
 * therefore found by this class or by BtDataPerson, never by both, depending on that string.
 */
package de.obdelix.sportii.sync;

import android.database.Cursor;

import de.obdelix.sportii.Person;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.util.Date;

public class BtDataPersonExam extends BtData
{
	private static final long serialVersionUID = -5096706584072329123L;
	private String mName = null;
	private String mBirthday = null;
	private boolean mIsMale = true;
	private boolean mCreate = false;
	private int mAge = -1;
	/**
	 * Written as the row's properties on insert; a new row is matched by this class's check only
	 * if the string contains "eds=".
	 */
	private String mProperties = null;

	public BtDataPersonExam(String name, Date birthDate, boolean isMale, boolean create, int age, String properties)
	{
		mName = name;
		mBirthday = Person.fromDateSQL(birthDate);
		mIsMale = isMale;
		mCreate = create;
		mAge = age;
		mProperties = properties;
	}

	@Override
	public boolean check(SportyApplication app, Property property, BtDataResult result)
	{
		boolean found = true;
		String useArgs[] =
		{
				mName, mBirthday, (mIsMale) ? "1" : "0"
		};
		property.removeProperty("personid");
		// Only rows tagged with "eds=" are considered, and a null properties value never matches
		// LIKE, so untagged persons are left to BtDataPerson.
		Cursor cursor = app.getDB().rawQuery("select _id from ATHLETICS where  name=? and birthday=? and properties LIKE '%eds=%' and male=?;", useArgs);
		// Exactly one match is required; duplicates count as not found and, with the create flag
		// set, lead to another insert.
		if (cursor.getCount() == 1)
		{
			cursor.moveToNext();
			property.setIntProperty("personid", cursor.getInt(0));
			property.setIntProperty("personmale", (mIsMale) ? 1 : 0);
			property.setIntProperty("personage", mAge);
		} else
		{
			found = false;
		}
		cursor.close();
		// The budget is reset for every person, allowing 3 history entries in mode 0 and
		// effectively any number otherwise.
		if (SportyApplication.sportIiMode == 0)
			property.setIntProperty("maxhistorycount", 3);
		else
			property.setIntProperty("maxhistorycount", 9999999);
		return found;
	}

	@Override
	public boolean executeFalse(SportyApplication app, Property property, BtDataResult result)
	{
		int personId = property.getIntProperty("personid", -1);
		if (mCreate)
		{
			Object values[] = new Object[]
			{
					mName, mBirthday, (mIsMale) ? 1 : 0, 0, 0, mProperties
			};
			app.getDB().execSQL("INSERT INTO ATHLETICS (name, birthday, male, activeperson, defaultsports, properties) VALUES (?, ?, ?, ?, ?, ?);", values);
			Cursor cursor = app.getDB().rawQuery("select last_insert_rowid();", new String[]
			{});
			cursor.moveToNext();
			personId = cursor.getInt(0);
			cursor.close();
			property.setIntProperty("personid", personId);
			property.setIntProperty("personmale", (mIsMale) ? 1 : 0);
			property.setIntProperty("personage", mAge);
			result.inserted++;
		} else
			return false;

		app.loadPersons();
		return true;
	}

	@Override
	public boolean executeTrue(SportyApplication app, Property property, BtDataResult result)
	{	
		result.found++;
		return true;
	}

	@Override
	public String toString()
	{
		return toString("BtDataPersonExam(" + mName + "," + Person.newDateSQL(mBirthday) + "," + mIsMale + "," + mCreate + ",(" + mProperties + "))");
	}

	@Override
	public String getDescription(SportyApplication app, boolean asTarget)
	{
		// The properties string follows the create flag directly, with no separator between them.
		return mName + "," + SportyApplication.dDateOnly.format(Person.newDateSQL(mBirthday)) + "," + app.getString(mIsMale ? R.string.person_male_short : R.string.person_female_short) + "," + ((mCreate) ? "" + mCreate : "") + mProperties;
	}
}
