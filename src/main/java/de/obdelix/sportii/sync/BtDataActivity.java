/*
 * Sync request made of an action code and a string payload. executeQueue() runs on the sending
 * side: send actions become freshly built person or program data, and receive or info requests are
 * handed back unchanged. When such a request is run through execute(), check() always passes, so
 * executeTrue() does the work: it builds the requested data or settings and adds it under the
 * BtDataResult. Depending on the action, the payload is a program map key, a person id in decimal,
 * "personId_programKey", or "flags@person@program". getDescription() turns a request into a
 * readable label for either side.
 */
package de.obdelix.sportii.sync;

import android.os.Handler;

import de.obdelix.sportii.Lesson;
import de.obdelix.sportii.Person;
import de.obdelix.sportii.Program;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.lite.R;

import java.util.ArrayList;

public class BtDataActivity extends BtData
{
	private static final long serialVersionUID = 454496694233412538L;
	// 1st part of action -> no more than 8 different values
	public static final int SYNC_ACTION_SEND_PERSON_CONTENT = 1;
	/**
	 * Each value is a single bit, so several can be OR-ed into the flag field of a RECEIVE_INFO
	 * payload; executeTrue tests bits 1, 2 and 4 there.
	 */
	public static final int SYNC_ACTION_PERSON_DATA = 2;
	public static final int SYNC_ACTION_PROGRAM_DATA = 4;
	public static final int SYNC_ACTION_RECEIVE_PERSON_DATA = 8;
	public static final int SYNC_ACTION_RECEIVE_PROGRAM_DATA = 16;
	public static final int SYNC_ACTION_RECEIVE_INFO = 32;
	public static final int SYNC_ACTION_INIT_INFO = 64;
	public static final int SYNC_ACTION_RECEIVE_PERSON_CONTENT = 128;
	/**
	 * getDescription and executeQueue switch on action & this mask, but executeTrue switches on
	 * the raw action, so a code with bits above 0xFF matches no case there and does nothing.
	 */
	private static final int SYNC_ACTION_MASK = 0x000000FF;
	private String data;
	private int action;

	public BtDataActivity(int action, String data)
	{
		this.action = action;
		this.data = data;
	}

