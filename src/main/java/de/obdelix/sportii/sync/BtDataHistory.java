/*
 * One history entry (timestamp, result, success and training flags) for the person, program and
 * lesson whose ids earlier nodes left in the Property. check looks for an identical ATH2LES row
 * and stores its id under "historyid"; a match goes to executeTrue, which only counts it, and a
 * miss goes to executeFalse, which inserts the row and records the new id. The "maxhistorycount"
 * property limits how many entries per person are checked at all.
 */
package de.obdelix.sportii.sync;

import android.database.Cursor;

import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;

public class BtDataHistory extends BtData
{
	private static final long serialVersionUID = 1758455744040227021L;
	private long mTimestamp = 0;
	private String mResult = null;
	private boolean mSuccess = false;
	private boolean mTraining = false;

	public BtDataHistory(long timestamp, String result, boolean success, boolean training)
	{
		mTimestamp = timestamp;
		mResult = result;
		mSuccess = success;
		mTraining = training;
	}

	@Override
	public boolean check(SportyApplication app, Property property, BtDataResult result)
	{
		// Countdown shared with the person node, default 3. Starting at 3, the first four entries
		// read 3, 2, 1 and 0 and are checked, storing one less each time; the fifth reads -1 and
		// returns true, so it is counted as found and not inserted.
		if (property.getIntProperty("maxhistorycount", 3) < 0)
			return true;
		property.setIntProperty("maxhistorycount", property.getIntProperty("maxhistorycount", 3) - 1);
		String useArgs[] =
		{
				property.getStringProperty("personid", ""), property.getStringProperty("programid", ""),
				property.getStringProperty("lessonid", ""), "" + mTimestamp, mResult, (mSuccess) ? "1" : "0", (mTraining) ? "1" : "0"
		};
		// Cleared so that a previous sibling's id cannot remain in place after a miss.
		property.removeProperty("historyid");
		Cursor cursor = app.getDB().rawQuery("select _id from ATH2LES where  athelics_id=? AND program_id=? AND lessons_id=? AND timestamp=? AND result=? AND success=? AND training=?", useArgs);
		// With several identical rows, the first row's id is used.
		if (cursor.getCount() >= 1)
		{
			cursor.moveToNext();
			property.setIntProperty("historyid", cursor.getInt(0));
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	@Override
	public boolean executeFalse(SportyApplication app, Property property, BtDataResult result)
	{
		int historyId = property.getIntProperty("historyid", -1);
		if (historyId != -1)
			return false;

		// Missing ids become -1; the order of values matches the column list of the INSERT.
		Object values[] = new Object[]
		{
				property.getIntProperty("programid", -1), mTimestamp, property.getIntProperty("personid", -1), property.getIntProperty("lessonid", -1), mResult, mSuccess, mTraining
		};
		app.getDB().execSQL("INSERT INTO ATH2LES (program_id, timestamp, athelics_id, lessons_id, result, success, training ) VALUES (?, ?, ?, ?, ?, ?, ?);", values);
		// last_insert_rowid() returns the _id of the row just inserted on the same database
		// connection.
		Cursor cursor = app.getDB().rawQuery("select last_insert_rowid();", new String[]
		{});
		cursor.moveToNext();
		historyId = cursor.getInt(0);
		cursor.close();
		property.setIntProperty("historyid", historyId);
		result.addMessage("INSERTED History: " + mTimestamp + "," + mResult + "," + mSuccess + "," + mTraining);
		result.inserted++;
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
		return toString("BtDataHistory(" + mTimestamp + "," + mResult + "," + mSuccess + "," + mTraining + ")");
	}

	@Override
	public String getDescription(SportyApplication app, boolean asTarget)
	{
		return "History(" + mTimestamp + "," + mResult + "," + mSuccess + "," + mTraining + ")";
	}
}
