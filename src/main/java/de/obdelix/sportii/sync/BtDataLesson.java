package de.obdelix.sportii.sync;

import android.database.Cursor;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

public class BtDataLesson extends BtData
{
	private static final long serialVersionUID = 2604925328399206471L;
	private String mName = null;

	public BtDataLesson(String name)
	{
		mName = name;
	}

	@Override
	public boolean check(SportyApplication app, Property property, BtDataResult result)
	{
		// personage is passed twice to test agemin <= age <= agemax. Rows with male=2 match either
		// sex.
		String useArgs[] =
		{
				property.getStringProperty("programid", ""), property.getStringProperty("personage", "-1"), property.getStringProperty("personage", "-1"), property.getStringProperty("personmale", "-1"), property.getStringProperty("groupname", ""),
				property.getStringProperty("subgroupname", ""), mName
		};
		// Cleared so history children never use a previous lesson's id when this lookup fails.
		property.removeProperty("lessonid");
		Cursor cursor = app.getDB().rawQuery("select _id from LESSONS where  program_id=?  AND agemin<=? AND ?<=agemax AND (male=? OR male=2)  AND lessongroup=? AND lessonsubgroup=? AND lesson=?;", useArgs);
		// Zero matches and several matches both count as not found.
		if (cursor.getCount() == 1)
		{
			cursor.moveToNext();
			property.setIntProperty("lessonid", cursor.getInt(0));
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Lessons are never inserted; an unmatched one is only counted as skipped.
	 */
	@Override
	public boolean executeFalse(SportyApplication app, Property property, BtDataResult result)
	{
		result.addMessage("SKIPPED Lesson: " + property.getStringProperty("groupname", "") + "/" + property.getStringProperty("subgroupname", "") + "/" + mName);
		result.skipped++;
		return true;
	}

	@Override
	public boolean executeTrue(SportyApplication app, Property property, BtDataResult result)
	{	
		return true;
	}

	@Override
	public String toString()
	{
		return toString("BtDataLesson(" + mName + ")");
	}

	@Override
	public String getDescription(SportyApplication app, boolean asTarget)
	{
		return "Lesson(" + mName + ")";
	}

}