	@Override
	public boolean executeTrue(SportyApplication app, Property property, BtDataResult result)
	{
		// Only the receive and info codes are handled here; the send codes 1, 2 and 4 match no
		// case and return true without work.
		switch (action)
		{
			case SYNC_ACTION_RECEIVE_PROGRAM_DATA:
				Program program = app.getProgramMap().get(data);
				if (program != null)
				{
					// The flag is left set on the shared Property, which is the same object passed
					// to createSyncData.
					property.setIntProperty("createprogram", 1);
					BtData b = program.createSyncData(property, null);
					result.add(b);
				}
				break;
			case SYNC_ACTION_RECEIVE_PERSON_DATA:
				// Integer.valueOf throws NumberFormatException if the payload is not a decimal
				// integer.
				Integer personId = Integer.valueOf(data);
				Person person = app.getPersonMapForSync(true).get(personId);
				if (person != null)
				{
					property.setIntProperty("createperson", 1);
					BtData b = person.createSyncData(property);
					result.add(b);
				}
				break;
			case SYNC_ACTION_INIT_INFO:
				// The application's syncSettings object itself is added as a child of the result.
				result.add(app.syncSettings);
				break;
			case SYNC_ACTION_RECEIVE_INFO:
				// format: <action flags>@<selected person>@<selected program>, "???" means nothing selected
				String tempSettings[] = data.split("@");
				// With any other part count, the flags and selection are skipped, but
				// settingDirection is still set and buildTree still runs.
				if (tempSettings.length == 3)
				{
					int settings = Integer.valueOf(tempSettings[0]);
					if ((settings & SYNC_ACTION_PERSON_DATA) != 0)
						property.setIntProperty("personData", 1);
					if ((settings & SYNC_ACTION_PROGRAM_DATA) != 0)
						property.setIntProperty("programData", 1);
					if ((settings & SYNC_ACTION_SEND_PERSON_CONTENT) != 0)
						property.setIntProperty("resultData", 1);
					// settingContent encodes the selection: 0 for none, 1 for program only, 2 for
					// person only, 3 for both. For example, "6@12@???" sets personData and
					// programData (6 has bits 2 and 4) and gives setting 2.
					int setting = 0;
					if (tempSettings[1].equals("???") && tempSettings[2].equals("???"))
					{
						setting = 0;
					} else if (tempSettings[1].equals("???") && !tempSettings[2].equals("???"))
					{
						setting = 1;
					} else if (!tempSettings[1].equals("???") && tempSettings[2].equals("???"))
					{
						setting = 2;
					} else if (!tempSettings[1].equals("???") && !tempSettings[2].equals("???"))
					{
						setting = 3;
					}
					property.setIntProperty("settingContent", setting);
					property.setStringProperty("selectedPerson", tempSettings[1]);
					property.setStringProperty("selectedProgram", tempSettings[2]);
				}
				property.setIntProperty("settingDirection", 1);
				// Passes the result's own child list (the field itself, created if absent), not a
				// copy.
				app.buildTree(property, result.getChildren(), false);
				break;
			case SYNC_ACTION_RECEIVE_PERSON_CONTENT:
				// Payload is "personId_programKey"; element 0 is parsed as the person id and
				// element 1 is used as the program map key.
				String uniqueKeys[] = data.split("_");
				Person personTemp = app.getPersonMapForSync(true).get(Integer.valueOf(uniqueKeys[0]));
				Program programTemp = app.getProgramMap().get(uniqueKeys[1]);
				ArrayList<Lesson> lessons = new ArrayList<Lesson>();
				if (personTemp != null && programTemp != null)
				{
					// Lessons are loaded for the person's age in the program's age mode and for
					// the person's sex; if none exist, the method returns before adding anything
					// to the result.
					lessons = app.loadLessons(programTemp, programTemp, personTemp.getAge(programTemp.getAgeMode(), app.getToday()), personTemp.isMale(), 0, personTemp, null);
					if (lessons == null || lessons.size() <= 0)
						return true;

					property.setIntProperty("createpersoncontent", 1);
					// The program data becomes a child of the person node, so execute() handles
					// the person before the program.
					BtData temp = personTemp.createSyncData(property);
					temp.add(programTemp.createSyncData(property, personTemp));
					result.add(temp);
				}
				break;
		}
		return true;
	}

	@Override
	public String getDescription(SportyApplication app, boolean directionTest)
	{
		// Fallback for codes that match no case; for example, action 256 masks to 0 and yields "DO
		// 256".
		String message = "DO " + action;
		// The flag swaps sync_info_1 and sync_info_2 between the direction prefix and the person
		// prefix, so the same request reads correctly from either side.
		String direction = (directionTest) ? app.getString(R.string.sync_info_1) + " " : app.getString(R.string.sync_info_2) + " ";
		String person = (directionTest) ? app.getString(R.string.sync_info_2) + " " : app.getString(R.string.sync_info_1) + " ";
		switch (action & SYNC_ACTION_MASK)
		{
			case SYNC_ACTION_PROGRAM_DATA:
				Program program = app.getProgramMap().get(data);
				if (program != null)
					message = direction + program.getName() + app.getString(R.string.sync_info_4);
				else
					message = direction;
				break;

			case SYNC_ACTION_RECEIVE_PROGRAM_DATA:
				program = app.getProgramMap().get(data);
				if (program != null)
					message = person + program.getName();
				else
					message = person;
				break;
			case SYNC_ACTION_PERSON_DATA:
				Integer personId = Integer.valueOf(data);
				Person person2 = app.getPersonMapForSync(true).get(personId);
				if (person2 != null)
					message = direction + person2.getName() + app.getString(R.string.sync_info_3);
				else
					message = direction;
				break;
			case SYNC_ACTION_RECEIVE_PERSON_DATA:
				personId = Integer.valueOf(data);
				person2 = app.getPersonMapForSync(true).get(personId);
				if (person2 != null)
					message = person + person2.getName();
				else
					message = person;
				break;
			case SYNC_ACTION_RECEIVE_INFO:
				message = app.getString(R.string.sync_info_6);
				break;
			case SYNC_ACTION_INIT_INFO:
				message = app.getString(R.string.sync_info_7);
				break;
			case SYNC_ACTION_RECEIVE_PERSON_CONTENT:
				message = person + app.getString(R.string.sync_info_5) + " ";
				String uniqueKeys[] = data.split("_");
				personId = Integer.valueOf(uniqueKeys[0]);
				person2 = app.getPersonMapForSync(true).get(personId);
				if (person2 != null)
					message += person2.getName();
				message += " ";
				Program programTemp = app.getProgramMap().get(uniqueKeys[1]);
				if (programTemp != null)
					message += programTemp.getName();
				break;
			case SYNC_ACTION_SEND_PERSON_CONTENT:
				String uniqueKeys2[] = data.split("_");
				Person personTemp = app.getPersonMapForSync(true).get(Integer.valueOf(uniqueKeys2[0]));
				Program programTemp2 = app.getProgramMap().get(uniqueKeys2[1]);
				if (personTemp != null && programTemp2 != null)
					message = direction + programTemp2.getName() + app.getString(R.string.sync_info_8) + " " + personTemp.getName();
				else
					message = direction + ((programTemp2 != null) ? programTemp2.getName() : "???") + app.getString(R.string.sync_info_8) + " " + ((personTemp != null) ? personTemp.getName() : "???");
		}
		return message;
	}

