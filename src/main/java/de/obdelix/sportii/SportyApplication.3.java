package de.obdelix.sportii;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds app-wide state: the database handle, the program and person lists, the current selections
 * and the display settings.
 */
public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener,
				SportyConstants
{

	/**
	 * SimpleDateFormat is not synchronized, so these shared formatters suit single-thread use
	 * only.
	 */
	public static SimpleDateFormat		dDateAndTime		= new SimpleDateFormat ("dd.MM.yy;HH:mm");
	public static SimpleDateFormat		dDateOnly			= new SimpleDateFormat ("dd.MM.yy");

	public int							liteIntervalCounter;
	private ArrayList<String>			lp;
	private SportyMaintain				maintainObject;
	private Program						maintainProgram;
	private String						parameter;
	private ArrayList<Person>			persons;
	private Hashtable<String, Program>	programMap;
	private ArrayList<Program>			programs;
	private int							screensize;
	private Lesson						selectedLesson;
	private Person						selectedPerson;
	private Program						selectedProgram;
	private SportyDisplay				selectedSportyDisplay;
	public Drawable						spec_landDrawable;
	public Drawable						spec_portDrawable;
	private SportyMaintain				sportyMaintain;
	private String						appTitle			= "Sport-ii Lite";
	public String						appTitleExtension	= null;
	private Drawable[][]				backgroundDrawable;
	private int[][]						backgroundDrawableMap;
	private String						displayMode;
	private boolean						inputEnabled;
	private String						itemSelector;
	private SQLiteDatabase				myDB;
	private int[][]						textsize;
	long								todayCorrector;

	/**
	 * Builds a semicolon-separated text export of all result rows of one program, one line per
	 * row, after a '#' header and '@' format lines.
	 */
	public String exportProgram (Program program, boolean last5Only)
	{
		boolean extended = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("extendedImportExport", false);

		SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy");
		SimpleDateFormat sdftime = new SimpleDateFormat ("dd.MM.yyyy, HH:mm:ss");
		SimpleDateFormat yearformat = new SimpleDateFormat ("yyyy");

		StringWriter sb = new StringWriter ();

		// With the "backup" feature the cap is effectively unlimited; otherwise last5Only keeps
		// the first 5 exported rows in cursor order.
		int last5count = hasFeature ("backup") ? 9999999 : 5;

		boolean invalutvalue = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("exportUnitInValue", false);

		// Header line: original name, display name, export time and the program's "key" property.
		sb.append ("#" + program.getOrigName () + ";" + program.getDisplayName () + ";" + sdftime.format (getToday ())
						+ ";" + program.getProperty ().getStringProperty ("key", "") + ";\n");

		sb.append ("@")
						.append (extended ? getString (R.string.app_export1_1) : getString (R.string.app_export1))
						.append ("\n");
		sb.append ("@ttype=flat").append (extended ? ";extended=1" : "");

		// An unknown or illegal charset name falls back to the platform default. Only the chosen
		// name goes into the header.
		Charset cs;
		try
		{
			String csName = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getString (
							"impExportCharSet", "UTF-8");
			cs = Charset.forName (csName);
		}
		catch (Throwable t)
		{
			cs = Charset.defaultCharset ();
		}

		sb.append (";charset=" + cs.name ());
		sb.append ("\n");

		Hashtable<Integer, Person> persHash = new Hashtable<Integer, Person> ();
		Hashtable<Integer, String> lesHash = new Hashtable<Integer, String> ();
		Hashtable<Integer, String> unitHash = new Hashtable<Integer, String> ();

		Cursor c, c2;

		c = getDB ().rawQuery (
						"SELECT _id, timestamp, athelics_id, lessons_id, result, success, training FROM ATH2LES WHERE program_id="
										+ program.getId () + " ORDER BY athelics_id, lessons_id", new String[0]);

		int count = c.getCount ();
		// Rows arrive ordered by athlete and lesson. Persons, lesson text and units are cached per
		// id, so each is queried once.
		for (int i = 0; i < count; i++)
		{
			c.moveToNext ();

			int athletid = c.getInt (2);
			int lesid = c.getInt (3);

			Person pers = persHash.get (athletid);
			if (pers == null)
			{
				c2 = getDB ().rawQuery (
								"SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE _id="
												+ athletid, new String[0]);
				for (int ii = 0; ii < c2.getCount (); ii++)
				{
					c2.moveToNext ();

					pers = Person.fromDB (c2, this);

					persHash.put (athletid, pers);
				}
				c2.close ();
			}

			// Rows whose athlete id has no ATHLETICS row are dropped. A miss is not cached, so the
			// lookup is repeated for each such row.
			if (pers == null)
				continue;

			String leshash = lesHash.get (lesid);
			if (leshash == null)
			{
				c2 = getDB ().rawQuery (
								"SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE _id="
												+ lesid, new String[0]);
				Property p;
				for (int ii = 0; ii < c2.getCount (); ii++)
				{
					c2.moveToNext ();

					// Lesson columns are id, group, subgroup, lesson, then the three translations.
					// The trailing ';' lets the result fields be appended directly.
					leshash = c2.getInt (0) + ";" + c2.getString (1) + ";" + c2.getString (2) + ";" + c2.getString (3)
									+ ";" + program.getTranslation (c2.getString (1)) + ";"
									+ program.getTranslation (c2.getString (2)) + ";"
									+ program.getTranslation (c2.getString (3)) + ";";

					lesHash.put (lesid, leshash);

					p = new Property (c2.getString (9));
					String unit = p.getStringProperty ("unit", null);
					if (unit != null)
						unitHash.put (lesid, unit);
				}
				c2.close ();
			}

			// The cap is checked only after both lookups, so rows skipped for a missing person or
			// lesson never use up the count. Without last5Only the counter still drops but is
			// never checked, so every row is exported.
			if (last5Only)
			{
				if (last5count <= 0)
					continue;
			}

			if (leshash == null)
				continue;

			last5count--;

			sb.append (pers.getId () + ";");
			sb.append (pers.getName () + ";");
			sb.append (pers.getAge (program.getAgeMode (), getToday ()) + ";");
			sb.append (sdf.format (pers.getBirthday ()) + ";");
			sb.append ((pers.isMale () ? "m" : "w") + ";");
			if (extended)
			{
				// Person properties must stay in one column. Outer semicolons are trimmed, doubles
				// are collapsed and the rest become commas, so ";a=1;;b=2;" becomes "a=1,b=2".
				String perspro = pers.getProperties ();
				if (perspro != null)
				{
					if (perspro.startsWith (";"))
						perspro = perspro.substring (1);
					if (perspro.endsWith (";"))
						perspro = perspro.substring (0, perspro.length () - 1);
					perspro = perspro.replace (";;", ";");
					perspro = perspro.replace (";", ",");
					sb.append (perspro);
				}
				sb.append (";");
			}

			sb.append (leshash);

			String resstr = c.getString (4);
			String morestr = null;

			// A stored result may be "value|more". A trailing '|' is only stripped ("12.5|" gives
			// "12.5"), and an inner one splits it ("12.5|wind" gives "12.5" and "wind"). Results
			// shorter than two characters, or with '|' at index 0, are left as they are.
			if (resstr.length () >= 2)
			{
				if (resstr.charAt (resstr.length () - 1) == '|')
					resstr = resstr.substring (0, resstr.length () - 1);
				else
				{
					int split = resstr.indexOf ('|');
					if (split > 0)
					{
						morestr = resstr.substring (split + 1);
						resstr = resstr.substring (0, split);
					}
				}
			}

			String unit = unitHash.get (lesid);
			if (unit == null)
				unit = "";
			// The same timestamp is written three ways: year, full date and time, and raw
			// milliseconds.
			sb.append (yearformat.format (new Date (c.getLong (1))) + ";");
			sb.append (sdftime.format (new Date (c.getLong (1))) + ";");
			sb.append (c.getLong (1) + ";");
			// With exportUnitInValue the unit is also joined to the value, e.g. "12.5 s". The
			// plain unit columns follow either way.
			sb.append (resstr + (invalutvalue && unit.length () > 0 ? " " + unit : "") + ";");
			sb.append (program.getTranslation (resstr)
							+ (invalutvalue && unit.length () > 0 ? " " + program.getTranslation (unit) : "") + ";");
			sb.append (unit + ";");
			sb.append (program.getTranslation (unit) + ";");
			sb.append (c.getInt (5) + ";");
			sb.append (c.getInt (6) + "");
			// The extra part is the last column. Its semicolons become commas so it cannot add
			// columns.
			if (morestr != null)
				sb.append (";" + morestr.replace (";", ","));
			sb.append ("\n");
		}

		c.close ();

		return sb.toString ();
	}

	/**
	 * Appends a colored HTML marker for each active display preference to the title.
	 */
	public String getAppTitle (int titleNumber)
	{
		String hidmarker = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"usehiddenstate", true) ? " <font color=\"green\">-</font>" : "";

		if (PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("showbestvalueonly", false))
			hidmarker += " <font color=\"green\">+</font>";

		if (PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("maximumoneonth", false))
			hidmarker += " <font color=\"green\">4</font>";

		if (!PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("inputEnabled", true))
			hidmarker += " <font color=\"green\">X</font>";

		if (PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("extendedImportExport", false))
			hidmarker += " <font color=\"green\">i/e</font>";

		// A nonzero correction shows the shifted date in red, so a moved clock stays visible.
		if (todayCorrector != 0)
			hidmarker += " <font color=\"red\"><b>" + dDateAndTime.format (getToday ()) + "</b></font>";

		if (getPreferenceUseInterval (false) && selectedProgram != null)
			hidmarker += getIntervallString (selectedProgram, selectedPerson, 0);

		String title = appTitle + (appTitleExtension != null ? " (" + appTitleExtension + ")" : "");

		// A heading replaces the title only when an extension is set and titleNumber is nonzero.
		if (appTitleExtension != null && titleNumber != 0)
		{
			String heading = getString (titleNumber);
			title = heading == null ? appTitle
							+ (appTitleExtension != null ? " (" + appTitleExtension + ")" : "") : heading;
		}

		return title + hidmarker;
	}

	public String getIntervallString (Program program, Person person, int intervalIndex)
	{
		long[] interval = program.getHistoryDateIntervalForPerson (person, intervalIndex);

		return getIntervallStringPrim (interval);
	}

	/**
	 * interval holds start ms, end ms and a flag; a flag of 0 adds the blue "T" marker. Start 0
	 * and the SPORTY_END_DATE end show as "...". If start and end fall on the same day, only
	 * "Saison <year>" is shown and the marker is dropped.
	 */
	public String getIntervallStringPrim (long[] interval)
	{
		Date start = new Date (interval[0]);
		Date end = new Date (interval[1]);

		String startS = dDateOnly.format (start);
		String endS = dDateOnly.format (end);

		String freeIntervalMarker = "";

		if (interval[2] == 0)
		{
			// Closes the yellow font and reopens it after the marker, so the outer tags still pair
			// up.
			freeIntervalMarker = "</font><font color='blue'>T</font>,<font color='yellow'>";
		}

		if (start.getTime () == 0)
			startS = "...";

		if (end.getTime () == SportyConstants.SPORTY_END_DATE)
			endS = "...";

		if (start.getYear () == end.getYear () && start.getMonth () == end.getMonth ()
						&& start.getDate () == end.getDate ())
			return " <font color=\"yellow\">(Saison " + (start.getYear () + 1900) + ")</font>";

		return " <font color=\"yellow\">(" + freeIntervalMarker + startS + "-" + endS + ")</font>";
	}

	/**
	 * Slots are indexed by background number and Configuration.orientation (0 to 3). The
	 * preference must parse as an int within the table.
	 */
	public Drawable getBackgroundDrawable ()
	{
		int mode = getResources ().getConfiguration ().orientation;
		int backNo = Integer.parseInt (PreferenceManager.getDefaultSharedPreferences (this).getString ("background",
						"4"));

		// Background 10 uses the two special drawables when both are set: landscape (2) gets the
		// landscape one, all other orientations the portrait one.
		if (backNo == 10 && spec_portDrawable != null && spec_landDrawable != null)
		{
			backgroundDrawable[backNo][0] = spec_portDrawable;
			backgroundDrawable[backNo][1] = spec_portDrawable;
			backgroundDrawable[backNo][2] = spec_landDrawable;
			backgroundDrawable[backNo][3] = spec_portDrawable;

			return (backgroundDrawable[backNo][mode]);
		}

		// The four orientation drawables of a background are loaded together the first time any of
		// them is needed.
		if (backgroundDrawable[backNo][mode] == null)
		{
			backgroundDrawable[backNo][0] = getResources ().getDrawable (backgroundDrawableMap[backNo][0]);
			backgroundDrawable[backNo][1] = getResources ().getDrawable (backgroundDrawableMap[backNo][1]);
			backgroundDrawable[backNo][2] = getResources ().getDrawable (backgroundDrawableMap[backNo][2]);
			backgroundDrawable[backNo][3] = getResources ().getDrawable (backgroundDrawableMap[backNo][3]);
		}

		return (backgroundDrawable[backNo][mode]);
	}

	public SQLiteDatabase getDB ()
	{
		return (myDB);
	}

	/**
	 * DESCR_MAP is indexed by description and language. The resource must hold a %s for app.
	 */
	public String getDesription (int no, int lang, String app)
	{
		String data = String.format (getString (DESCR_MAP[no][lang]), app);
		return data;
	}

	public String getDisplayMode ()
	{
		return this.displayMode;
	}

	public String getHistoryText (Lesson lesson, boolean group, boolean groupShow, int amountHistory,
					boolean translation, boolean htmlFormat, Program program)
	{
		StringWriter sw = new StringWriter ();

		boolean historyshowtime = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"historyshowtime", false);

		boolean maximum = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"maximumoneonth", false);

		boolean showbestvalue = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"showbestvalueonly", false);

		// The 28L keeps this product in long arithmetic; 28 days is 2,419,200,000 ms, which is
		// above Integer.MAX_VALUE (2,147,483,647) and would overflow as int.
		long aim = getToday ().getTime ();
		aim -= 28L * 24 * 60 * 60 * 1000;
		Date d = new Date (aim);

		if (!maximum)
		{
			// The deprecated Date constructor adds 1900 to the year and counts months from zero,
			// so this is 1 Feb 1900, far enough back that no history is cut off.
			d = new Date (0, 1, 1);
		}

		if (lesson == null)
		{
			selectedProgram.displayLessons (sw, group, groupShow, amountHistory, historyshowtime, true, true, false,
							false, null, d, htmlFormat, showbestvalue, program);
		}
		else
		{
			if (group)
			{
				lesson.displayGroup (sw, group, groupShow, amountHistory, historyshowtime, true, true);
				lesson.displaySubgroup (sw, group, groupShow, amountHistory, historyshowtime, true, true);
			}

			lesson.displayLessons (sw, group, groupShow, amountHistory, historyshowtime, true, true, false, false,
							null, d, htmlFormat, showbestvalue, program);
		}

		return (sw.toString ());
	}
	
	public String getHistoryText (Program oProgram, ArrayList<TextContainer> displayData,
			Lesson lesson, boolean group, boolean groupShow, int amountHistory,
			boolean translation, boolean htmlFormat, Program program)
	{
		StringWriter sw = new StringWriter ();

		boolean historyshowtime = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"historyshowtime", false);

		boolean maximum = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"maximumoneonth", false);

		boolean showbestvalue = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"showbestvalueonly", false);

		long aim = getToday ().getTime ();
		aim -= 28L * 24 * 60 * 60 * 1000;
		Date d = new Date (aim);

		if (!maximum)
		{
			d = new Date (0, 1, 1);
		}

		if (lesson == null)
		{
			oProgram.displayLessons (2, displayData, group, groupShow, amountHistory, historyshowtime, true, true, false,
							false, null, d, htmlFormat, showbestvalue, program);
		}
		else
		{
			if (group)
			{
				// entry types: 1 = group, 2 = subgroup, 3 = history lines
				displayData.add (new TextContainer (1, null, 
						lesson.displayGroup (group, groupShow, amountHistory, historyshowtime, true, true), null));
				displayData.add (new TextContainer (2, null, 
						lesson.displaySubgroup (group, groupShow, amountHistory, historyshowtime, true, true), null));
			}

			lesson.displayLessons (3, displayData, group, groupShow, amountHistory, historyshowtime, true, true, false, false,
					null, d, htmlFormat, showbestvalue, program);
		}

		return (sw.toString ());
	}

	public String getItemSelector ()
	{
		return this.itemSelector;
	}
	
	public void getLessonsText(ArrayList<TextContainer> displayData, 
			Program oProgram, boolean group, boolean groupShow, int amountHistory, boolean translation,
			boolean showTarget, boolean showHistory, Hashtable<String, String> translations, boolean showLock, Program program)
	{		
		boolean maximum = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
				"maximumoneonth", false);

		boolean showbestvalue = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
				"showbestvalueonly", false);

		long aim = getToday ().getTime ();
		aim -= 28L * 24 * 60 * 60 * 1000;
		Date d = new Date (aim);

		if (!maximum)
		{
			d = new Date (0, 1, 1);
		}
		
		oProgram.displayLessons(0, displayData, group, groupShow, amountHistory, 
				PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("historyshowtime", false),
				false, 
				PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("showhistinlessons", false),  
				showTarget, showHistory, translations, d, showLock, showbestvalue, program);
	}

	public String getLessonsText (Program oProgram, boolean group, boolean groupShow, int amountHistory,
					boolean translation, boolean showTarget, boolean showHistory,
					Hashtable<String, String> translations, boolean showLock, Program program)
	{
		boolean maximum = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean (
						"maximumoneonth", false);

		long aim = getToday ().getTime ();
		aim -= 28L * 24 * 60 * 60 * 1000;
		Date d = new Date (aim);

		if (!maximum)
		{
			d = new Date (0, 1, 1);
		}

		StringWriter sw = new StringWriter ();
		oProgram.displayLessons (sw, group, groupShow, amountHistory, PreferenceManager.getDefaultSharedPreferences (
						SportyApplication.this).getBoolean ("historyshowtime", false), false, PreferenceManager
						.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("showhistinlessons", false), showTarget, showHistory, translations,
						d, showLock, PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
										.getBoolean ("showbestvalueonly", false), program);

		return (sw.toString ());
	}

	public ArrayList<String> getLoadablePrograms ()
	{
		return lp;
	}

	public SportyMaintain getMaintainObject ()
	{
		return maintainObject;
	}

	public Program getMaintainProgram ()
	{
		return maintainProgram;
	}

	public String getParameter ()
	{
		return parameter;
	}

	public ArrayList<Person> getPersons ()
	{
		return persons;
	}

	public boolean getPreferenceShowBirthday ()
	{
		return PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("showbirthday", false);
	}

	/**
	 * Without "userinterval", each counted call takes one from the counter. While it stays
	 * positive the remaining count is shown. At exactly zero interval mode is switched off and the
	 * person's lessons are reloaded. Below zero nothing more happens. The preference is read after
	 * any change.
	 */
	public boolean getPreferenceUseInterval (boolean count)
	{
		if (!hasFeature ("userinterval") && count)
		{
			liteIntervalCounter--;
			if (liteIntervalCounter > 0)
			{
				Toast.makeText (SportyApplication.this,
								getString (R.string.interval_on) + ": " + liteIntervalCounter, Toast.LENGTH_SHORT)
								.show ();
			}

			if (liteIntervalCounter == 0)
			{
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
								.edit ();
				ed.putBoolean ("useinterval", false);
				ed.commit ();

				Toast.makeText (SportyApplication.this, getString (R.string.interval_off), Toast.LENGTH_SHORT).show ();

				if (selectedProgram != null && selectedPerson != null)
				{
					loadLessonsForSelectedPerson ();
				}
			}
		}

		return PreferenceManager.getDefaultSharedPreferences (SportyApplication.this).getBoolean ("useinterval", false);
	}

	public Hashtable<String, Program> getProgramMap ()
	{
		return programMap;
	}

	public ArrayList<Program> getPrograms ()
	{
		return programs;
	}

	public int getScreenSize ()
	{
		// screensize is kept 1-based; callers get a 0-based index.
		return screensize - 1;
	}

	public Lesson getSelectedLesson ()
	{
		return selectedLesson;
	}

	public SportyDisplay getSelectedSportyDisplay ()
	{
		return selectedSportyDisplay;
	}

	public SportyMaintain getSportyMaintain ()
	{
		return sportyMaintain;
	}

	public int getTextSize ()
	{
		int textNo = Integer.parseInt (PreferenceManager.getDefaultSharedPreferences (this).getString ("textsize", "3"));

		// Row is the 0-based screen size, column the "textsize" preference, default 3.
		return textsize[screensize - 1][textNo];
	}

	public Date getToday ()
	{
		// A positive todayCorrector moves "today" into the past. Every date shown or stamped
		// through this method follows it.
		Date today = new Date (System.currentTimeMillis () - todayCorrector);

		return today;
	}

	public void insertLesson (SportyMaintain wq, SportyMaintain.MaintainLesson ml,
					SportyElement sse)
	{
		String insqry = "INSERT into LESSONS(program_id, agemin, agemax, male, "
						+ " lessongroup, lessonsubgroup,  lesson, target, targettype, properties) VALUES ("
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";

		// The group, subgroup and lesson names come from the maintain ancestors four, three and
		// two levels up. String.valueOf turns a null name into "null".
		Object[] insargs = new Object[] { this.selectedProgram ().getId (), ml.ageMin, ml.ageMax, ml.sex,
						String.valueOf (wq.getParent ().getParent ().getParent ().getParent ().getNewName ()),
						String.valueOf (wq.getParent ().getParent ().getParent ().getNewName ()),
						String.valueOf (wq.getParent ().getParent ().getNewName ()), String.valueOf (ml.target),
						ml.type, String.valueOf (ml.properties) };

		getDB ().execSQL (insqry, insargs);

		System.err.println (insqry);
	}

	public boolean isInputEnabled ()
	{
		return inputEnabled;
	}

	public boolean isOnline ()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo () != null && cm.getActiveNetworkInfo ().isConnectedOrConnecting ();
	}

	public ArrayList<String> loadLessons (Program oProgram, String field)
	{
		ArrayList<String> result = new ArrayList<String> ();

		// field goes into the SQL as a column name and must be a LESSONS column. GROUP BY gives
		// each value once, sorted.
		String qry = "SELECT " + field + " FROM LESSONS WHERE program_id=" + oProgram.getId () + " GROUP BY " + field
						+ " ORDER BY " + field;

		Cursor c = getDB ().rawQuery (qry, new String[0]);
		int count = c.getCount ();

		for (int i = 0; i < count; i++)
		{

			c.moveToNext ();
			result.add (c.getString (0));
		}

		c.close ();

		return (result);
	}

	/**
	 * Search all lessons in the database for the program for a given field and
	 * age group distinct.
	 * 
	 * @param oProgram
	 *            The program object to select the program
	 * @param field
	 *            - the name of the field in the database
	 * @param ageGroup
	 *            The age group for the search
	 * @return the unified field content in a list.
	 */
	public ArrayList<String> loadLessons (Program oProgram, String field, int ageGroup)
	{
		ArrayList<String> result = new ArrayList<String> ();

		// Both age bounds are inclusive, so ageGroup 10 matches a lesson with agemin 10 and agemax
		// 12.
		String qry = "SELECT " + field + " FROM LESSONS WHERE program_id=" + oProgram.getId () + " AND agemin <= "
						+ ageGroup + " and " + ageGroup + " <= agemax" + " GROUP BY " + field + " ORDER BY " + field;

		Cursor c = getDB ().rawQuery (qry, new String[0]);
		int count = c.getCount ();

		for (int i = 0; i < count; i++)
		{

			c.moveToNext ();
			result.add (c.getString (0));
		}

		c.close ();

		return (result);
	}

}
