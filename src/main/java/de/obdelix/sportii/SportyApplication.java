package de.obdelix.sportii;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.server.api.Session;
import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BluetoothClient;
import de.obdelix.sportii.sync.BluetoothServer;
import de.obdelix.sportii.sync.BtSettings;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {
	public static SimpleDateFormat	dDateAndTime				= new SimpleDateFormat("dd.MM.yy;HH:mm");
	public static SimpleDateFormat	dDateOnly					= new SimpleDateFormat("dd.MM.yy");
	public static SimpleDateFormat	dDateOnly4					= new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat	dDateOnly4plusday = new SimpleDateFormat("cc dd.MM.yyyy");
	public static SimpleDateFormat	dDateTimeStamp				= new SimpleDateFormat("yyyyMMdd_HHmmss_");
	public static SimpleDateFormat	dDateTimeStampPost			= new SimpleDateFormat("yyyyMMdd_HHmmss");
	public static SimpleDateFormat	dTimeOnly	= new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat	dTimeOnlyPS	= new SimpleDateFormat("HH:mm:ss");
	public static SimpleDateFormat						dDateAndTimeNDH				= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	public static SimpleDateFormat						dDateTimeStampPostNDHa		= new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	public static SimpleDateFormat						dDateTimeStampPostNDHb		= new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
	public static SimpleDateFormat						dDateOnly4HGN				= new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat						dDateTimeStampPostMonthYear	= new SimpleDateFormat("MMM yyyy");
	public static int liteCnt = 1;
	public boolean showinfo = false;
	public static NlsSupport	nlsSupport					= null;

	public static int			sportIiMode					= 0;
	public static int			sportIiVersion				= 14;
	public static PersistentProperty	globalProperty = null;
	private static byte					START_FLAG				= 0x01;
	private static byte					END_FLAG				= 0x02;

	private Hashtable<String, Examiner>	examinerExaminer;
	private Hashtable<String, String>	examinerIds;
	private Hashtable<String, String>	examinerCodes;
	private Hashtable<String, Location>	examinerLocation;
	private SportyMaintain maintainObject;
	private Program						maintainProgram;
	private ArrayList<Person>			examinerPerson;
	private Hashtable<String, Person>	examinerPersonMap;
	protected Person					examLocSelectedPerson;
	public Entry selectedCalendarEntry;
	private HashSet<String>				examinerGroups;
	private HashSet<String>				examinerGroups2;
	private HashSet<String>				examinerSector;
	public Hashtable<Integer, Person>		personMapForSync;

	private Hashtable<Integer, Person>		personMap;
	private ArrayList<String>				lp;
	private int								screensize;

	public Drawable	spec_portDrawable, spec_landDrawable;

	public Hashtable<String, Hashtable<String, String>>	vfromMap;

	private SportyDisplay selectedSportyDisplay;

	public ArrayList<StopWatchData>	stopWatch;

	private SportyMaintain				sportyMaintain;

	private String						displayMode = "GUL";
	private boolean						inputEnabled = true;

	private String itemSelector = "HIDDEN";
	private static SportyApplication instance;

	private SQLiteDatabase				myDB		= null;

	private AlertDialog helpDialog;
	public String errorMsg;
	public String setExamImport;
	public HashSet<String> successMap;
	protected Object currentImportData;

	private int[][]	textsize	= new int[][] { { 14, 16, 18, 20, 22 }, { 14, 17, 20, 23, 26 }, { 14, 18, 22, 26, 30 },
			{ 15, 20, 25, 30, 35 } };

	public static String getSortOrder(int i) {
		return DISPLAY_ORDER[i];
	}

	public static SportyApplication getInstance() {
		return instance;
	}

	public int getMFVersion() {
		try {

			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	private Drawable[][]	backgroundDrawable	= new Drawable[11][4];
	private int[][]		backgroundDrawableMap = new int[11][4];

	/**
	 * handle persons
	 */
	private ArrayList<Person>	persons;
	private ArrayList<Person>	statusPersons;
	private ArrayList<StatusInfo>	statusList;
	private ArrayList<String> personCache;
	private Person						selectedPerson;
	/**
	 * handle programs
	 */
	private ArrayList<Program>	programs;
	private Hashtable<String, Program>	programMap;
	private Program						selectedProgram;
	/**
	 * handle lessons
	 */
	private ArrayList<Lesson>	allUserLessons;
	private Lesson				selectedLesson;
	private Group				statGroup;
	private Lesson				statLesson;

	/* bluetooth server */
	public BtSettings syncSettings = null;
	public BluetoothAdapter	mBluetoothAdapter = null; 
	public BluetoothServer  mBtServer = null;
	public BluetoothClient	mBtClient = null;
	public Handler mHandler=null;
	public Handler mSportyActivityHandler=null;
	private String uuid = "";

	protected boolean	firstrun	= true;
	boolean	backupOnFirstRun = true;

	public String defaultLanguageSetting="de";
	public String http_url="http://updates.example/";
	public String languageSetting = "--";

	private String appTitle = "Sport-ii Lite";
	public String appTitleExtension = null;
	public int liteExaminerCounter;
	public int liteIntervalCounter;
	public String stdDir;
	public int maintainedit = 0;
	protected String autostart;
	private String parameter;

	IntervallList intervallist = null;
	public Property featureMap = new Property("");
	public ArrayList<Entry> calendarList = new ArrayList<Entry>();
	public Hashtable<String, Session> sessionCache = new Hashtable<String, Session>();

	public void showDialog(Context context, CharSequence message){
		AlertDialog.Builder ad= new AlertDialog.Builder(context);
		ad.setMessage(message);
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}
	
	public void showDialog(Context context, CharSequence title, CharSequence message){
		AlertDialog.Builder ad= new AlertDialog.Builder(context);		
		ad.setTitle(title);
		ad.setMessage(message);
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}

	public void showHtmlDialog(Context context, CharSequence message) {
		AlertDialog.Builder ad= new AlertDialog.Builder(context);
		ad.setMessage(	
				(Html.fromHtml("" + message, new ImageTool(getApplicationContext(), getScreenSize()), null)
				));
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}
	public void showHtmlDialog(Context context, CharSequence title, CharSequence message){
		AlertDialog.Builder ad= new AlertDialog.Builder(context);		
		ad.setTitle(Html.fromHtml("" + title, new ImageTool(getApplicationContext(), getScreenSize()), null));
		ad.setMessage(	
				Html.fromHtml("" + message, new ImageTool(getApplicationContext(), getScreenSize()), null)
				);
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}

	private String addHistory(long date, String result, int lesson, boolean success, boolean training, int person) {
		String query = ("INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) VALUES (" + selectedProgram.getId() + ", "
				+ date + ", " + person + ", " + lesson + ", '" + result + "', " + (success ? 1 : 0) + ", " + (training ? 1 : 0) + ")");

		// the result text is bound as an argument, the returned statement stays in its textual form
		getDB().execSQL("INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) VALUES (" + selectedProgram.getId() + ", "
				+ date + ", " + person + ", " + lesson + ", ?, " + (success ? 1 : 0) + ", " + (training ? 1 : 0) + ")", new Object[] { result });
		return query;

	}

	public String addHistory(long date, String result, Lesson lesson, boolean success, boolean training, Person person) {

		String query = addHistory(date, result, lesson.getId(), success, training, person.getId());

		lesson.setChildrenList(loadHistory(lesson, selectedProgram, 0, person));
		selectedProgram.resetStatus();
		selectedProgram.calculateStatus(person, getToday(), person.isMale(), null);
		return query;
	}

	public String addHistory(String result, Lesson lesson, boolean success, boolean training, Person person) {
		return addHistory(getToday().getTime(), result, lesson, success, training, person);
	}

	/**
	 * Returns the update list of the program if it contains a newer "U:" marker, else null.
	 */
	public ArrayList<String> checkForUpdates(Program program) {
		boolean doUpdate= false;
		ArrayList<String> list = null;
		try {
			String updatingProgram= program.getProperty().getStringProperty("key", "");
			list = executeHttpGet(updatingProgram + ".update.txt");
			if (list != null) {
				String request = "U:" + program.getProperty().getStringProperty("upd", "000");
				for (int i = 0; i < list.size() && !doUpdate; i++) {
					String tag = ((String) list.get(i)).trim();
					if (tag.length() > 2 && tag.charAt(0) == 'U') {
						int comp = tag.compareTo(request);
						if (comp >= 1) {
							doUpdate = true;
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			list = null;
		}
		return doUpdate ? list : null;
	}

	public void createDatabase(String dbName) {
		myDB = openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

		myDB.execSQL("CREATE TABLE IF NOT EXISTS ATHLETICS (_id integer primary key autoincrement, "
				+ "name varchar(100),  birthday real, male integer, activeperson integer, defaultsports integer, properties VARCHAR(1023));");

		myDB.execSQL("CREATE TABLE IF NOT EXISTS PROGRAMS (_id integer primary key autoincrement, "
				+ "name varchar(100), properties1 varchar(1023));");

		myDB.execSQL("CREATE TABLE IF NOT EXISTS LESSONS (_id integer primary key autoincrement,  program_id integer, agemin integer, agemax integer, male integer, "
				+ " lessongroup varchar(100), lessonsubgroup varchar(100),  lesson varchar(100), target varchar(100), targettype integer, properties varchar(255));");

		myDB.execSQL("CREATE TABLE IF NOT EXISTS ATH2LES (_id integer primary key autoincrement,  program_id integer, timestamp integer,  "
				+ "athelics_id integer, lessons_id integer, result varchar(100), success boolean, training boolean);");

		// older databases lack the properties1 column
		try {
			myDB.rawQuery("SELECT COUNT(*) from PROGRAMS where properties1='1';", new String[] {});
		} catch (Throwable e) {
			myDB.execSQL("ALTER TABLE PROGRAMS ADD properties1 varchar(1023);");
			try {
				myDB.execSQL("UPDATE PROGRAMS SET properties1 = properties;");
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	protected long	todayCorrector		= 0;
	protected int	yearCorrector			= 0;
	protected Object	newImportData;

	public String getDbContentInfo(BtSettings syncSettings) {
		ArrayList<Program> programs = new ArrayList<Program>();
		ArrayList<Person> persons = new ArrayList<Person>();
		if (syncSettings != null) {
			Person person = selectedPerson;
			Program program = selectedProgram;
			int syncResults = syncSettings.syncResults;
			if (syncResults != 0 && syncResults != 2) {
				if (program != null)
					programs.add(program);
			}
			else {
				programs.addAll(this.programs);
			}
			if (syncResults != 0 && syncResults != 1) {
				if (person != null)
					persons.add(person);
			}
			else {
				persons.addAll(this.persons);
			}
		}
		else {
			programs = this.programs;
			persons = this.persons;
		}
		StringWriter sw = new StringWriter();
		Cursor res;

		int cnt = 0, cnt2[] = new int[programs.size()];
		for (int i = 0, psize = programs.size(); i < psize; i++) {
			Program program = (Program) programs.get(i);
			StringWriter sw2 = new StringWriter();

			for (int j = 0, psize2 = persons.size(); j < psize2; j++) {
				Person p = persons.get(j);

				res = getDB().rawQuery(
						"SELECT count(*) from ATH2LES where program_id=" + program.getId()
								+ " and athelics_id=" + p.getId(),
						new String[] {});
				res.moveToNext();
				int cntt = res.getInt(0);
				cnt += cntt;
				cnt2[i] += cntt;

				if (cntt != 0)
					sw2.append("&nbsp&nbsp;<i>" + p.getName() + "</i> ("
							+ dDateOnly.format(p.getBirthday()) + ") :" + cntt + "<br>");
			}
			sw2.append("<br>");
			sw.append("<b><u>" + program.getName() + "</u></b> :" + cnt2[i] + "<br><br>");
			sw.append(sw2.toString());
		}
		return getString(R.string.lessons_overall) + " :" + cnt + "<br><br>" + sw.toString();
	}

	public String deleteHistory(Lesson lesson, int group, Person person, boolean updateHttp) {

		long start= 0, end=SPORTY_END_DATE;
		if (getPreferenceUseInterval(false)) {
			long[] dd= selectedProgram.getHistoryDateIntervalForPerson(selectedPerson, group);
			start= dd[0];
			end= dd[1];
		}

		String q = "DELETE from ATH2LES where program_id=" + selectedProgram.getId() + " and athelics_id="
				+ person.getId() + " and " + start + "<=timestamp and timestamp<=" + end +
				(lesson == null ? "" : " and lessons_id=" + lesson.getId()) + (updateHttp ? " and result like '%cid=%'" : "");
		getDB().execSQL(q);

		if (lesson == null)
			selectedProgram.deleteHistory(updateHttp);
		else
			lesson.deleteHistory(updateHttp);

		selectedProgram.resetStatus();
		selectedProgram.calculateStatus(person, getToday(), person.isMale(), null);
		return q;
	}

	public void deleteLastHistory(Lesson lesson, Person person, boolean updateHttp) {
		if (lesson == null)
			return;
		if (lesson.getChildrenList().size() > 0) {
			int cid = ((History) lesson.getChildrenList().get(0)).get_id();
			String q = "DELETE from ATH2LES where program_id=" + selectedProgram.getId() + " and athelics_id=" + person.getId() + " and lessons_id="
					+ lesson.getId() + " and _id=" + cid + (updateHttp ? " and result like '%cid=%'" : "");
			getDB().execSQL(q);

			lesson.getChildrenList().remove(0);
			lesson.getChildren().remove("" + cid);
			selectedProgram.resetStatus();
			selectedProgram.calculateStatus(person, getToday(), person.isMale(), null);
		}
	}

	public void deleteLesson(SportyMaintain lo) {
		if (lo.getReference().getClass() == Lesson.class) {
			Lesson lesson = (Lesson) lo.getReference();
			if (lesson.getId() >= 0) {
				getDB().execSQL("DELETE from LESSONS where _id=" + ((Lesson) lesson).getId() + " AND program_id=" + selectedProgram().getId() + ";");
				getDB().execSQL("DELETE from ATH2LES where lessons_id=" + ((Lesson) lesson).getId() +
						" AND program_id=" + selectedProgram().getId() + ";");
			}
		}
	}

	public void doLoadInfoFiles(String registrationCode) {

		ArrayList<String> list;
		String filename = registrationCode;
		try {
			list = executeHttpGet(filename + ".info.txt");
		} catch (Exception e1) {
			list = new ArrayList<String>();
			list.add(getString(R.string.app_info12));
		}
		try {
			FileOutputStream aktOutput = openFileOutput(filename + ".info", 0);
			FileOutputStream propertyOutput = openFileOutput(filename + ".prop", 0);

			for (int i = 0; i < list.size(); i++) {
				String line = (String) list.get(i);
				if (line.startsWith("@info@"))
					propertyOutput.write(line.getBytes());
				else
					aktOutput.write(line.getBytes());
			}
			aktOutput.close();
			propertyOutput.close();
		} catch (Throwable e2) {
		}
		return;

	}

	public void doLoadReportFiles(String registrationCode) {

		ArrayList<String> list;
		String filename = registrationCode;
		try {
			list = executeHttpGet(filename + ".report.txt");
		} catch (Exception e1) {
			list = new ArrayList<String>();
		}
		try {
			FileOutputStream output = openFileOutput(filename + ".report", 0);

			for (int i = 0; i < list.size(); i++) {
				output.write(((String) list.get(i)).getBytes());
				output.write("\n".getBytes());
			}
			output.close();
		} catch (Throwable e2) {
		}
	}

	public void doLoadLanguage(String registrationCode) {


		ArrayList<String> list;
		try {
			list = executeHttpGet(registrationCode + ".language.txt");
		} catch (Exception e1) {
			list = new ArrayList<String>();
			list.add(getString(R.string.app_info12));
		}
		try {
			FileOutputStream output = openFileOutput(registrationCode + ".language", 0);

			for (int i = 0; i < list.size(); i++) {
				output.write(((String) list.get(i)).getBytes());
			}
			output.close();
		} catch (Throwable e2) {
		}

	}

	/**
	 * Applies the lines that follow a "U:" marker newer than the program's update state.
	 * 
	 * @param program
	 * @param list
	 * @return the import lines ('I') found after that marker
	 */
	public ArrayList<String> doUpdate(Program program, ArrayList<String> list) {
		ArrayList<String> importList = new ArrayList<String>();

		String request = "U:" + program.getProperty().getStringProperty("upd", "000");
		boolean extract = false;
		for (int i = 0; i < list.size(); i++) {
			String tag = ((String) list.get(i)).trim();
			if (tag.length() > 2) {
				switch (tag.charAt(0)) {
				case 'I':
					if (extract)
						importList.add(tag.substring(2));
					break;
				case 'L':
					if (extract) {
						doLoadLanguage(program.getProperty().getStringProperty("key", null));
					}
					break;
				case 'Y':
					if (extract) {
						String[] keyVal = tag.substring(2).split("=>");
						if (keyVal.length == 2) {
							program.getProperty().setStringProperty(keyVal[0], keyVal[1]);
						}
					}
					break;
				case 'P':
					if (extract) {
						doLoadInfoFiles(program.getProperty().getStringProperty("key", null));
					}
					break;
				case 'R':
					if (extract) {
						doLoadReportFiles(program.getProperty().getStringProperty("key", null));
					}
					break;
				case 'S':
					if (extract) {
						String sqlcmd = tag.substring(2);
						sqlcmd = sqlcmd.replace("<<PRID>>", program.getId() + "");
						getDB().execSQL(sqlcmd);
					}
					break;

				case 'U':
					if (tag.compareTo(request) >= 1)
						extract = true;
					break;
				case 'V':
				default:
					break;
				}
			}
		}
		return importList;
	}

}