	@Override
	public boolean check(SportyApplication app, Property property, BtDataResult result)
	{
		// Always true, so execute() always takes executeTrue and never reaches executeFalse.
		return true;
	}

	@Override
	public boolean executeFalse(SportyApplication app, Property property, BtDataResult result)
	{
		return true;
	}

	/**
	 * Posts the description to the handler as MESSAGE_WRITE before doing any work. It returns freshly
	 * built data for send actions and this activity itself for receive and info requests. It
	 * returns null when nothing was built.
	 */
	public BtData executeQueue(Handler taskHandler, SportyApplication app, Property property)
	{
		BtData bt = null;
		taskHandler.obtainMessage(MESSAGE_WRITE, getDescription(app, true)).sendToTarget();

		// Unlike executeTrue, this switch uses the masked code.
		switch (action & SYNC_ACTION_MASK)
		{
			case SYNC_ACTION_PROGRAM_DATA:
				Program program = app.getProgramMap().get(data);
				if (program != null)
				{
					property.setIntProperty("createprogram", 1);
					bt = program.createSyncData(property, null);
				}
				break;
			case SYNC_ACTION_PERSON_DATA:
				Integer personId = Integer.valueOf(data);
				Person person = app.getPersonMapForSync(true).get(personId);
				if (person != null)
				{
					property.setIntProperty("createperson", 1);
					bt = person.createSyncData(property);
				}
				break;
			case SYNC_ACTION_RECEIVE_PERSON_DATA:
			case SYNC_ACTION_RECEIVE_PROGRAM_DATA:
			case SYNC_ACTION_INIT_INFO:
			case SYNC_ACTION_RECEIVE_INFO:
				bt = this;
				break;
			case SYNC_ACTION_RECEIVE_PERSON_CONTENT:
				bt = this;
				break;
			case SYNC_ACTION_SEND_PERSON_CONTENT:
				String uniqueKeys2[] = data.split("_");
				Person personTemp = app.getPersonMapForSync(true).get(Integer.valueOf(uniqueKeys2[0]));
				Program programTemp2 = app.getProgramMap().get(uniqueKeys2[1]);
				ArrayList<Lesson> lessons = new ArrayList<Lesson>();
				if (personTemp != null && programTemp2 != null)
				{
					lessons = app.loadLessons(programTemp2, programTemp2, personTemp.getAge(programTemp2.getAgeMode(), app.getToday()), personTemp.isMale(), 0, personTemp, null);
					// Data is built only when the person has lessons in the program; otherwise bt
					// stays null.
					if (lessons != null && lessons.size() > 0)
					{
						property.setIntProperty("createpersoncontent", 1);
						bt = personTemp.createSyncData(property);
						// The person is passed as context, so the program node is built for that
						// person and attached as the person node's child.
						bt.add(programTemp2.createSyncData(property, personTemp));
					}
				}
		}
		return bt;
	}
}
