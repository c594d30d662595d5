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
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Date;
import android.net.ConnectivityManager;
import android.widget.Toast;
import android.app.ProgressDialog;
import android.util.Log;
import de.obdelix.report.Report;
import de.obdelix.tabcalc.Table;
import java.util.Collections;
import java.util.Iterator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.LayoutInflater;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import de.obdelix.sportii.sync.BtData;
import de.obdelix.sportii.sync.BtDataActivity;
import java.io.FileNotFoundException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.content.ContentValues;
import android.nfc.FormatException;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import androidx.core.content.FileProvider;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Spanned;
import java.io.Writer;
import java.util.UUID;


public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {
	/**
	 * Six of these shared formats (dDateAndTime, dDateOnly, dDateOnly4, dTimeOnly, dTimeOnlyPS and
	 * dDateTimeStamp) are replaced by setLanguage with patterns from the localized string
	 * resources, so the literals here only hold until onCreate calls it. The other formats keep
	 * their fixed patterns for the whole run. All of them are static and reused by every caller.
	 */
	public static SimpleDateFormat	dDateAndTime				= new SimpleDateFormat("dd.MM.yy;HH:mm");
	public static SimpleDateFormat	dDateOnly					= new SimpleDateFormat("dd.MM.yy");
	public static SimpleDateFormat	dDateOnly4					= new SimpleDateFormat("dd.MM.yyyy");
	// "EE" instead of the stand-alone "cc": java.text.SimpleDateFormat rejects "c" and gives the same short day name.
	public static SimpleDateFormat	dDateOnly4plusday = new SimpleDateFormat("EE dd.MM.yyyy");
	/**
	 * Ends in an underscore because it is used as a prefix. Backup and report file names are built
	 * as "BU_" or "R_" plus this stamp plus a name stripped to letters and digits, and because the
	 * stamp runs from year down to second, sorting such names as strings sorts them by time.
	 */
	public static SimpleDateFormat	dDateTimeStamp				= new SimpleDateFormat("yyyyMMdd_HHmmss_");
	public static SimpleDateFormat	dDateTimeStampPost			= new SimpleDateFormat("yyyyMMdd_HHmmss");
	public static SimpleDateFormat	dTimeOnly	= new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat	dTimeOnlyPS	= new SimpleDateFormat("HH:mm:ss");
	/**
	 * Parses and writes the "dd.MM.yyyy HH:mm:ss" dates of examiner file headers, and the stored
	 * last-import time kept under "prop4.v.<key>" in globalProperty; checkForNewImportFile
	 * compares two such values after parsing them with this format.
	 */
	public static SimpleDateFormat						dDateAndTimeNDH				= new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	/**
	 * Turns the stored last-import time into the name of the activity log that logExamActivity
	 * appends to, so all changes after one import land in the same file.
	 */
	public static SimpleDateFormat						dDateTimeStampPostNDHa		= new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	public static SimpleDateFormat						dDateTimeStampPostNDHb		= new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
	/**
	 * Parses the birthday column of examiner files and formats the birthdays of newly created
	 * persons in the examiner export, so both directions use the same pattern.
	 */
	public static SimpleDateFormat						dDateOnly4HGN				= new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat						dDateTimeStampPostMonthYear	= new SimpleDateFormat("MMM yyyy");
	public static int liteCnt = 1;
	public boolean showinfo = false;
	public static NlsSupport	nlsSupport					= null;

	/**
	 * Feature mode read by hasFeature: 0 grants no feature, 1 grants all, and any other value
	 * looks the feature name up in featureMap. onCreate derives it first from the package name and
	 * then from marker files; setUuidValid and the setSportModeTo methods can change it later.
	 */
	public static int			sportIiMode					= 0;
	/**
	 * Written as "version" into the cached code map by loadCodes; loadExaminerData refuses a
	 * cached map whose version differs from this number, so a changed number invalidates stale
	 * cache files.
	 */
	public static int			sportIiVersion				= 14;
	/**
	 * Persistent store shared by the static helpers. It holds per-program overrides under keys of
	 * the form "propN.v.<program key>" and the examiner file version under "fileVersion.<program
	 * key>".
	 */
	public static PersistentProperty	globalProperty = null;
	/**
	 * Bit flags for the per-age byte arrays in loadAges: the index is the age, bit 0x01 marks that
	 * some range starts there and bit 0x02 that some range ends there. Both bits can be set on the
	 * same age when a range covers a single year.
	 */
	private static byte					START_FLAG				= 0x01;
	private static byte					END_FLAG				= 0x02;

	/**
	 * Examiner caches, filled together by loadExaminerData and partly refreshed by
	 * importSportplatzdatei. examinerCodes is the map built by the first loadCodes overload;
	 * examinerIds is the age-and-code map that the second overload builds from it.
	 */
	private Hashtable<String, Examiner>	examinerExaminer;
	private Hashtable<String, String>	examinerIds;
	private Hashtable<String, String>	examinerCodes;
	private Hashtable<String, Location>	examinerLocation;
	private SportyMaintain maintainObject;
	private Program						maintainProgram;
	/**
	 * Persons created by the examiner imports, recognized by "eds=" in their properties.
	 * examinerPersonMap maps that eds value to the person and is rebuilt each time
	 * loadPersons(Program) runs.
	 */
	private ArrayList<Person>			examinerPerson;
	private Hashtable<String, Person>	examinerPersonMap;
	protected Person					examLocSelectedPerson;
	public Entry selectedCalendarEntry;
	private HashSet<String>				examinerGroups;
	private HashSet<String>				examinerGroups2;
	private HashSet<String>				examinerSector;
	/**
	 * All persons by id for synchronization; built lazily by getPersonMapForSync or explicitly by
	 * loadPersonsForSync.
	 */
	public Hashtable<Integer, Person>		personMapForSync;

	/**
	 * Filled by loadPersons with the same persons as the persons list, keyed by their database id.
	 */
	private Hashtable<Integer, Person>		personMap;
	/**
	 * Names of loadable programs, stored by setLoadablePrograms and handed back unchanged by
	 * getLoadablePrograms.
	 */
	private ArrayList<String>				lp;
	/**
	 * Screen size class read from a layout tag in onCreate. It selects the textsize row as
	 * screensize - 1, so it is expected to lie between 1 and 4.
	 */
	private int								screensize;

	/**
	 * Background images taken from another package's resources by loadSpecBackground;
	 * getBackgroundDrawable uses them for background 10 only when both of them are present.
	 */
	public Drawable	spec_portDrawable, spec_landDrawable;

	/**
	 * Maps a vtype to a table from vfrom key to "name=<name>;key=<key>". It is read from the
	 * private file "vfrom.map" in onCreate and replaced by updateProgramVType.
	 */
	public Hashtable<String, Hashtable<String, String>>	vfromMap;

	private SportyDisplay selectedSportyDisplay;

	/**
	 * Stopwatch entries of the selected program. Null means not loaded yet, which is why
	 * selectProgram clears it: the next loadStopWatch then reads the new program's file.
	 */
	public ArrayList<StopWatchData>	stopWatch;

	private SportyMaintain				sportyMaintain;

	/**
	 * Ordering used for the lesson display. "GUL" keeps the database order, and any other value
	 * sorts the lessons with SportyComparator in loadLessons. Updated from the "displayMode"
	 * preference.
	 */
	private String						displayMode = "GUL";
	/**
	 * Mirror of the "inputEnabled" preference; the property dialogs enable their fields and
	 * buttons from it.
	 */
	private boolean						inputEnabled = true;

	private String itemSelector = "HIDDEN";
	/**
	 * Set first thing in onCreate so that static helpers such as addPropertyFields can reach the
	 * application through getInstance.
	 */
	private static SportyApplication instance;

	/**
	 * Opened by createDatabase during onCreate; getDB returns null before that.
	 */
	private SQLiteDatabase				myDB		= null;

	/**
	 * Last dialog built by showInfoDialog. Its OK listener reads the checkbox through this field,
	 * so the field must refer to the dialog that is showing.
	 */
	private AlertDialog helpDialog;
	/**
	 * Result marker of exportSportplatzdatei and logExamActivity: either "NO ERROR", or a message
	 * prefixed with "0" for a charset problem, "A" for a file write error or "B" for a sharing
	 * error.
	 */
	public String errorMsg;
	public String setExamImport;
	/**
	 * Last set built by getSuccessMap.
	 */
	public HashSet<String> successMap;
	protected Object currentImportData;

	/**
	 * Text sizes, with one row per screen size class 1 to 4 and one column per "textsize"
	 * preference value 0 to 4. For example, screen size 2 with preference "3" reads row 1, column
	 * 3 and gives 23.
	 */
	private int[][]	textsize	= new int[][] { { 14, 16, 18, 20, 22 }, { 14, 17, 20, 23, 26 }, { 14, 18, 22, 26, 30 },
			{ 15, 20, 25, 30, 35 } };

	/**
	 * Looks up a display order name in SportyConstants.DISPLAY_ORDER; an index outside that array
	 * throws.
	 */
	public static String getSortOrder(int i) {
		return DISPLAY_ORDER[i];
	}

	public static SportyApplication getInstance() {
		return instance;
	}

	/**
	 * Returns the versionCode of this package from PackageManager, or 0 when the package info
	 * cannot be found.
	 */
	public int getMFVersion() {
		try {

			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	/**
	 * Cache of background drawables, with one row per "background" preference value 0 to 10 and
	 * one column per Configuration orientation value 0 to 3 (undefined, portrait, landscape,
	 * square).
	 */
	private Drawable[][]	backgroundDrawable	= new Drawable[11][4];
	/**
	 * Resource ids for the cache above, filled in onCreate. For the picture rows, columns 0, 1 and
	 * 3 point to a portrait image and column 2 to a landscape image.
	 */
	private int[][]		backgroundDrawableMap = new int[11][4];

	/**
	 * handle persons
	 */
	private ArrayList<Person>	persons;
	/**
	 * Persons chosen for the status overview. loadStatusList and getPersonCachePersons iterate it,
	 * so setStatusPersons must run before either of them.
	 */
	private ArrayList<Person>	statusPersons;
	private ArrayList<StatusInfo>	statusList;
	/**
	 * Most recently used person names, newest first, kept by updatePersonCache.
	 */
	private ArrayList<String> personCache;
	private Person						selectedPerson;
	/**
	 * handle programs
	 */
	private ArrayList<Program>	programs;
	/**
	 * Programs by their "key" property, rebuilt by loadPrograms; updateProgramVType and
	 * updateProgramms resolve the keys of downloaded vtype data through it.
	 */
	private Hashtable<String, Program>	programMap;
	private Program						selectedProgram;
	/**
	 * handle lessons
	 */
	private ArrayList<Lesson>	allUserLessons;
	private Lesson				selectedLesson;
	private Group				statGroup;
	/**
	 * Holds the lesson created last in loadLessons; it stays null when the query returns no row.
	 */
	private Lesson				statLesson;

	/* bluetooth server */
	public BtSettings syncSettings = null;
	public BluetoothAdapter	mBluetoothAdapter = null; 
	public BluetoothServer  mBtServer = null;
	public BluetoothClient	mBtClient = null;
	public Handler mHandler=null;
	public Handler mSportyActivityHandler=null;
	/**
	 * Empty until getInstallationId loads or creates the installation id.
	 */
	private String uuid = "";

	protected boolean	firstrun	= true;
	/**
	 * Makes loadPrograms write one backup of all programs and persons. It is cleared after the
	 * first backup attempt that throws nothing, so reloading the programs later does not back them
	 * up again.
	 */
	boolean	backupOnFirstRun = true;

	/**
	 * Replaced in onCreate with the device locale's language; setLanguage uses it when
	 * languageSetting is "--".
	 */
	public String defaultLanguageSetting="de";
	/**
	 * Server base address used by executeHttpGet when the "url" preference is not set.
	 */
	public String http_url="http://sport-ii.vendor.example/";
	/**
	 * Value of the "language" preference; "--" stands for the device language.
	 */
	public String languageSetting = "--";

	private String appTitle = "Sport-ii Lite";
	public String appTitleExtension = null;
	public int liteExaminerCounter;
	/**
	 * Remaining counted uses of interval mode without the "userinterval" feature. It is set to 20
	 * when the preference is switched on and decremented by getPreferenceUseInterval(true).
	 */
	public int liteIntervalCounter;
	/**
	 * Path of the public external storage directory created in onCreate.
	 */
	public String stdDir;
	public int maintainedit = 0;
	protected String autostart;
	private String parameter;

	/**
	 * Interval list of the current program and person, reloaded by each
	 * loadLessonsForSelectedPerson overload before the lessons are built.
	 */
	IntervallList intervallist = null;
	/**
	 * Feature names for mode 2 and above. setUuidValid replaces it with the validity property
	 * received from the server.
	 */
	public Property featureMap = new Property("");
	public ArrayList<Entry> calendarList = new ArrayList<Entry>();
	/**
	 * Sessions by id, looked up by getSession before a new session is created.
	 */
	public Hashtable<String, Session> sessionCache = new Hashtable<String, Session>();

	/**
	 * Shows a message with a single OK button that just closes the dialog; the text is shown as
	 * given, without HTML parsing.
	 */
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

	/**
	 * Parses the message as HTML with ImageTool as the image getter, sized from getScreenSize. The
	 * "" + prefix turns a null message into the text "null" rather than an exception.
	 */
	public void showHtmlDialog(Context context, CharSequence message) {
		AlertDialog.Builder ad= new AlertDialog.Builder(context);
		ad.setMessage(	
				(Html.fromHtml("" + message, new ImageTool(getApplicationContext(), getScreenSize()), null)
				));
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}
	/**
	 * Works like the one-argument version, but the title is parsed as HTML too, and title and
	 * message each get their own ImageTool.
	 */
	public void showHtmlDialog(Context context, CharSequence title, CharSequence message){
		AlertDialog.Builder ad= new AlertDialog.Builder(context);		
		ad.setTitle(Html.fromHtml("" + title, new ImageTool(getApplicationContext(), getScreenSize()), null));
		ad.setMessage(	
				Html.fromHtml("" + message, new ImageTool(getApplicationContext(), getScreenSize()), null)
				);
		ad.setNeutralButton(getString(R.string.dia_ok), null);
		ad.show();
	}

	/**
	 * Stores one result row in ATH2LES. The timestamp is in milliseconds since the epoch, and both
	 * flags become 1 or 0. Only the database changes: unlike the public overload, no lesson
	 * history or program status in memory is touched, which is the form importProgramPrim uses for
	 * every imported line.
	 */
	private String addHistory(long date, String result, int lesson, boolean success, boolean training, int person, int program) {
		String query = ("INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) VALUES (" + program + ", "
				+ date + ", " + person + ", " + lesson + ", '" + result + "', " + (success ? 1 : 0) + ", " + (training ? 1 : 0) + ")");

		// the result text is bound as an argument, the returned statement stays in its textual form
		getDB().execSQL("INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) VALUES (" + program + ", "
				+ date + ", " + person + ", " + lesson + ", ?, " + (success ? 1 : 0) + ", " + (training ? 1 : 0) + ")", new Object[] { result });
		return query;

	}

	/**
	 * Inserts the result for the selected program, then reloads the lesson's history from the
	 * database, newest first, and recomputes the program status for the person. selectedProgram
	 * must not be null. The returned text is the insert statement.
	 */
	public String addHistory(long date, String result, Lesson lesson, boolean success, boolean training, Person person) {

		String query = addHistory(date, result, lesson.getId(), success, training, person.getId(), selectedProgram.getId());

		lesson.setChildrenList(loadHistory(lesson, selectedProgram, 0, person));
		selectedProgram.resetStatus();
		selectedProgram.calculateStatus(person, getToday(), person.isMale(), null);
		return query;
	}

	public String addHistory(String result, Lesson lesson, boolean success, boolean training, Person person) {
		// Uses getToday, so while the "timestamp" preference shifts the app's date, the shifted
		// time is stored as the result time.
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
			// executeHttpGet already drops comment lines and lines of two characters or fewer, and
			// on failure it returns an empty list rather than null.
			list = executeHttpGet(updatingProgram + ".update.txt");
			if (list != null) {
				// The program's current update state. A program without "upd" counts as "000", so
				// any marker above that triggers an update.
				String request = "U:" + program.getProperty().getStringProperty("upd", "000");
				for (int i = 0; i < list.size() && !doUpdate; i++) {
					String tag = list.get(i).trim();
					if (tag.length() > 2 && tag.charAt(0) == 'U') {
						// Markers compare as strings, character by character, so they need the
						// same number of digits to order by number: "U:012" comes after "U:011",
						// but "U:10" sorts before "U:9". A positive result means the server has a
						// newer marker.
						int comp = tag.compareTo(request);
						if (comp >= 1) {
							doUpdate = true;
							break;
						}
					}
				}
			}
		} catch (Throwable e) {
			// Any failure, including a missing program property, counts as no update.
			list = null;
		}
		// The whole list is returned, not just the new part; doUpdate later picks out the lines
		// that follow the newer marker.
		return doUpdate ? list : null;
	}

	public void createDatabase(String dbName) {
		// Opens or creates the private database file. Every CREATE uses IF NOT EXISTS, so calling
		// this on an existing database leaves its tables and data as they are.
		myDB = openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);

		// Persons. Wherever a Person is built, the queries read the birthday through
		// strftime('%Y-%m-%d', birthday), and the import compares it against a value converted by
		// Person.fromDateSQL.
		myDB.execSQL("CREATE TABLE IF NOT EXISTS ATHLETICS (_id integer primary key autoincrement, "
				+ "name varchar(100),  birthday real, male integer, activeperson integer, defaultsports integer, properties VARCHAR(1023));");

		myDB.execSQL("CREATE TABLE IF NOT EXISTS PROGRAMS (_id integer primary key autoincrement, "
				+ "name varchar(100), properties1 varchar(1023));");

		// Lessons of a program, with one row per lesson name and age/gender range. male is 0, 1,
		// or 2 for both, which is why the lesson queries match "male=x OR male=2".
		myDB.execSQL("CREATE TABLE IF NOT EXISTS LESSONS (_id integer primary key autoincrement,  program_id integer, agemin integer, agemax integer, male integer, "
				+ " lessongroup varchar(100), lessonsubgroup varchar(100),  lesson varchar(100), target varchar(100), targettype integer, properties varchar(255));");

		// Results, with one row per recorded value and its time in milliseconds. The column named
		// athelics_id holds the person id and is spelled this way in every query, so any new query
		// must use the same spelling.
		myDB.execSQL("CREATE TABLE IF NOT EXISTS ATH2LES (_id integer primary key autoincrement,  program_id integer, timestamp integer,  "
				+ "athelics_id integer, lessons_id integer, result varchar(100), success boolean, training boolean);");

		// older databases lack the properties1 column
		try {
			// Probe: this query fails on a database whose PROGRAMS table has no properties1
			// column, and the catch then adds the column.
			myDB.rawQuery("SELECT COUNT(*) from PROGRAMS where properties1='1';", new String[] {});
		} catch (Throwable e) {
			myDB.execSQL("ALTER TABLE PROGRAMS ADD properties1 varchar(1023);");
			try {
				// Copies the older properties column into the new one; if that column does not
				// exist either, the failure is only logged and properties1 stays empty.
				myDB.execSQL("UPDATE PROGRAMS SET properties1 = properties;");
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Milliseconds subtracted from the clock by getToday. onCreate sets it to now minus the
	 * "timestamp" preference, so the app starts at that stored moment and then runs on in real
	 * time; 0 means the real date.
	 */
	protected long	todayCorrector		= 0;
	protected int	yearCorrector			= 0;
	/**
	 * Header date of the last checked examiner file, set by checkForNewImportFile; "???" until a
	 * header has been read.
	 */
	protected Object	newImportData;

	/**
	 * Returns an HTML summary of result counts per program and per person. With settings,
	 * syncResults picks the scope: 0 takes all programs and all persons, 1 the selected program
	 * and all persons, 2 all programs and the selected person, and any other value only the
	 * selected program and person. Without settings the full lists are used directly.
	 */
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

		// cnt is the grand total and cnt2 the total per program, both summed from the counts of
		// the queries below.
		int cnt = 0, cnt2[] = new int[programs.size()];
		for (int i = 0, psize = programs.size(); i < psize; i++) {
			Program program = programs.get(i);
			StringWriter sw2 = new StringWriter();

			for (int j = 0, psize2 = persons.size(); j < psize2; j++) {
				Person p = persons.get(j);

				// One COUNT query per program and person pair, so the work grows with the number
				// of programs times the number of persons.
				res = getDB().rawQuery(
						"SELECT count(*) from ATH2LES where program_id=" + program.getId()
								+ " and athelics_id=" + p.getId(),
						new String[] {});
				res.moveToNext();
				int cntt = res.getInt(0);
				res.close();
				cnt += cntt;
				cnt2[i] += cntt;

				// Persons without results are left out, while every program gets a heading, even
				// with a total of 0.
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

	/**
	 * Deletes the person's results in the selected program within the active date interval, or
	 * over the whole span when intervals are off. A null lesson deletes across all lessons of the
	 * program. The in-memory history is then trimmed to match and the status recalculated. Returns
	 * the DELETE statement.
	 */
	public String deleteHistory(Lesson lesson, int group, Person person, boolean updateHttp) {

		long start= SPORTY_START_DATE, end=SPORTY_END_DATE;
		if (getPreferenceUseInterval(false)) {
			// The interval is looked up for selectedPerson with the given group index, while the
			// rows deleted belong to the person argument.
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

	/**
	 * Deletes the newest result of the lesson. loadHistory orders the children by timestamp
	 * descending, so element 0 is the latest, and its _id pins the exact row. The entry is then
	 * removed from the child list and from the child map keyed by the id as text, and the status
	 * is recalculated. Does nothing for a null lesson or an empty history.
	 */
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

	/**
	 * Deletes a stored lesson and every result recorded for it in the selected program. Only a
	 * reference whose class is exactly Lesson is handled. Ids below 0 are skipped because lessons
	 * built by readProgram carry -1 until they are inserted, so they have no rows yet.
	 */
	public void deleteLesson(SportyMaintain lo) {
		if (lo.getReference().getClass() == Lesson.class) {
			Lesson lesson = (Lesson) lo.getReference();
			if (lesson.getId() >= 0) {
				getDB().execSQL("DELETE from LESSONS where _id=" + lesson.getId() + " AND program_id=" + selectedProgram().getId() + ";");
				getDB().execSQL("DELETE from ATH2LES where lessons_id=" + lesson.getId() +
						" AND program_id=" + selectedProgram().getId() + ";");
			}
		}
	}

	public void doLoadInfoFiles(String registrationCode) {

		ArrayList<String> list;
		String filename = registrationCode;
		try {
			// If the download throws, one localized message line is stored instead of the server
			// text.
			list = executeHttpGet(filename + ".info.txt");
		} catch (Exception e1) {
			list = new ArrayList<String>();
			list.add(getString(R.string.app_info12));
		}
		try {
			FileOutputStream aktOutput = openFileOutput(filename + ".info", 0);
			FileOutputStream propertyOutput = openFileOutput(filename + ".prop", 0);

			for (int i = 0; i < list.size(); i++) {
				String line = list.get(i);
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

	/**
	 * Downloads "<code>.report.txt" and stores it as "<code>.report", one line per downloaded
	 * line. A download that throws writes an empty file.
	 */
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
				output.write(list.get(i).getBytes());
				output.write("\n".getBytes());
			}
			output.close();
		} catch (Throwable e2) {
		}
	}

	/**
	 * Downloads "<code>.language.txt" into "<code>.language". The lines are joined without
	 * separators, so the file relies on the "//" entry separators that loadProgramLanguages splits
	 * on.
	 */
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
				output.write(list.get(i).getBytes());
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
		// Becomes true at the first "U:" marker newer than the program's state and then stays
		// true, so every later line is applied, including lines after an older marker. Example:
		// with upd "005" and the lines "U:004", "S:a", "U:006", "S:b", only b is executed.
		boolean extract = false;
		for (int i = 0; i < list.size(); i++) {
			String tag = list.get(i).trim();
			// Each command is one letter, one separator character and the argument; substring(2)
			// skips both. Lines of two characters or fewer are ignored.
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
						// Sets one program property from "name=>value"; a line that does not split
						// into exactly two parts at "=>" is skipped.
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
						// <<PRID>> is replaced with the program's database id, so a downloaded
						// statement can address this program's own lessons and results.
						sqlcmd = sqlcmd.replace("<<PRID>>", program.getId() + "");
						getDB().execSQL(sqlcmd);
					}
					break;

				case 'U':
					// compareTo is positive only for a newer marker; equal or older markers leave
					// extract as it is.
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



    /**
     * Reads a text file by name and returns its lines, never null: on any failure the error is
     * printed and the lines read so far are returned. The base address comes from the "url"
     * preference, with the default in http_url. A retired host value is mapped to the current
     * default, a missing trailing slash is added, and the default host gets a "data/" subfolder.
     * When the selected person has one fixed name, the file is read from a public external
     * directory of that name instead.
     */
    public ArrayList<String> executeHttpGet(String filename_) throws Exception
    {

        // wird benötigt, um einen Server anzusprechen und eine URL zu öffnen
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permits network access on the calling thread, which may be the UI thread; without this,
        // Android throws NetworkOnMainThreadException when the connection opens there.
        StrictMode.setThreadPolicy(policy);

        ArrayList<String> result=new ArrayList<String>();

        BufferedReader in = null;
        try {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);


            String url=sharedPrefs.getString("url",this.http_url);
          if(url.equals("http://sport-ii.oldhost.example"))
            url="http://sport-ii.vendor.example";
         boolean mngProgramIntern=false;
            if(selectedPerson!=null && selectedPerson.getName().equals("951spii159")) {
                url="/951spii159/";
                mngProgramIntern=true;
            }
            // The trailing slash lets the file name be appended directly, both for the remote
            // address and for the "data/" subfolder check below.
            if(!url.endsWith("/"))
                url+="/";

            if(url.startsWith("http://sport-ii.vendor.example/"))
                url+="data/";

            if(mngProgramIntern)
            {

                File directory = Environment.getExternalStoragePublicDirectory("/951spii159");
                File file = new File(directory+"/"+filename_);

                in =  new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                // Local lines are kept exactly as read, without the trimming and filtering applied
                // to downloaded lines.
                while ((line = in.readLine()) != null)
                {
                    result.add(line);
                }


            }
            else {

                HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url + filename_).openConnection());
                in = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream()));


                String line;
                while ((line = in.readLine()) != null)
                {
                    // Downloaded lines are trimmed, and lines of two characters or fewer or
                    // starting with "#" are dropped, so server files can carry comments and blank
                    // lines.
                    line=line.trim();
                    if(line.length()>2&& line.charAt(0)!='#' )
                        result.add(line);
                }

                in.close();
            }
        } catch (Throwable t) {
                   t.printStackTrace();
        } finally
        {
            if(in!=null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }


        return result;
    }


    /**
     * Runs the import and turns its counter array into message lines. Entries 0 to 18 are counts
     * formatted into IMPORT_RES_TEXT[i]; entries from 19 on hold a message index for one file
     * line, reported with the number i - 18. If nothing is set, a "no data processed" text is
     * returned. The variable success only means that there is something to report.
     */
    public String importProgram(String fileName,SportyActivity activity)
    {
        int []failures=importProgramPrim(fileName, activity);


        StringWriter strWriter=new StringWriter();

       boolean success=false;
        // die ersten 19 Einträge sind Zähler
        for(int i=0;i<19;i++)
            if(failures[i]!=0)
            {
                success=true;
                strWriter.append(getString(IMPORT_RES_TEXT[i],failures[i]));
                strWriter.append("\n");
            }
       // ab Index 19 steht je Zeile der Index des Meldungstexts
       for(int i=19;i<failures.length;i++)
            if(failures[i]!=0) {
                success=true;
                strWriter.append(getString(IMPORT_RES_TEXT[failures[i]], i-18));
                strWriter.append("\n");
            }

        if(!success)
        {
         strWriter.append(getString(R.string.IMPORT_NO_DATA_PROCESSED));
        }

        return strWriter.toString();
    }

    private  int[] importProgramPrim(String fileName,SportyActivity activity)
    {
        int programId=-1;
        // result[0..9]: Zähler, ab result[19]: je Zeile der Index des Meldungstexts
        int []result=new int[1000];

        String programKey=null;
        BufferedReader in = null;
        Cursor c=null;
        SimpleDateFormat df=new SimpleDateFormat("dd.MM.yyyy");
        SimpleDateFormat df_time=new SimpleDateFormat("dd.MM.yyyy, HH:mm:ss");


        File file = new File(fileName);

        int maxLines=9999999;
        if(!hasFeature("importprog"))
        {
            // ohne das Feature werden nur die ersten 5 Zeilen verarbeitet
             maxLines=5;
        }

        Charset charset=getImpExportCharset();
        Hashtable<String,Person> persons=new Hashtable<String,Person>();
        try {
            // die Zeilenanzahl ermitteln
            in =  new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));
            int lineCnt = 0;


            String line;
            while ((line = in.readLine()) != null)
            {
                lineCnt++;
            }
            in.close();

            activity.setMaxProgress(lineCnt);
            // Three header lines come before the data, so a file of 10 lines reports 7 data lines.
            result[IMPORT_NUMBER_OF_LINES]= (lineCnt - 3);

        } catch (IOException e) {
            // Datei nicht lesbar
            result[IMPORT_GENERAL_ERROR]=IMPORT_ERROR_GENERAL;

        }

        // An unreadable file ends the import before the second pass, with only the general error
        // set.
        if(result[IMPORT_GENERAL_ERROR]!=0)return result;

        // die Datei erneut durchgehen und ermitteln, welches Programm importiert werden soll


        boolean head=false;
        try {
            in =  new BufferedReader(new InputStreamReader(new FileInputStream(file),charset));

            String line=null;

            int lineCnt = 0;

            while ((line = in.readLine()) != null)
            {

               activity.setDialogProgress(lineCnt);
               // Lines past the limit are only counted for progress; nothing in them is read.
               if(maxLines<=lineCnt)
               {
                   // weitere Zeilen werden nur noch für den Fortschritt gelesen
                   lineCnt++;
                   continue;
               }

                if(lineCnt==0)
                {
                // Kopfzeile: ; ; ; <ProgrammKey>
                String cols[]=line.split(";");
                // The header must have exactly four columns: "#name;display;time;key;" splits into
                // four because the trailing empty part is dropped. The key must match exactly one
                // program whose properties1 contains "key=<key>"; otherwise the program-code error
                // is set and no data line is processed.
                if(cols.length==4)
                {

                        programKey =cols[3];
                        c=getDB().rawQuery("SELECT _id FROM PROGRAMS WHERE properties1 like ?;", new String[]{"%key=" + programKey + "%"});


                        if(c.getCount()!=1)
                        {
                            result[IMPORT_GENERAL_ERROR]=IMPORT_ERROR_GENERAL_PROGRAMCODE;
                        }
                        else
                        {
                            c.moveToNext();
                            programId=Integer.valueOf(c.getString(0));
                        }
                        c.close();

                    }

                }

                // Third line: "extended=1" means that every data line has an extra
                // person-properties column at index 5.
                if(lineCnt==2)
                {
                    // zusätzliche Spalte für Personendaten wird optional eingesetzt
                    head=line.contains("extended=1");
                }


               if(result[IMPORT_GENERAL_ERROR]==0 && lineCnt>2)
               {
                   String cols[]=line.split(";");
                   // Shorter lines are skipped silently; 21 columns is the minimum that the column
                   // accesses below need, with an optional 22nd.
                   if(cols.length>=21)
                   {
                       // immer erst die Personenangaben ergänzen bzw. zuordnen
                       String journalPath=null;
                       if(head)
                       {
                           // The properties column was written with its semicolons turned into
                           // commas. They are turned back here, and the column is removed so that
                           // every later index matches the plain format.
                           journalPath=cols[5].replace(",",";");

                           String []tmp=new String[cols.length-1];

                           System.arraycopy(cols,0,tmp,0,5);
                           System.arraycopy(cols,6,tmp,5,cols.length-6);
                           cols=tmp;
                       }
                       else
                           journalPath="";

                       // For one fixed program key, columns 8 and 9 and columns 12 and 13 are
                       // joined with a semicolon, and the array shrinks by two so the later
                       // indexes line up again: columns 0 to 8 stay, 10 to 12 move to 9 to 11, and
                       // 14 onward move to 12 onward.
                       if("8473cpznnxklwc".equals(programKey))
                       {
                           // bei diesem Programm werden die Spalten 8/9 und 12/13 zusammengefasst
                           cols[8] = cols[8] + ";" + cols[9];
                           cols[12] = cols[12] + ";" + cols[13];


                           String []tmpCols=new String[cols.length-2];

                           System.arraycopy(cols,0,tmpCols,0,9);
                           System.arraycopy(cols,10,tmpCols,9,3);

                           System.arraycopy(cols,14,tmpCols,12,tmpCols.length-12);
                           cols=tmpCols;


                       }

                       Person pers=null;

                       String personName = cols[1];
                       String age = cols[2];
                       String birthday = cols[3];
                       String gender = cols[4];





                       // Persons already handled in this import are reused through the key
                       // name_birthday_gender, so each distinct person costs one database lookup
                       // per file.
                       pers=persons.get(personName+"_"+birthday+"_"+gender);

                       if(pers==null)
                       {

                           String param[]=new String[3];
                           param[0]=personName;

                           // Gender "m" means male; any other value counts as female.
                           param[1]=gender.equals("m")?"1":"0";

                           try
                           {
                              Date bDate = df.parse(birthday);
                              param[2]=Person.fromDateSQL(bDate);
                           }
                           catch(ParseException pe)
                           {
                               param[2]=null;
                               result[IMPORT_PERSON_IGNORED]++;

                               // Per-line message codes are written at lineCnt +
                               // IMPORT_LINE_OFFSET while that index lies inside the array; lines
                               // beyond it only raise the counters.
                               int ind=lineCnt+IMPORT_LINE_OFFSET;
                               if(ind<result.length-1)
                                   result[ind]=IMPORT_ERROR_PERSON_DATEFORMAT;

                           }

                           if(param[2]!=null)
                           {
                               // An existing person must match the name, the gender flag and the
                               // birthday converted by Person.fromDateSQL; otherwise a new person
                               // is created.
                               c = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE name=? AND male=? and birthday=?;", param);
                               if (c.getCount() == 0)
                               {
                                   // Person muss neu angelegt werden
                                   String sql="INSERT into ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES "+
                                           "(?, date(?), "+(gender.equals("m")?"1":"0")+", "+programId+", 0,?);";

                                    // Creates the person with this program as default sport,
                                    // inactive, and with the extended properties as its properties
                                    // (empty in the plain format). The same lookup then reads the
                                    // new row back as a Person.
                                    getDB().execSQL(sql, new Object[]{personName.replace("'",""), param[2], journalPath});

                                    Cursor newCursor = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE name=? AND male=? and birthday=?;", param);

                                   if(newCursor.getCount()==0)
                                   {
                                       result[IMPORT_PERSON_IGNORED]++;
                                       int ind=lineCnt+IMPORT_LINE_OFFSET;
                                       if(ind<result.length-1)
                                           result[ind]= IMPORT_ERROR_PERSON_DATAFORMAT;
                                   }
                                   else
                                   {

                                       newCursor.moveToNext();
                                       pers = Person.fromDB(newCursor, this);
                                       persons.put(personName + "_" + birthday + "_" + gender, pers);
                                       result[IMPORT_PERSON_CREATED]++;

                                   }
                                   newCursor.close();

                                }
                               else
                               {
                                   c.moveToNext();
                                   pers=Person.fromDB(c, this);


                                   persons.put(personName + "_" + birthday + "_" + gender, pers);
                                   result[IMPORT_PERSON_USED]++;
                               }
                               // der cursor muss immer geschlossen werden
                               c.close();
                           }

                       }



                           // pers lücken sollen übersprungen werden
                           if (pers != null)
                           {

                               // Columns 6, 7 and 8 are group, subgroup and lesson, and column 2
                               // is the age tested against the lesson's range. Lessons for both
                               // genders (male=2) match too, and the first row in the ORDER BY is
                               // taken.
                               String group = cols[6];
                               String groupSub = cols[7];
                               String lesson = cols[8];

                                String sql = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + programId +
                               " AND lessongroup=? "+
                               " AND lessonsubgroup=? "+
                               " AND lesson=? "+
                               " AND agemin<=?"+
                               " AND ?<=agemax "+
                               " AND (male=" + (gender.equals("m") ? "1" : "0") + " OR male=2)"+
                               " ORDER BY lessongroup, lessonsubgroup, lesson, male, agemin ";



                               Cursor lessonsCursor=null;

                               try
                               {

                                   lessonsCursor=getDB().rawQuery(sql, new String[]{group, groupSub, lesson, age, age});




                                   if(lessonsCursor.getCount()==0)
                                   {
                                       result[IMPORT_LESSON_NOT_FOUND]++;
                                      int ind=lineCnt+IMPORT_LINE_OFFSET;
                                       if(ind<result.length-1)
                                           result[ind]= IMPORT_ERROR_LESSON_NOTFOUND;
                                   }
                                   else
                                   {
                                    try
                                    {
                                       lessonsCursor.moveToNext();

                                       // Column 13 is the "dd.MM.yyyy, HH:mm:ss" text and column
                                       // 14 the millisecond timestamp; when both parse, the
                                       // timestamp wins. Column 16 is the result, 19 the success
                                       // flag and 20 the training flag, each "1" for true.
                                       String dateStr = cols[13];
                                       String timeStampStr = cols[14];
                                   String resultSel = cols[16];
                                   String stateRes = cols[19];
                                   String stateTrain = cols[20];

                                   // A 22nd column carries extra data. It is stored after a "|",
                                   // with its commas turned back into semicolons, which is the
                                   // form exportProgram splits again.
                                   if(cols.length==22)
                                       resultSel+="|"+cols[21].replace(",",";");

                                       Date date=null;
                                       Long timeStamp=null;
                                       if(dateStr.trim().length()>0)
                                           try
                                           {
                                               date= df_time.parse(dateStr);
                                           }
                                           catch(ParseException pe)
                                           {

                                           }
                                       if(timeStampStr.trim().length()>0)
                                           try
                                           {
                                               timeStamp = Long.valueOf(timeStampStr);
                                           }
                                           catch(NumberFormatException nfe)
                                           {

                                           }

                                       // A line with neither a readable date nor a readable
                                       // timestamp counts as an entry error and stores nothing.
                                       if(date==null && timeStamp==null)
                                       {
                                           result[IMPORT_ENTRY_ERROR]++;
                                           int ind=lineCnt+IMPORT_LINE_OFFSET;
                                           if(ind<result.length-1)
                                               result[ind]= IMPORT_ERROR_ENTRY_DATEFORMAT;

                                       }
                                       else
                                       {

                                       if(timeStamp==null)
                                           timeStamp=new Long(date.getTime());


                                       // muss prüfen, ob die Leistung schon vorhanden ist
                                       String qs="SELECT timestamp FROM ATH2LES"+
                                               " WHERE program_id="+programId+
                                               " AND timestamp="+timeStamp+
                                               " AND athelics_id="+pers.getId()+
                                               " AND lessons_id="+lessonsCursor.getInt(0)+
                                               " AND (result=? OR result=?) AND success=?"+
                                               " AND training=?;";

                                       // Ergebnis mit und ohne angehängtes | vergleichen, um Duplikate zu erkennen
                                       c=getDB().rawQuery(qs, new String[]{resultSel, resultSel+"|", stateRes, stateTrain});
                                       int dupCount=c.getCount();
                                       c.close();

                                       // A result already stored for the same program, time,
                                       // person, lesson and flags counts as a duplicate and is not
                                       // inserted again, so importing the same file twice adds
                                       // nothing the second time.
                                       if(dupCount!=0)
                                       {

                                           result[IMPORT_ENTRY_DOUBLE]++;
                                           int ind=lineCnt+IMPORT_LINE_OFFSET;
                                           if(ind<result.length-1)
                                               result[ind]= IMPORT_ERROR_ENTRY_DUBLICATE;

                                       }
                                       else
                                       {
                                           try
                                           {
                                               // Uses the raw insert, so no lesson or status in
                                               // memory is refreshed during the import.
                                               addHistory(timeStamp,resultSel,lessonsCursor.getInt(0),stateRes.equals("1"),stateTrain.equals("1"),pers.getId(),programId);
                                               result[IMPORT_LESSON_USED]++;
                                           }
                                           catch(Throwable throwable)
                                           {
                                               result[IMPORT_ENTRY_ERROR]++;
                                               int ind=lineCnt+IMPORT_LINE_OFFSET;
                                               if(ind<result.length-1)
                                                   result[ind]= IMPORT_ERROR_ENTRY_GENERAL;
                                           }
                                       }
                                       }
                                    }
                                    catch(Throwable t)
                                    {
                                        // unerwarteter Fehler beim Verarbeiten der Zeile
                                        int ind=lineCnt+IMPORT_LINE_OFFSET;
                                        if(ind<result.length-1)
                                            result[ind]= IMPORT_ERROR_GENERAL;
                                    }
                                     }
                               }
                                catch (Exception ite)
                                {
                                    // A failing lesson query counts as a lesson error for this
                                    // line; the finally block closes the lesson cursor in every
                                    // case.
                                    result[IMPORT_LESSON_ERROR]++;
                                    int ind=lineCnt+IMPORT_LINE_OFFSET;
                                    if(ind<result.length-1)
                                        result[ind]= IMPORT_ERROR_LESSON_ERROR;
                                }
                               finally {
                                   if(lessonsCursor!=null)
                                       lessonsCursor.close();
                               }

                           }

                       }
                   }


               lineCnt++;

            }

           in.close();

        } catch (IOException e) {
            // Datei nicht lesbar
            result[IMPORT_GENERAL_ERROR]=IMPORT_ERROR_GENERAL;

        }



        return result;
    }


	/**
	 * Writes all results of a program in the flat semicolon format that importProgramPrim reads
	 * back. Three header lines hold the program names, export time and key, a description, and the
	 * format flags with the charset name. Then comes one line per result, ordered by person and
	 * lesson. Persons and lessons are read once each and cached by id, and results whose person or
	 * lesson row no longer exists are skipped.
	 */
	public String exportProgram (Program program, boolean last5Only)
	{
		boolean extended = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("extendedImportExport", false);

		SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy");
		SimpleDateFormat sdftime = new SimpleDateFormat ("dd.MM.yyyy, HH:mm:ss");
		SimpleDateFormat yearformat = new SimpleDateFormat ("yyyy");

		StringWriter sb = new StringWriter ();

		// When last5Only is true and the "backup" feature is missing, at most five result lines
		// are written; the counter falls only for lines that are actually written.
		int last5count = hasFeature ("backup") ? 9999999 : 5;

		// When set, the unit is appended to the two value columns, in addition to being written in
		// its own columns.
		boolean invalutvalue = PreferenceManager.getDefaultSharedPreferences (SportyApplication.this)
						.getBoolean ("exportUnitInValue", false);

		sb.append ("#" + program.getOrigName () + ";" + program.getDisplayName () + ";" + sdftime.format (getToday ())
						+ ";" + program.getProperty ().getStringProperty ("key", "") + ";\n");

		sb.append ("@")
						.append (extended ? getString (R.string.app_export1_1) : getString (R.string.app_export1))
						.append ("\n");
		sb.append ("@ttype=flat").append (extended ? ";extended=1" : "");

		// Only the chosen charset's name goes into the header.
		Charset cs = getImpExportCharset ();

		sb.append (";charset=" + cs.name ());
		sb.append ("\n");

		Hashtable<Integer, Person> persHash = new Hashtable<Integer, Person> ();
		Hashtable<Integer, String> lesHash = new Hashtable<Integer, String> ();
		Hashtable<Integer, String> unitHash = new Hashtable<Integer, String> ();

		Cursor c, c2;

		// Ordering by person and lesson keeps each person's lines together in the file.
		c = getDB ().rawQuery (
						"SELECT _id, timestamp, athelics_id, lessons_id, result, success, training FROM ATH2LES WHERE program_id="
										+ program.getId () + " ORDER BY athelics_id, lessons_id", new String[0]);

		int count = c.getCount ();
		for (int i = 0; i < count; i++)
		{
			c.moveToNext ();

			int athletid = c.getInt (2);
			int lesid = c.getInt (3);

			// Cached after the first lookup. A missing person stays null, and its results are
			// skipped below.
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

					// Lesson part of the line: id, group, subgroup and lesson name, then the same
					// three names translated. In the plain format this fills columns 5 to 11.
					leshash = c2.getInt (0) + ";" + c2.getString (1) + ";" + c2.getString (2) + ";" + c2.getString (3)
									+ ";" + program.getTranslation (c2.getString (1)) + ";"
									+ program.getTranslation (c2.getString (2)) + ";"
									+ program.getTranslation (c2.getString (3)) + ";";

					lesHash.put (lesid, leshash);

					// The lesson's "unit" property, if any, is kept per lesson id for the unit
					// columns.
					p = new Property (c2.getString (9));
					String unit = p.getStringProperty ("unit", null);
					if (unit != null)
						unitHash.put (lesid, unit);
				}
				c2.close ();
			}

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
				String perspro = pers.getProperties ();
				if (perspro != null)
				{
					// The person's properties are made into one column: outer semicolons are
					// removed, doubled ones collapsed and the rest turned into commas. Example:
					// ";a=1;;b=2;" becomes "a=1,b=2".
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

			// A stored result is either "value|" or "value|extra". A trailing "|" is dropped;
			// otherwise the text after the first "|" becomes the extra last column. Example:
			// "12,5|cid=7" gives the value "12,5" and the extra "cid=7". Results shorter than two
			// characters are written as they are.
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
			// The time is written three ways: as the year, as "dd.MM.yyyy, HH:mm:ss" and in
			// milliseconds. The importer reads the last two, from columns 13 and 14.
			sb.append (yearformat.format (new Date (c.getLong (1))) + ";");
			sb.append (sdftime.format (new Date (c.getLong (1))) + ";");
			sb.append (c.getLong (1) + ";");
			// Columns 15 and 16 hold the value and its translation, 17 and 18 the unit and its
			// translation, and 19 and 20 success and training as 1 or 0. The importer reads the
			// translated value from column 16.
			sb.append (resstr + (invalutvalue && unit.length () > 0 ? " " + unit : "") + ";");
			sb.append (program.getTranslation (resstr)
							+ (invalutvalue && unit.length () > 0 ? " " + program.getTranslation (unit) : "") + ";");
			sb.append (unit + ";");
			sb.append (program.getTranslation (unit) + ";");
			sb.append (c.getInt (5) + ";");
			sb.append (c.getInt (6) + "");
			if (morestr != null)
				sb.append (";" + morestr.replace (";", ","));
			sb.append ("\n");
		}

		c.close ();

		return sb.toString ();
	}

	/**
	 * Builds the activity title as HTML: the base title with an optional extension in parentheses,
	 * followed by colored markers for the active options. These are "-" for hidden state, "+" for
	 * best value only, "4" for the one-month maximum, "X" for input disabled and "i/e" for
	 * extended import/export, then the shifted date in red when todayCorrector is not 0, and the
	 * current interval. A titleNumber string resource replaces the title only when an extension is
	 * set.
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

		if (todayCorrector != 0)
			hidmarker += " <font color=\"red\"><b>" + dDateAndTime.format (getToday ()) + "</b></font>";

		if (getPreferenceUseInterval (false) && selectedProgram != null)
			hidmarker += getIntervallString (selectedProgram, selectedPerson, 0);

		String title = appTitle + (appTitleExtension != null ? " (" + appTitleExtension + ")" : "");

		if (appTitleExtension != null && titleNumber != 0)
		{
			String heading = getString (titleNumber);
			title = heading == null ? appTitle
							+ (appTitleExtension != null ? " (" + appTitleExtension + ")" : "") : heading;
		}

		return title + hidmarker;
	}

	/**
	 * Interval of the person in the program at the given index, formatted by
	 * getIntervallStringPrim.
	 */
	public String getIntervallString (Program program, Person person, int intervalIndex)
	{
		long[] interval = program.getHistoryDateIntervalForPerson (person, intervalIndex);

		return getIntervallStringPrim (interval);
	}

	/**
	 * Formats {start, end, flag} as yellow HTML. An open start (0) or the end constant shows as
	 * "...", and a flag of 0 adds a blue "T" marker. Equal start and end days collapse to a season
	 * label with the four-digit year; getYear counts from 1900, hence the + 1900.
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
			// Closes the yellow font, writes the blue marker and reopens yellow, so the marker
			// sits inside the outer yellow span.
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
	 * Returns the background for the "background" preference and the current orientation, loading
	 * each row's drawables from backgroundDrawableMap once. Row 10 uses the images from
	 * loadSpecBackground when both exist: the portrait one for orientations 0, 1 and 3 and the
	 * landscape one for 2. A preference value outside 0 to 10 throws.
	 */
	public Drawable getBackgroundDrawable ()
	{
		int mode = getResources ().getConfiguration ().orientation;
		int backNo = Integer.parseInt (PreferenceManager.getDefaultSharedPreferences (this).getString ("background",
						"4"));

		if (backNo == 10 && spec_portDrawable != null && spec_landDrawable != null)
		{
			backgroundDrawable[backNo][0] = spec_portDrawable;
			backgroundDrawable[backNo][1] = spec_portDrawable;
			backgroundDrawable[backNo][2] = spec_landDrawable;
			backgroundDrawable[backNo][3] = spec_portDrawable;

			return (backgroundDrawable[backNo][mode]);
		}

		// Only the slot for the current orientation is tested, but all four are loaded at once, so
		// a later rotation finds its slot filled.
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
	 * Formats a description string chosen by number and language from DESCR_MAP, inserting app for
	 * the %s.
	 */
	public String getDesription (int no, int lang, String app)
	{
		return String.format (getString (DESCR_MAP[no][lang]), app);
	}

	public String getDisplayMode ()
	{
		return this.displayMode;
	}

	/**
	 * Writes the history of one lesson, or of all lessons of the selected program when lesson is
	 * null, as text. With the one-month preference only entries from the last 28 days are shown;
	 * otherwise the cut-off is an early fixed date that hides nothing.
	 */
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

		long aim = getToday ().getTime ();
		// 28 days in milliseconds is 2,419,200,000, which is above the largest int, 2,147,483,647;
		// the L suffix keeps the product from overflowing.
		aim -= 28L * 24 * 60 * 60 * 1000;
		Date d = new Date (aim);

		if (!maximum)
		{
			// java.util.Date counts years from 1900, so year 0 here lies early enough to include
			// every entry.
			d = new Date (0, 1, 1);
		}

		if (lesson == null)
		{
			selectedProgram.displayLessons (sw, group, groupShow, amountHistory, historyshowtime, true, true, false,
							false, null, d, htmlFormat, showbestvalue, program);
		}
		else
		{
			// With grouping, the group and subgroup headings come before the lesson lines.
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
	
	/**
	 * Variant that fills displayData with TextContainer entries instead of text: type 2 lesson
	 * lines for the whole program when lesson is null, otherwise optional group and subgroup
	 * headings and type 3 lesson lines. The preferences and the 28-day cut-off work as in the text
	 * version.
	 */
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
	
	/**
	 * Fills displayData with the program's lessons as type 0 entries. The cut-off date follows the
	 * one-month preference as in getHistoryText, and the time and history-in-lessons options come
	 * from preferences.
	 */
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

	/**
	 * Text version of the lesson list, using the same preferences and cut-off as the list version;
	 * the best-value option is read from its preference here rather than passed in.
	 */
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
	 * Returns the "useinterval" preference. When count is true and the "userinterval" feature is
	 * missing, each call uses up one counted use: the remaining number is shown while above 0. At
	 * exactly 0 the preference is switched off, which also reaches onSharedPreferenceChanged, and
	 * the lessons are reloaded. Example: after switching on, the 20th counted call turns interval
	 * mode off.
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

	/**
	 * Zero-based screen class, 0 to 3, matching the row index of textsize.
	 */
	public int getScreenSize ()
	{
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

	/**
	 * Reads the "textsize" preference (default "3") as the column index; a non-numeric value
	 * throws.
	 */
	public int getTextSize ()
	{
		int textNo = Integer.parseInt (PreferenceManager.getDefaultSharedPreferences (this).getString ("textsize", "3"));

		return textsize[screensize - 1][textNo];
	}

	/**
	 * Current time shifted back by todayCorrector. Stored result times and age calculations go
	 * through here, so the shifted date applies to them as well.
	 */
	public Date getToday ()
	{
		Date today = new Date (System.currentTimeMillis () - todayCorrector);

		return today;
	}

	/**
	 * Inserts the lesson described by ml into the selected program, with all values bound. The
	 * names come from the maintenance tree above wq: four levels up is the group, three the
	 * subgroup and two the lesson name, the same nesting that readProgram builds (group, subgroup,
	 * lesson, gender, lesson entry).
	 */
	public void insertLesson (SportyMaintain wq, SportyMaintain.MaintainLesson ml,
					SportyElement sse)
	{
		String insqry = "INSERT into LESSONS(program_id, agemin, agemax, male, "
						+ " lessongroup, lessonsubgroup,  lesson, target, targettype, properties) VALUES ("
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";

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

	/**
	 * True when an active network is connected or connecting; no active network gives false.
	 */
	public boolean isOnline ()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo () != null && cm.getActiveNetworkInfo ().isConnectedOrConnecting ();
	}

	/**
	 * Distinct values of one LESSONS column for the program, sorted. field is placed into the SQL
	 * as a column name, so it must be one.
	 */
	public ArrayList<String> loadLessons (Program oProgram, String field)
	{
		ArrayList<String> result = new ArrayList<String> ();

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

		// The age must lie inside a lesson's range, bounds included, for that lesson's value to be
		// listed.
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


    /**
     * Builds the code map of a program's lessons whose properties contain "cid=", or reads it from
     * the private file "<key>.codes". It maps "group>>subgroup>>lesson" to the cid and the cid to
     * the target type. It also maps the cid plus "_m", "_f", "_v", "_d", "_c" and "_t" to the
     * values of cmap, cfmt, lnv, lmd and ltc and to the target decimals. The cache is bypassed for
     * a person with one fixed name, and the built map is always written back.
     */
    public Hashtable<String, String> loadCodes(Program program) {
        Hashtable<String, String> ret = null;
        // the cache is bypassed for the special login person
        if (selectedPerson == null || !selectedPerson.getName().equals("951spii159")) {
            ret = (Hashtable) readObject(program.getProperty().getStringProperty("key", "") + ".codes");
        }
        if (ret != null) {
            Log.i("sport_ii", "LoadedCodes-Objects #" + ret.size() + " loaded from cache");
            return ret;
        }
        ret = new Hashtable();
        // Version stamp that loadExaminerData checks, so that a cache built for another version
        // number is rejected.
        ret.put("version", sportIiVersion + "");
        // GROUP BY keeps one row per lesson name, so the age and gender variants of a lesson share
        // one cid entry.
        String query = "SELECT lessongroup, lessonsubgroup, lesson, properties, targettype, target FROM LESSONS WHERE program_id=" + program.getId() + " AND properties like \"%cid=%\" GROUP BY lessongroup, lessonsubgroup, lesson ";
        Cursor cursor = getDB().rawQuery(query, new String[0]);
        for (int i = 0; i < cursor.getCount(); i++) {
            String cid;
            cursor.moveToNext();
            String gcl = cursor.getString(0) + ">>" + cursor.getString(1) + ">>" + cursor.getString(2);
            // Appending ";" guarantees a terminator, so each value runs from its "name=" to the
            // next semicolon or to the end. Example: the properties "cid=12;cmap=a:1" give the cid
            // "12" and "12_m" = "a:1".
            String nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("cid=") + 4) + ";";
            cid = nmb.substring(0, nmb.indexOf(";"));
            ret.put(gcl, cid);
            ret.put(cid, cursor.getInt(4) + "");
            if (cursor.getString(3).contains("cmap=")) {
                nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("cmap=") + 5) + ";";
                ret.put(cid + "_m", nmb.substring(0, nmb.indexOf(";")));
            }
            if (cursor.getString(3).contains("cfmt=")) {
                nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("cfmt=") + 5) + ";";
                ret.put(cid + "_f", nmb.substring(0, nmb.indexOf(";")));
            }
            if (cursor.getString(3).contains("lnv=")) {
                nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("lnv=") + 4) + ";";
                ret.put(cid + "_v", nmb.substring(0, nmb.indexOf(";")));
            }
            if (cursor.getString(3).contains("lmd=")) {
                nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("lmd=") + 4) + ";";
                ret.put(cid + "_d", nmb.substring(0, nmb.indexOf(";")));
            }
            if (cursor.getString(3).contains("ltc=")) {
                nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("ltc=") + 4) + ";";
                ret.put(cid + "_c", nmb.substring(0, nmb.indexOf(";")));
            }
            // "_t" is the number of decimals of the first target (the text before the first '@'
            // or '[' marker), and it is stored only for target types 0 and 1. For example, the
            // target "12,50@13,00" gives 5 - 2 - 1 = 2.
            String firstTarget = cursor.getString(5).split("[@\\[]")[0].trim();
            if (cursor.getInt(4) <= 1 && firstTarget.contains(",")) {
                ret.put(cid + "_t", (firstTarget.length() - firstTarget.indexOf(",") - 1) + "");
            }
        }
        cursor.close();
        writeObject(ret, program.getProperty().getStringProperty("key", "") + ".codes");
        Log.i("sport_ii", "LoadedCodes-Objects #" + ret.size() + " stored in cache");
        return ret;
    }

    /**
     * Builds the map from gender, age and cid to lesson id, or reads it from "<key>.cmap".
     * codeToDescr is the map from the first loadCodes; only its "group>>subgroup>>lesson" keys are
     * used, since other keys do not split into three parts. For each lesson row, every age of its
     * range up to 100 is mapped, and male 2 fills both genders. Example: lesson 40, ages 10 to 11,
     * female, cid 7 gives "W10_7" and "W11_7" = "40", "L40" = "7" and "7" = " 40".
     */
    public Hashtable<String, String> loadCodes(Hashtable<String, String> codeToDescr, Program program, ProgressDialog progress) {
        Hashtable<String, String> ret = null;
        // the cache is bypassed for the special login person
        if (selectedPerson == null || !selectedPerson.getName().equals("951spii159")) {
            ret = (Hashtable) readObject(program.getProperty().getStringProperty("key", "") + ".cmap");
        }
        if (ret != null) {
            Log.i("sport_ii", "CodeIdMap-Objects #" + ret.size() + " loaded from cache");
            return ret;
        }
        ret = new Hashtable();
        int index = 1;
        Iterator it = codeToDescr.keySet().iterator();
        while (it.hasNext()) {
            int index2;
            if (progress != null) {
                index2 = index + 1;
                progress.setProgress(index);
            } else {
                index2 = index;
            }
            String gcl = (String) it.next();
            String[] arr = gcl.split(">>");
            if (arr.length == 3) {
                String code = codeToDescr.get(gcl);
                String eids = "";
                Cursor cursor = getDB().rawQuery("SELECT _id, agemin, agemax, male FROM LESSONS  WHERE program_id=" + program.getId() + " AND lessongroup=? AND lessonsubgroup=?  AND lesson=?", new String[]{arr[0], arr[1], arr[2]});
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String lid = cursor.getInt(0) + "";
                    eids = eids + " " + lid;
                    // map every age of the lesson's range (capped at 100) and gender to the lesson id
                    for (int j = cursor.getInt(1); j <= Math.min(cursor.getInt(2), 100); j++) {
                        if (cursor.getInt(3) == 0) {
                            ret.put("W" + j + "_" + code, lid);
                        }
                        if (cursor.getInt(3) == 1) {
                            ret.put("M" + j + "_" + code, lid);
                        }
                        if (cursor.getInt(3) == 2) {
                            ret.put("M" + j + "_" + code, lid);
                            ret.put("W" + j + "_" + code, lid);
                        }
                    }
                    // Reverse entry from lesson id to cid, which getSuccessMap uses.
                    ret.put("L" + lid, code);
                }
                // All lesson ids of the cid, each preceded by a space.
                ret.put(code, eids);
                cursor.close();
                index = index2;
            } else {
                index = index2;
            }
        }
        writeObject(ret, program.getProperty().getStringProperty("key", "") + ".cmap");
        Log.i("sport_ii", "CodeIdMap-Objects #" + ret.size() + " stored in cache");
        return ret;
    }

    /**
     * Loads lessons with their history; see the overload below.
     */
    public ArrayList<Lesson> loadLessons(Program program, Program displayProgram, int age, boolean male, int nL, Person person, HashSet<String> set) {
        return loadLessons(program, displayProgram, age, male, nL, person, true, set);
    }

    /**
     * Builds the program's lessons from LESSONS, filtered to the person's age and gender when age
     * is 0 or more; a negative age, as the imports pass, loads every lesson. When program and
     * displayProgram are the same object and a person is given, each lesson gets its history and
     * the status is recalculated. For the selected program, the display list is also rebuilt and
     * the selected lesson restored from the person's settings. The list is kept in allUserLessons
     * as well.
     */
    public ArrayList<Lesson> loadLessons(Program program, Program displayProgram, int age, boolean male, int nL, Person person, boolean history, HashSet<String> set) {
        int i;
        this.allUserLessons = new ArrayList();
        String query = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + program.getId() + " " + (age >= 0 ? " AND agemin<=" + age + " AND " + age + "<=agemax  AND (male=" + (male ? "1" : "0") + " OR male=2) " : "") + " ORDER BY lessongroup, lessonsubgroup, lesson, male, agemin ";
        // The lesson the person last selected in the selected program, stored in the person's
        // settings as "SELECTEDLESSON<program id>"; -1 if there is none.
        Integer selected = person == null ? null : (Integer) person.getSettings().get("SELECTEDLESSON" + selectedProgram().getId());
        int selectedLessonId = selected != null ? selected.intValue() : -1;
        Lesson selectedLesson = null;
        // Groups are cleared first because createLesson adds every lesson to the program's group
        // tree again.
        program.clearGroups();
        Cursor cursor = getDB().rawQuery(query, new String[0]);
        this.statLesson = null;
        for (i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            this.statLesson = program.createLesson(cursor, history);
            if (this.statLesson.getId() == selectedLessonId) {
                selectedLesson = this.statLesson;
            }
            this.allUserLessons.add(this.statLesson);
        }
        cursor.close();
        // History and status are attached only when a person is given and the display program is
        // the loaded program; the imports pass no person and get bare lessons.
        if (!(program != displayProgram || person == null)) {
            for (Lesson less2 : this.allUserLessons) {
                less2.setChildrenList(loadHistory(less2, program, nL, person));
            }
            program.resetStatus();
            program.calculateStatus(person, getToday(), person.isMale(), set);
            // Sorting, item states and the display list belong to the selected program only.
            if (program == this.selectedProgram) {
                if (!"GUL".equals(this.displayMode)) {
                    Collections.sort(this.allUserLessons, new SportyComparator(this.displayMode));
                }
                program.setItemState("HIDDEN", person);
                program.setItemState("DIA", person);
                this.selectedSportyDisplay = program.generateDisplayList(this.allUserLessons, this.displayMode, selectedLessonId);
                this.selectedLesson = selectedLesson;
                // When the stored lesson no longer exists, the first lesson of the first entry
                // three levels down is selected. If the tree is too small, the error is swallowed
                // and the selection stays as set above.
                if (this.selectedSportyDisplay == null || this.selectedLesson == null) {
                    // fall back to the first lesson of the first display entry
                    try {
                        this.selectedSportyDisplay = program.getDisplayList().get(0).getDisplayList().get(0).getDisplayList().get(0);
                        this.selectedLesson = this.selectedSportyDisplay.findLesson(new int[]{0, 0, 0}, 2);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        return this.allUserLessons;
    }

    /**
     * Reloads the interval list for this program and person before loading. Age and gender come
     * from the person, and history can be turned off.
     */
    public ArrayList<Lesson> loadLessonsForSelectedPerson(Person person, boolean history) {
        this.intervallist = IntervallList.loadList(selectedProgram().getId(), person.getId(), this);
        return loadLessons(this.selectedProgram, this.selectedProgram, person.getAge(this.selectedProgram.getAgeMode(), getToday()), person.isMale(), 0, person, history, null);
    }

    /**
     * Uses the current selection; returns an empty list when no program or no person is selected.
     */
    public ArrayList<Lesson> loadLessonsForSelectedPerson() {
        if (selectedProgram() == null) {
            return new ArrayList();
        }
        if (selectedPerson() == null) {
            return new ArrayList();
        }
        this.intervallist = IntervallList.loadList(selectedProgram().getId(), selectedPerson().getId(), this);
        return loadLessons(this.selectedProgram, this.selectedProgram, selectedPerson().getAge(this.selectedProgram.getAgeMode(), getToday()), selectedPerson().isMale(), 0, this.selectedPerson, null);
    }

    /**
     * A null person falls back to the selection. set carries the ignored lessons passed on to the
     * status calculation.
     */
    public ArrayList<Lesson> loadLessonsForSelectedPerson(Person person, HashSet<String> set) {
        if (person == null) {
            return loadLessonsForSelectedPerson();
        }
        this.intervallist = IntervallList.loadList(selectedProgram().getId(), person.getId(), this);
        return loadLessons(this.selectedProgram, this.selectedProgram, person.getAge(this.selectedProgram.getAgeMode(), getToday()), person.isMale(), 0, person, set);
    }

    /**
     * Loads all persons that are not examiner persons, sorted by name and birthday, with their
     * settings from "PERSON<id>.bin"; a missing settings file leaves the settings null. The ISNULL
     * test is needed because NOT LIKE on a NULL column is not true in SQL, so persons without
     * properties would otherwise drop out. An empty table clears the selection.
     */
    public ArrayList<Person> loadPersons() {
        this.persons = new ArrayList();
        this.personMap = new Hashtable();
        SQLiteDatabase db = getDB();
        int i;
        Person p;
        Cursor cursor = db.rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE properties NOT LIKE '%eds=%' OR properties ISNULL ORDER BY name, birthday", new String[0]);
        if (cursor.getCount() == 0) {
            this.selectedPerson = null;
        }
        for (i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            p = Person.fromDB(cursor, this);
            this.persons.add(p);
            p.setSettings((Hashtable) readObject("PERSON" + p.getId() + ".bin"));
            this.personMap.put(new Integer(p.getId()), p);
        }
        cursor.close();
        return this.persons;
    }

    /**
     * Builds the map on first use only, so includeExaminer matters only for that first call.
     */
    public Hashtable<Integer, Person> getPersonMapForSync(boolean includeExaminer) {
        if (this.personMapForSync == null) {
            loadPersonsForSync(includeExaminer);
        }
        return this.personMapForSync;
    }

    /**
     * Loads persons by id for synchronization. With includeExaminer all persons are taken;
     * otherwise examiner persons are left out, as in loadPersons. An empty table clears the
     * selected person.
     */
    public Hashtable<Integer, Person> loadPersonsForSync(boolean includeExaminer) {
        String where = includeExaminer ? "" : " WHERE properties NOT LIKE '%eds=%' OR properties ISNULL";
        this.personMapForSync = new Hashtable();
        SQLiteDatabase db = getDB();
        Cursor cursor = db.rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS" + where + " ORDER BY name, birthday", new String[0]);
        if (cursor.getCount() == 0) {
            this.selectedPerson = null;
        }
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            Person p = Person.fromDB(cursor, this);
            this.personMapForSync.put(new Integer(p.getId()), p);
        }
        cursor.close();
        return this.personMapForSync;
    }

    /**
     * Removes every examiner person of the program: each one's settings file and results first,
     * then the ATHLETICS rows marked with "eds=" whose properties contain "=<key>". Finally the
     * cached section, group, second group and stopwatch files are deleted. The examiner list is
     * loaded first when it has not been yet.
     */
    public void removePerson(Program program, ProgressDialog progress, ExaminerLessonsActivity examinerLessonsActivity) {
        if (progress != null) {
            setText(getString(R.string.exam_load_info6), progress, examinerLessonsActivity);
        }
        if (getExaminerPerson() == null) {
            this.examinerPerson = loadPersons(program);
        }
        if (getExaminerPerson() != null) {
            int index = 0;
            Iterator it = getExaminerPerson().iterator();
            while (true) {
                int index2 = index;
                if (!it.hasNext()) {
                    break;
                }
                index = index2;
                if (progress != null) {
                    index++;
                    progress.setProgress(index2);
                }
                Person p = (Person) it.next();
                getApplicationContext().deleteFile("PERSON" + p.getId() + ".bin");
                getDB().execSQL("DELETE from ATH2LES where program_id=" + program.getId() + " and athelics_id=" + p.getId());
            }
            String key = program.getProperty().getStringProperty("key", "");
            // Persons are matched by their properties text, in the form the examiner imports write
            // ("eds=<nr>;key=<key>;...").
            getDB().execSQL("DELETE FROM ATHLETICS WHERE properties LIKE '%eds=%' AND properties LIKE ? ", new Object[]{"%=" + key + "%"});
            getExaminerPerson().clear();
            getExaminerPersonMap().clear();
            deleteFile(key + ".sect");
            deleteFile(key + ".grop");
            deleteFile(key + ".grop2");
            deleteFile(key + ".stopw");
        }
    }

    /**
     * Loads the program's examiner persons with their settings and, as a side effect, rebuilds
     * examinerPersonMap from each person's eds value.
     */
    public ArrayList<Person> loadPersons(Program program) {
        String where = " WHERE properties LIKE '%eds=%' AND properties LIKE ? ";
        ArrayList<Person> ret = new ArrayList();
        this.examinerPersonMap = new Hashtable();
        Cursor cursor2 = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS" + where + " ORDER BY name, birthday", new String[]{"%=" + program.getProperty().getStringProperty("key", "") + "%"});
        int i = 0;
        while (i < cursor2.getCount()) {
            String eds;
            cursor2.moveToNext();
            Person p = Person.fromDB(cursor2, this);
            ret.add(p);
            p.setSettings((Hashtable) readObject("PERSON" + p.getId() + ".bin"));
            Property prop = new Property(p.getProperties());
            eds = prop.getStringProperty("eds", null);
            if (eds != null) {
                this.examinerPersonMap.put(eds, p);
            }
            i++;
        }
        cursor2.close();
        return ret;
    }

    /**
     * Reads a whole private file in 1000-byte chunks and decodes it with the platform default
     * charset; returns null when the file is missing or unreadable.
     */
    public String loadLocalFile(String fileName) {
        String ret = null;
        try {
            FileInputStream in = openFileInput(fileName);
            byte[] b1 = new byte[1000];
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            while (true) {
                int l = in.read(b1);
                if (l <= 0) {
                    break;
                }
                content.write(b1, 0, l);
            }
            in.close();
            ret = content.toString();
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Writes text to a private file, replacing it, with the platform default charset; returns
     * false on any I/O error.
     */
    public boolean saveLocalFile(String filename, String content) {
        boolean ret = false;
        try {
            FileOutputStream out = openFileOutput(filename, 0);
            out.write(content.getBytes());
            out.close();
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

    /**
     * Loads "<key>.language" into the program's translation maps. A token without "==>" selects a
     * language, lowercased and created if needed, and "a==>b" adds a translation with underscores
     * turned into spaces. Example: "de//Run==>Quick_run" puts "Run" = "Quick run" into the map for
     * "de". Entries before the first language token are ignored.
     */
    public void loadProgramLanguages(Program prog) {
        Property prop = prog.getProperty();
        Hashtable<String, String> current = null;
        String key = prop.getStringProperty("key", null);
        if (key != null) {
            String str = loadLocalFile(key + ".language");
            if (str != null) {
                // entries are separated by "//"; a single token starts a language, "a==>b" adds a translation
                String[] command_array = str.split("//");
                for (int a = 0; a < command_array.length; a++) {
                    String[] data_array = command_array[a].trim().split("==>");
                    if (data_array.length == 1) {
                        current = prog.nlsMap.get(data_array[0].toLowerCase());
                        if (current == null) {
                            current = new Hashtable();
                            prog.nlsMap.put(data_array[0].toLowerCase(), current);
                        }
                    }
                    if (data_array.length == 2 && current != null) {
                        current.put(data_array[0].replace('_', ' '), data_array[1].replace('_', ' '));
                    }
                }
            }
        }
    }

    /**
     * The reports come from Report.getReports for the program.
     */
    public void loadProgramReports(Program prog) {
        prog.setReports(Report.getReports(prog));
    }

    public void loadProgramProps(Program prog) {
        String key = prog.getProperty().getStringProperty("key", null);
        if (key != null) {
            String str = loadLocalFile(key + ".prop");
            if (str != null) {
                for (String command : str.split("@info@")) {
                    String[] data = command.split("@");
                    if (data.length == 2) {
                        prog.addInfo(data[0], data[1]);
                    }
                }
            }
        }
    }

    /**
     * Reloads all programs, sorted by name, with their info, translations, reports and translation
     * language, selects the first one and maps each by key; a program without a key is mapped
     * under the current time in milliseconds. The first call per process writes backups. The
     * method then clears the Table cache and applies the stored vtype data to the programs.
     */
    public ArrayList<Program> loadPrograms() {
        this.programs = new ArrayList();
        this.programMap = new Hashtable();
        Cursor cursor = getDB().rawQuery("SELECT _id, name, properties1 FROM PROGRAMS ORDER BY name", new String[0]);
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            Program p = Program.fromDB(cursor, this);
            loadProgramProps(p);
            loadProgramLanguages(p);
            loadProgramReports(p);
            p.setTranslationLanguage(getString(R.string.language_indicator));
            this.programs.add(p);
            this.programMap.put(p.getProperty().getStringProperty("key", "" + getToday().getTime()), p);
        }
        cursor.close();
        if (this.programs.size() > 0) {
            this.selectedProgram = this.programs.get(0);
        }
        if (this.backupOnFirstRun) {
            try {
                saveProgramsAndPersons(this.programs, exportPersons());
                this.backupOnFirstRun = false;
            } catch (Throwable th) {
            }
        }
        Table.clearCache();
        updateProgramms();
        return this.programs;
    }


	/**
	 * Startup order matters: the instance and global properties come first, then the shifted date,
	 * the language and the language support, then the mode, the preference defaults, the database,
	 * the preference listener and the backgrounds. Marker files in the public directory override
	 * the mode taken from the package name.
	 */
	@Override
	public void onCreate() {
		instance = this;

		globalProperty = new PersistentProperty("global.properties", this);

		intervallist = IntervallList.loadList(0, 0, this);

		vfromMap = readVFromMap();

		// The "timestamp" preference fixes the app's date: todayCorrector becomes the gap between
		// now and that time, so getToday starts from it.
		long t = PreferenceManager.getDefaultSharedPreferences(this).getLong(
				"timestamp", 0);
		if (t == 0) {
			todayCorrector = 0;
		} else {
			todayCorrector = System.currentTimeMillis() - t;
		}

		Locale.getDefault();
		defaultLanguageSetting = Locale.getDefault().getLanguage();
		languageSetting = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("language", "--");
		setLanguage(getApplicationContext());

		nlsSupport = new NlsSupport();
		nlsSupport.initObject(this);

        /*
         * determine mode
         */
        String pName = getApplicationContext().getPackageName();
        // The package name sets the mode and title first; the marker files below can still
        // override them.
        if("de.obdelix.sportii.lite".equals(pName)) {
            sportIiMode = 0;
            appTitle = "Sport-ii Lite";
        }
        if("de.obdelix.sportii.pro".equals(pName)) {
            sportIiMode = 1;
            appTitle = "Sport-ii Pro";
        }
        if("de.obdelix.sportii.spec".equals(pName)) {
            sportIiMode = 2;
            appTitle = "Sport-ii Spec";
        }

		/*
		 * Determine STD Path
		 */

		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();
		stdDir = f.getPath();

        // A marker file with a fixed name in the public directory overrides the mode. The three
        // checks run in the order spec, pro, lite, so when several files exist the last one
        // checked wins.
        f = new File(stdDir + "/" + "132456" + ".spec");
        if (f.exists()) {
            sportIiMode = 2;
            appTitle = "Sport-ii Spec";
        }

		f = new File(stdDir + "/" + "132456" + ".pro");
		if (f.exists()) {
            sportIiMode = 1;
			appTitle = "Sport-ii Pro";
		}

		f = new File(stdDir + "/" + "132456" + ".lite");
		if (f.exists()) {
            sportIiMode = 0;
			appTitle = "Sport-ii Lite";
		}

        /*
         * Setting preference defaults through the PreferenceManager
         */
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences, false);
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences_pro, false);
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences_spec, false);
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.preferences_system, false);

		// Must run before anything calls getDB.
		createDatabase("de.obdelix.sportii.Sport-Ii");
		statGroup = new Group("xxx");


		// The fields start from the preference values, and onSharedPreferenceChanged keeps them
		// current.
		displayMode = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("displayMode", displayMode);
		inputEnabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("inputEnabled", inputEnabled);

		autostart = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("autostart", "0");

		// From here on, preference changes reach onSharedPreferenceChanged.
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

		int[] curEntry;

		curEntry = backgroundDrawableMap[0];
		curEntry[0] = R.drawable.corner_layout1;
		curEntry[1] = R.drawable.corner_layout1;
		curEntry[2] = R.drawable.corner_layout1;
		curEntry[3] = R.drawable.corner_layout1;

		curEntry = backgroundDrawableMap[1];
		curEntry[0] = R.drawable.swimm_port;
		curEntry[1] = R.drawable.swimm_port;
		curEntry[2] = R.drawable.swimm_land;
		curEntry[3] = R.drawable.swimm_port;

		curEntry = backgroundDrawableMap[2];
		curEntry[0] = R.drawable.werfen_port;
		curEntry[1] = R.drawable.werfen_port;
		curEntry[2] = R.drawable.werfen_land;
		curEntry[3] = R.drawable.werfen_port;

		curEntry = backgroundDrawableMap[3];
		curEntry[0] = R.drawable.laufen_port;
		curEntry[1] = R.drawable.laufen_port;
		curEntry[2] = R.drawable.laufen_land;
		curEntry[3] = R.drawable.laufen_port;

		curEntry = backgroundDrawableMap[4];
		curEntry[0] = R.drawable.springen_port;
		curEntry[1] = R.drawable.springen_port;
		curEntry[2] = R.drawable.springen_land;
		curEntry[3] = R.drawable.springen_port;

		curEntry = backgroundDrawableMap[5];
		curEntry[0] = R.drawable.kugel1_port;
		curEntry[1] = R.drawable.kugel1_port;
		curEntry[2] = R.drawable.kugel1_land;
		curEntry[3] = R.drawable.kugel1_port;

		curEntry = backgroundDrawableMap[6];
		curEntry[0] = R.drawable.boden_port;
		curEntry[1] = R.drawable.boden_port;
		curEntry[2] = R.drawable.boden_land;
		curEntry[3] = R.drawable.boden_port;

		curEntry = backgroundDrawableMap[7];
		curEntry[0] = R.drawable.rasen_port;
		curEntry[1] = R.drawable.rasen_port;
		curEntry[2] = R.drawable.rasen_land;
		curEntry[3] = R.drawable.rasen_port;

		curEntry = backgroundDrawableMap[8];
		curEntry[0] = R.drawable.sand_port;
		curEntry[1] = R.drawable.sand_port;
		curEntry[2] = R.drawable.sand_land;
		curEntry[3] = R.drawable.sand_port;

		curEntry = backgroundDrawableMap[9];
		curEntry[0] = R.drawable.kugel_port;
		curEntry[1] = R.drawable.kugel_port;
		curEntry[2] = R.drawable.kugel_land;
		curEntry[3] = R.drawable.kugel_port;

		curEntry = backgroundDrawableMap[10];
		curEntry[0] = R.drawable.corner_layout2;
		curEntry[1] = R.drawable.corner_layout2;
		curEntry[2] = R.drawable.corner_layout2;
		curEntry[3] = R.drawable.corner_layout2;

		// Row 10 is loaded now, so loadOwnBackground can overwrite single orientation slots with
		// the user's images.
		backgroundDrawable[10][0] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][1] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][2] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][3] = getResources().getDrawable(
				R.drawable.corner_layout2);

		// Runs after row 10 is set, so user images can replace it from mode 1 on.
		loadOwnBackground();

        // The screensize layout's tag holds the number that selects the textsize row; a missing
        // tag or a non-numeric one fails here.
        screensize = Integer.parseInt((String) LayoutInflater.from(this)
                .inflate(R.layout.screensize, null).getTag());

	}

	/**
	 * Loads portrait and landscape drawables by resource id from another installed package, whose
	 * name is this app's package prefix plus appNeme. A missing resource leaves the previous
	 * drawable, and a missing package is only logged.
	 */
	public void loadSpecBackground(String appNeme, int portImage, int landImage) {
		PackageManager packageManager = this.getPackageManager();
		try {
			Resources r = packageManager.getResourcesForApplication("de.obdelix.sportii."
					+ appNeme);
			if (r != null) {

				try {
					spec_landDrawable = r.getDrawable(landImage);
				} catch (Resources.NotFoundException e) {

				}
				try {
					spec_portDrawable = r.getDrawable(portImage);
				} catch (Resources.NotFoundException e) {

				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * From mode 1 on, replaces background row 10 with the user's own JPEG images from the public
	 * directory: the portrait image fills orientations 0, 1 and 3, the landscape image orientation
	 * 2. Missing files leave the slots as they were.
	 */
	public void loadOwnBackground() {

		// We need at least PRO feature set.
		if (SportyApplication.sportIiMode >= 1) {
			File f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
			f.mkdirs();
			String backgroundMode = PreferenceManager.getDefaultSharedPreferences(
					this).getString("background", "4");
			backgroundMode.equals("10");
			File portFile = new File(f + "/" + "sport-ii"
					+ "_port" + ".jpeg");
			if (portFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(portFile.getAbsolutePath());
				BitmapDrawable d = new BitmapDrawable(bitmap);
				backgroundDrawable[10][0] = d;
				backgroundDrawable[10][1] = d;
				backgroundDrawable[10][3] = d;
			}
			File landFile = new File(f + "/" + "sport-ii"
					+ "_land" + ".jpeg");
			if (landFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(landFile.getAbsolutePath());
				BitmapDrawable d = new BitmapDrawable(bitmap);
				backgroundDrawable[10][2] = d;
			}
		}
	}

	/**
	 * Reacts to preference changes. The display mode reloads the lessons; the input mode vibrates
	 * for 100 ms and shows a notice; the interval mode starts the counted uses when the feature is
	 * missing and reloads the lessons; backups warn when the feature is missing; and a changed
	 * date reloads the lessons while interval mode is on.
	 */
	@Override
	public void	onSharedPreferenceChanged(SharedPreferences sp, String key) {
		if ("displayMode".equals(key)) {
			displayMode = PreferenceManager.getDefaultSharedPreferences(this)
					.getString(key, displayMode);
			loadLessonsForSelectedPerson();
		}
		if ("inputEnabled".equals(key)) {
			inputEnabled = PreferenceManager.getDefaultSharedPreferences(this)
					.getBoolean(key, inputEnabled);
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
			if (inputEnabled) {
				Toast.makeText(this,
						Html.fromHtml(getString(R.string.app_info4)),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this,
						Html.fromHtml(getString(R.string.app_info5)),
						Toast.LENGTH_LONG).show();
			}

		}
		if ("useinterval".equals(key)) {
			if (!hasFeature("userinterval")) {
				if (getPreferenceUseInterval(false)) {
					// Twenty counted uses, which getPreferenceUseInterval(true) counts down.
					liteIntervalCounter = 20;
					Toast.makeText(
							this,
							Html.fromHtml(getString(R.string.interval_on)
									+ ": " + liteIntervalCounter),
							Toast.LENGTH_LONG).show();
				}
			}
			if (selectedProgram != null && selectedPerson != null) {
				loadLessonsForSelectedPerson();
			}
		}
		if ("backups".equals(key)) {
			if (!hasFeature("backup")) {
				Toast.makeText(this,
						Html.fromHtml(getString(R.string.app_info7)),
						Toast.LENGTH_LONG).show();
			}
		}
		if ("timestamp".equals(key)) {
			if (getPreferenceUseInterval(false) && selectedProgram != null && selectedPerson != null) {
				loadLessonsForSelectedPerson();
			}
		}
	}

	/**
	 * Deletes every "BU_*.txt" backup in the public directory and returns how many deletions were
	 * attempted.
	 */
	public int deleteBackupFiles() {
		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();
		String[] entries = null;
		entries = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("BU_") && name.endsWith(".txt");
			}
		});
		int counter = 0;
		for (int i = 0; entries != null && i < entries.length; i++) {
			File f1 = new File(f + "/" + entries[i]);
			f1.delete();
			counter++;
		}
		return counter;
	}

	/**
	 * Same for exported report files, named "R_*.sp-all".
	 */
	public int deleteExportedFiles() {
		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();
		String[] entries = null;
		entries = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("R_") && name.endsWith(".sp-all");
			}
		});
		int counter = 0;
		for (int i = 0; entries != null && i < entries.length; i++) {
			File f1 = new File(f + "/" + entries[i]);
			f1.delete();
			counter++;
		}
		return counter;
	}

	/**
	 * Downloads a lesson file and inserts one LESSONS row per line for the program. Each line
	 * supplies the remaining values after its first "/", which go straight into the VALUES list
	 * after the program id; a line without "/" is used whole. All inserts run in one transaction,
	 * so any failure skips setTransactionSuccessful and nothing is kept.
	 */
	public void readDataFile(String URL, SportyActivity a, int programId) {
		try {
			ArrayList<String> dataList = executeHttpGet(URL);
			Iterator<String> it = dataList.iterator();
			if (a != null) {
				a.setMaxProgress(dataList.size() + 1);
			}
			int i = 1;
			String subString;
			// NORMAL syncs less often during the batch; the finally block sets FULL again.
			myDB.execSQL("PRAGMA synchronous = NORMAL;");
			myDB.beginTransaction();
			String insertString = "INSERT INTO LESSONS"
					+ " (program_id , agemin, agemax , male , lessongroup , lessonsubgroup , lesson, target, targettype, properties)  VALUES "
					+ " (" + programId + ", ";
			while (it.hasNext()) {
				String message = it.next();
				// each line carries the remaining value list after the first "/"
				subString = message.substring(message.indexOf("/") + 1);
				myDB.execSQL(insertString + subString + "); ");
				if (a != null) {
					a.setDialogProgress(i);
				}
				i++;

			}
			myDB.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			myDB.endTransaction();
			myDB.execSQL("PRAGMA synchronous = FULL;");
		}
	}

	/**
	 * Deep copy by serializing and deserializing. If the object is not serializable or reading
	 * fails, the original reference is returned.
	 */
	public Object copyObject(Object o) {
		Object copy = o;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(o);
			oos.flush();
			baos.toByteArray();

			ByteArrayInputStream bais = new ByteArrayInputStream(
					baos.toByteArray());
			ObjectInputStream ois = new ObjectInputStream(bais);
			copy = ois.readObject();
		} catch (IOException e) {

		} catch (ClassNotFoundException e) {

		}
		return copy;
	}

	/**
	 * Deserializes an object from a private file; returns null when the file is missing,
	 * unreadable or of an unknown class.
	 */
	public Object readObject(String name) {
		Object o = null;
		try {
			FileInputStream fis = getApplicationContext().openFileInput(name);
			ObjectInputStream ois = new ObjectInputStream(fis);
			o = ois.readObject();
			ois.close();
		} catch (IOException e) {

		} catch (ClassNotFoundException e) {

		}
		return o;
	}

	public ArrayList<Lesson> recreateDisplayList() {
		return loadLessonsForSelectedPerson();
	}

	/**
	 * Resets the server address preference and its field, and turns input on again.
	 */
	public void resetSporty() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putString("url", "http://training.example/");
		editor.putBoolean("inputEnabled", true);
		inputEnabled = true;
		http_url = "http://training.example/";
		editor.commit();
	}

	/**
	 * Writes a backup of one program as "BU_<stamp><name>.txt", with the name stripped to letters
	 * and digits. The "backups" preference is the number of files to keep; 0 turns backups off and
	 * returns false. Older files are deleted until one fewer than the limit remains, so with
	 * backups 3 and three existing files the oldest is deleted and the count is back to 3 after
	 * writing.
	 */
	public boolean saveProgram(Program program, boolean info) {
		int backups = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString("backups", "0"));
		if (backups < 0) {
			backups = 0;
		}
		if (backups == 0) {// means no backup files should be created!
			return false;
		}
		String name = program.getName();
		// X is the stripped name
		String X = "";

		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c)) {
				continue;
			}
			X += c;
		}

		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();
		final String nameKey = X;
		String[] entries = null;
		entries = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("BU_") && name.endsWith(nameKey + ".txt");
			}
		});
		if (entries == null) {
			entries = new String[0];
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < entries.length; i++) {
			list.add(entries[i]);
		}
		// in the list are all files with name X
		Collections.sort(list);
		// Names start with the time stamp, so sorting by name puts the oldest file first.
		while (list.size() >= backups) {
			File f1 = new File(f + "/" + list.get(0));
			f1.delete();
			list.remove(0);
		}

		String fileContent = "";
		try {
			fileContent = exportProgram(program, info);
		} catch (Throwable e) {
			Log.e("Sport-ii", "Could not write file " + e.getMessage());
		}

		try {

			String n = "BU_" + dDateTimeStamp.format(getToday()) + X + ".txt";
			File file = new File(f + "/" + n);
			// Nothing is written when the directory is not writable.
			if (f.canWrite()) {
				FileWriter fstream = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(fileContent);
				out.close();
			}

		} catch (IOException e) {
			Log.e("Sport-ii", "Could not write file " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Same rotation and naming as saveProgram, but with a fixed file name suffix and the given
	 * person list text as the content.
	 */
	public boolean savePersons(String persons, boolean info) {
		int backups = Integer.parseInt(PreferenceManager
				.getDefaultSharedPreferences(this).getString("backups", "0"));
		if (backups < 0) {
			backups = 0;
		}
		if (backups == 0) {// means no backup files should be created!
			return false;
		}
		String X = "SportIiPersons.txt";

		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();
		final String nameKey = X;
		String[] entries = null;
		entries = f.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("BU_") && name.endsWith(nameKey);
			}
		});

		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; entries != null && i < entries.length; i++) {
			list.add(entries[i]);
		}
		// in the list are all files with name X
		Collections.sort(list);
		while (list.size() >= backups) {
			File f1 = new File(f + "/" + list.get(0));
			f1.delete();
			list.remove(0);
		}
		try {
			String n = "BU_" + dDateTimeStamp.format(getToday()) + X;
			File file = new File(f + "/" + n);
			if (f.canWrite()) {
				FileWriter fstream = new FileWriter(file);
				BufferedWriter out = new BufferedWriter(fstream);
				out.write(persons);
				out.close();
			}
		} catch (IOException e) {
			Log.e("Sport-ii", "Could not write file " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Backs up every program and the person list. Without the "saveprog" feature a notice is shown
	 * when backups are on, but the files are still written. A toast then names the directory on
	 * success, or reports that nothing was written.
	 */
	public void saveProgramsAndPersons(ArrayList<Program> programs,
			String persons) {
		if (!hasFeature("saveprog")) {

			String backups = PreferenceManager.getDefaultSharedPreferences(
					this).getString("backups", "0");
			if (!"0".equals(backups)) {
				Toast.makeText(this, Html.fromHtml(getString(R.string.app_info1)), Toast.LENGTH_LONG).show();
			}
		}
		boolean result = false;
		Iterator<Program> it = programs.iterator();
		while (it.hasNext()) {
			if (saveProgram(it.next(), true)) {
				result = true;
			}
		}
		if (savePersons(persons, true)) {
			result = true;
		}

		File f;
		f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
		f.mkdirs();

		if (result) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.app_info2) + ": " + f, Toast.LENGTH_LONG).show();
		} else if (!"0".equals(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("backups", "0"))) {
                Toast.makeText(
                    getApplicationContext(),
                    getString(R.string.app_info3) + " " + f, Toast.LENGTH_SHORT).show();

        }
	}

	public Lesson selectedLesson() {
		return selectedLesson;
	}

	public Person selectedPerson() {
		return selectedPerson;
	}

	public Program selectedProgram() {
		return selectedProgram;
	}

	/**
	 * Selects by list index; the index must be valid for the loaded persons.
	 */
	public void selectPerson(int i) {
		selectedPerson = persons.get(i);
	}

	/**
	 * Ignores the call while no programs are loaded. Clearing stopWatch makes the next
	 * loadStopWatch read the new program's file.
	 */
	public void selectProgram(int i) {
		if (programs == null) {
			return;
		}
		if (programs.size() == 0) {
			return;
		}

		selectedProgram = programs.get(i);
		stopWatch = null;
	}

	public void setItemSelector(String itemSelector) {
		this.itemSelector = itemSelector;
	}


  /**
   * Set language from parameter or default.
   * @param rootContext
   */
  public void setLanguage(Context rootContext) {
    // Applies the language preference to Locale and to the resources, then rebuilds six date
    // formats from localized resource patterns.
    Locale loc = "--".equals(languageSetting) ? new Locale(defaultLanguageSetting) : new Locale(languageSetting) ; 
    Locale.setDefault(loc);
    Configuration config = new Configuration();
    config.locale = loc;
    rootContext.getResources().updateConfiguration(config, rootContext.getResources().getDisplayMetrics());
    dDateAndTime = new SimpleDateFormat(getString(R.string.dDateAndTime));
    dDateOnly = new SimpleDateFormat(getString(R.string.dDateOnly));
    dDateOnly4 = new SimpleDateFormat(getString(R.string.dDateOnly4));
    dTimeOnly = new SimpleDateFormat(getString(R.string.dTimeOnly));
    dTimeOnlyPS = new SimpleDateFormat(getString(R.string.dTimeOnlyPS));
    dDateTimeStamp = new SimpleDateFormat(getString(R.string.dDateTimeStamp));
  }

  /** @param programs list of loadable programs */
  public void setLoadablePrograms(ArrayList<String> programs) {
    lp = programs;
  }
  
  /** @param obj the actual maintenance object */
  public void setMaintainObject(SportyMaintain obj) {
    maintainObject = obj;
  }
  
  /** @param programObject to hold information */
  public void setMaintainProgram(Program programObject) {
    maintainProgram = programObject;
  }
  
  /** @param string: some data to be transfered */
  public void setParameter(String string) {
    parameter = string;
  }

  /** @param object: the last clicked for possible later export */
  public void setSelectedLesson(Lesson object) {
    selectedLesson = object;
  }
  
  /** @param object - the last clicked for possible later export */
  public void setSelectedSportyDisplay(SportyDisplay object) {
    selectedSportyDisplay = object;
  }

  /**
   * Set the application as Sport-ii-Lite */
  public void setSportModeToLite() {
    sportIiMode = 0;
    appTitle = "Sport-ii Lite";
    Toast toast = Toast.makeText(this, "Sport-ii Lite", Toast.LENGTH_LONG);
    toast.show();
    // Reloaded because loadOwnBackground acts only from mode 1 on, so a mode change can add or
    // keep the user's images.
    loadOwnBackground();
  }
  
  /**
   * Set the application as Sport-ii-Pro */
  public void setSportModeToPro() {
    sportIiMode = 1;
    appTitle = "Sport-ii Pro";
    Toast toast = Toast.makeText(this, "Sport-ii Pro", Toast.LENGTH_LONG);
    toast.show();
    loadOwnBackground();
  }
  
  /**
   * Set the application as Sport-ii-Spec */
  public void setSportModeToSpec() {
    sportIiMode = 2;
    appTitle = "Sport-ii Spec";
    Toast toast = Toast.makeText(this, "Sport-ii Spec", Toast.LENGTH_LONG);
    toast.show();
    loadOwnBackground();
  }

  /** @param object - the last clicked for possible later export */
  public void setSportyMaintain(SportyMaintain object) {
    sportyMaintain = object;
  }
  
  public boolean useLastSyncTimeStamp() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    return prefs.getBoolean("usesynctimestamp", false);
  }
  
  /**
   * Returns the stored last sync time only when "usesynctimestamp" is on; otherwise returns 0.
   */
  public long getLastSyncTimeStamp() {
    return useLastSyncTimeStamp() ? PreferenceManager.getDefaultSharedPreferences(this).getLong("lastsyncts", 0L) : 0L;
  }
  
  public void setLastSyncTimeStamp(long ts) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor edit = prefs.edit();
    edit.putLong("lastsyncts", ts);
    edit.commit();
  }
  
  /**
   * Show informations from the server if any
   * @param rootContext to display the AlertDialog
   * @param noInfoToo set to true in main program to force the dialog display
   * @return  text if new information could be retrieved
   */
  public String showNewInfo(Context rootContext, boolean noInfoToo) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Id of the newest news item already shown, kept in the preference "my_preference".
    int lastReadNewsId = prefs.getInt("my_preference", 0);
    StringWriter writer = new StringWriter();
    String result = null;
    try {
      String fileName = "release.txt";
      if ("en".equals(getString(R.string.language_indicator))) {
        fileName = "release_en.txt";
      } 
      if ("fr".equals(getString(R.string.language_indicator))) {
        fileName = "release_fr.txt";
      }
      ArrayList<String> news = executeHttpGet(fileName);
      // With nothing on the server and forced display, a no-news dialog is shown; rootContext must
      // then be a SportyActivity.
      if ((news.size() == 0) && noInfoToo) {
        writer.append(getString(R.string.app_info8));
        ((SportyActivity)rootContext).displayNewsDialog(writer.toString());
      }
      int newMax = lastReadNewsId;
      boolean newsAdded = false;
      for (int i = 1; i<=news.size(); i++) {
        // Each line is "id#text". A line without "#" or with a non-numeric id throws, which ends
        // the loop with a null result.
        String[] newsElement = news.get(i-1).split("#");
        int id = Integer.parseInt(newsElement[0]);
        // noInfoToo shows all items, old ones included.
        if (id>lastReadNewsId || noInfoToo) {
          if (id > newMax) {
            newMax = id;
          }
          writer.append("<b>News #").append(newsElement[0]).append(":</b><br>").append(newsElement[1]).append("<br><br>");
          newsAdded  = true;
        }
      }
      // Stores the highest id shown, so these items are not shown again.
      if (newMax>lastReadNewsId) {
        // remember the highest news id read
        SharedPreferences prefsWrite = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefsWrite.edit();
        edit.putInt("my_preference", newMax);
        edit.commit();
      }
      if (newsAdded) {
        writer.append(getString(R.string.app_info9));
        result = writer.toString();
      }
    } catch (Throwable er) {
      Log.e("Sport-ii", "" + er);
    }
    return result;
  }

  /**
   * Store text in the desired format (intent or file)
   * @param sname to derive the title
   * @param extension to build the file name
   * @param output is the text to be exported
   * @param caller to derive startActivity
   */
  /**
   * The charset of exports and imports: the preference "impExportCharSet", UTF-8 by default. An
   * unknown or malformed name falls back to the platform default.
   */
  public Charset getImpExportCharset() {
    try {
      return Charset.forName(PreferenceManager.getDefaultSharedPreferences(this).getString("impExportCharSet", "UTF-8"));
    } catch (Throwable nix) {
      return Charset.defaultCharset();
    }
  }

  /**
   * Stores report text in a file or hands it to another app, depending on the "exportMode"
   * preference. "0" writes "R_<stamp><name>.<extension>" in the public directory with the
   * import/export charset; any other value opens a share chooser with the text. Write errors are
   * logged, and nothing is written when the directory is not writable.
   */
  public void storeOrSend(String sname, String extension, String output, Activity caller) {
    String exportMode = PreferenceManager.getDefaultSharedPreferences(this).getString("exportMode", "0");
    Charset charSet = getImpExportCharset();
    
    if (exportMode.equals("0")) {
      try {
        File path = Environment.getExternalStoragePublicDirectory("Sport-Ii");
        path.mkdirs();
        // keep only letters and digits of the name
        String location = ""; 
        for (int i=0; i<sname.length(); i++) {
          char cand = sname.charAt(i);
          if (Character.isLetterOrDigit(cand)) {
            location += cand;
          }
        }
        location = "R_" + dDateTimeStamp.format(getToday()) + location + "." + extension;
        File file = new File(path + "/" + location);

        if (path.canWrite()) {
          FileOutputStream out = new FileOutputStream(file);
          BufferedWriter w = new BufferedWriter(new OutputStreamWriter(out, charSet));
          w.write(output);
          w.close();
          Toast.makeText(getApplicationContext(), getString(R.string.app_info10) + file.toString(), Toast.LENGTH_LONG).show();
        }
      } catch (IOException e) {
        Log.e("Sport-ii", "Could not write file " + e.getMessage());
      }
    } else {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Intent.EXTRA_TEXT, output);
      intent.setType("text/plain");
      try {
        caller.startActivity(Intent.createChooser(intent, getString(R.string.app_info11)));
      } catch (Throwable ex) {
        Toast.makeText(getApplicationContext(), ""+ ex, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * store the settings for the active program and selected person.
   * @param person to store the settings for.
   */
  public void storeSettingsForSelectedPerson(Person person) {
    writeObject(person.getSettings(), "PERSON" + person.getId() + ".bin");
  }
  
  /** Reload language support and programs, keeping the selected program. */
  public void updateLanguage() {
    // Reloading the programs selects the first program, so the previously selected one is put back
    // afterwards. Programs are reloaded only when one was selected.
    nlsSupport = new NlsSupport();
    nlsSupport.initObject(this);
    Program program = selectedProgram;
    if (program != null) {
      loadPrograms();
      selectedProgram = program;
    }
  }
  
  /**
   * Update lesson element.
   * @param old
   * @param lesson
   * @param change */
  @SuppressWarnings("unused")
  public void updateLesson(SportyMaintain old, SportyMaintain.MaintainLesson lesson, SportyElement change) {
    // Updates the ranges, target, type and properties of one stored lesson in the selected
    // program, identified by its id.
    String s;
    // Single quotes are doubled so the values stay inside their SQL string literals: a target
    // O'Neil becomes 'O''Neil'.
    s = "UPDATE LESSONS set agemin=" + lesson.ageMin + ", agemax=" + lesson.ageMax + ", male=" + lesson.sex +
        ", target='" + String.valueOf(lesson.target).replace("'", "''") +  "', targettype=" + lesson.type +
        ", properties='" + String.valueOf(lesson.properties).replace("'", "''") + 
        "'  where _id=" + ((Lesson) change).getId() + " AND program_id=" + selectedProgram().getId() + ";";
    getDB().execSQL(s);
    System.err.println(s);
  }
  
  /**
   * Update any name.
   * @param old
   * @param newName
   * @param change */
  @SuppressWarnings("unused")
  public void updateName(SportyMaintain old,  String newName, SportyElement change) {
    // Renames a group, subgroup or lesson in every matching LESSONS row of the selected program,
    // whatever its age or gender range. A subgroup is matched together with its group, and a
    // lesson together with its subgroup and group, read from the maintenance tree above old. Only
    // these three exact classes are handled.
    String s;
    String set = "";
    String where = "";
    // quotes are doubled for the SQL string literals
    String quotedName = String.valueOf(newName).replace("'", "''");
    if (change.getClass() == Group.class) {
      set = " lessongroup='" + quotedName + "' ";
      where = " lessongroup='" + String.valueOf(change.getName()).replace("'", "''") + "' ";
    } 
    if (change.getClass() == SubGroup.class) {
      set = " lessonsubgroup='" + quotedName + "' ";
      where = " lessonsubgroup='" + String.valueOf(change.getName()).replace("'", "''") + "' ";
      where += " AND lessongroup='" + String.valueOf(old.getParent().getNewName()).replace("'", "''") + "' ";
    }
    if (change.getClass() == Lektion.class) {
      set = " lesson='" + quotedName + "' ";
      where = " lesson='" + String.valueOf(((Lektion) change).getDisplayName()).replace("'", "''") + "' ";
      old = old.getParent();
      where += " AND lessonsubgroup='" + String.valueOf(old.getNewName()).replace("'", "''") + "' ";
      where += " AND lessongroup='" + String.valueOf(old.getParent().getNewName()).replace("'", "''") + "' ";
    }
    s = "UPDATE LESSONS set " + set + " where " + where + " AND program_id=" + selectedProgram().getId() + ";";
    getDB().execSQL(s);
    System.err.println(s);
  }

  public void updateTimeStamp(Lesson lesson, History ts, Date newTs, Person person) {
    // The new time is written as quoted text; because of the column's integer affinity, SQLite
    // stores such numeric text as an integer. The lesson history is reloaded, and then all lessons
    // of the person.
    String s = "UPDATE ATH2LES set timestamp='" + newTs.getTime() + "' where program_id='" + selectedProgram.getId() + "' and _id='" + ts.get_id() + "';";
    getDB().execSQL(s);
    lesson.setChildrenList(loadHistory(lesson, selectedProgram, 0, person)); // history reloaded completely here
    loadLessonsForSelectedPerson(person, null);
  }

  public void updateTimeStampValue(Lesson lesson, History ts, Date newTs, String newValue, Person person) {
    // Same as updateTimeStamp, but the result is replaced too; quotes in the value are doubled.
    String s = "UPDATE ATH2LES set timestamp='" + newTs.getTime() + "', result='" + String.valueOf(newValue).replace("'", "''") + "' where program_id='" + selectedProgram.getId() + "' and _id='" + ts.get_id() + "';";
    getDB().execSQL(s);
    lesson.setChildrenList(loadHistory(lesson, selectedProgram, 0, person)); // history reloaded completely here
    loadLessonsForSelectedPerson(person, null);
  }

  /**
   * write object into a file within specific Application context
   * @param object to be written
   * @param file ot be used to store the object
   */
  public void writeObject(Object object, String file) {
    try {
      // The old file is deleted first so the new object replaces it completely; any I/O failure is
      // only logged.
      getApplicationContext().deleteFile(file);

      FileOutputStream fOut = getApplicationContext().openFileOutput(file, MODE_PRIVATE);
      try {
        ObjectOutputStream os = new ObjectOutputStream(fOut);
        os.writeObject(object);
        os.flush();
        os.close();
      } finally {
        fOut.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Check availability of a package on this device by package name.
   * @param packageName to check
   * @return true if package is available
   */
  @SuppressWarnings("unused")
  private boolean appInstalledOrNot(String packageName) {  
	  PackageManager pm = getPackageManager();  
	  boolean app_installed = false;  
	  try  
	  {  
	      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);  
	      app_installed = true;  
	  }  
	  catch (PackageManager.NameNotFoundException e)  
	  {  
	      app_installed = false;  
	  }  
	  return app_installed;
  }  

  /**
   * Load history for present selection
   * @param lesson is the parent object
   * @param program as context
   * @param countBack as indicator to use details
   * @param p is the person related
   * @return the history elements, newest first
   */
  private ArrayList<SportyElement> loadHistory(Lesson lesson, Program program, int countBack, Person p) {
    // Reads the person's results for one lesson of the program, newest first. With interval mode
    // on, only times inside the interval with index countBack count, bounds included; otherwise
    // everything up to SPORTY_END_DATE does. The program's "hasPoints" property tells
    // History.fromDB whether results carry points.
    ArrayList<SportyElement> historyElements = new ArrayList<SportyElement>(0);
    long from = 0L;
    long to = SPORTY_END_DATE;
    Cursor mCursor = null;
    if (getPreferenceUseInterval(false)) {
      long[] interval = program.getHistoryDateIntervalForPerson(p, countBack);
      from = interval[0];
      to = interval[1];
    }
    String statement = "SELECT _id, lessons_id, timestamp, result, success, training FROM ATH2LES" + 
                       " WHERE program_id=" + program.getId() +
          " and athelics_id=" + p.getId() + " and lessons_id=" + lesson.getId() +
          " and " + from + "<=timestamp and timestamp<=" + to + 
          " ORDER BY timestamp DESC";
    mCursor = getDB().rawQuery(statement, new String[0]);
    Log.e("SQL", statement);
    if (mCursor.getCount() == 0) {
      Log.w("SQL#", "" + mCursor.getCount());
    } else {
      Log.i("SQL#", "" + mCursor.getCount());
    }
    for (int i = 0; i<mCursor.getCount(); i++) {
      mCursor.moveToNext();
      History tS = History.fromDB(lesson, mCursor, program.getProperty().getIntProperty("hasPoints", 0) == 1);
      tS.setParent(lesson);
      historyElements.add(tS);
    }
    mCursor.close();
    return historyElements;
  }

  /**
   * Build the file content for the person list
   * @return String for output
   */
  public String exportPersons() {
    // Writes the person list after a header line, one line per person as "id;name;dd.MM.yyyy;1 or
    // 0;properties", with male as 1. The persons must have been loaded.
    StringWriter writer = new StringWriter();

    writer.append(getString(R.string.app_export_person)).append("\n");

    for (Person person: persons) {
      writer.append("" + person.getId()).append(";");
      writer.append(person.getName()).append(";");
      writer.append(dDateOnly4.format(person.getBirthday())).append(";");
      writer.append(person.isMale() ? "1" : "0").append(";");
      String properties = person.getProperties();
      if (properties != null) {
        writer.append(properties);
      }
      writer.append("\n");
    }
    return writer.toString();
  }

  /**
   * preselect a tree based on property where all used objects can be found.
   * @param preset: information about several options
   *  */
  public void buildTree(Property preset, ArrayList<BtData> dataList, boolean forRun) {
    // first find out, what has to be added
    Program prg = null;
    // Builds the list of Bluetooth sync entries from a preset. With forRun the current program and
    // person are used; otherwise they are found by program key and by the text of name, birthday
    // and gender, ignoring case. settingContent 0 takes all programs and all persons, 1 the
    // program and all persons, 2 all programs and the person, and other values only the pair.
    Person pers = null;
    ArrayList<Program> prgList = new ArrayList<Program>();
    ArrayList<Person> persList = new ArrayList<Person>();
    boolean personData = false;
    boolean programData = false;
    boolean resultData = false;
    if (forRun) { // catch from selection
      pers = selectedPerson;
      prg = selectedProgram;
    } else { // resolve person and program based on identification
      ArrayList<Person> plist = new ArrayList<Person>();
      plist.addAll(loadPersonsForSync(true).values());
      for (int i = 0; i<plist.size() && pers==null; i++) {
        Person p = plist.get(i);
        // The identification is the concatenated text of the name, Date.toString of the birthday
        // and "true" or "false"; the other side must build it the same way.
        if ((p.getName() + p.getBirthday() + p.isMale()).equalsIgnoreCase(preset.getStringProperty("selectedPerson", "=="))) {
          pers = p;
        }
      }
      for (int i = 0; (i<programs.size()) && (prg==null);i++) { // resolve program from key
        Program p = programs.get(i);
        if (p.getProperty().getStringProperty("key", "&&").equalsIgnoreCase(preset.getStringProperty("selectedProgram", "=="))) {
          prg = p;
        }
      }
    }
    int settingContent = preset.getIntProperty("settingContent", -1);
    if (settingContent == 0 || settingContent == 2) {
      prgList.addAll(programs);
    } else if (prg != null) {
      prgList.add(prg);
    }
    if (settingContent == 0 || settingContent == 1) {
      persList.addAll(loadPersonsForSync(true).values());
    } else if (pers != null) {
      persList.add(pers);
    }
    int settingDirection = preset.getIntProperty("settingDirection", -1);
    int settingData = preset.getIntProperty("settingData", -1);
    // settingData selects person data for 0, 1, 3 and 4, program data for 0, 2, 3 and 5, and
    // result data for 0, 1, 2 and 6; the separate flags can add to that.
    personData = settingData == 0 ||
                 settingData == 1 ||
                 settingData == 3 ||
                 settingData == 4 ||
                 preset.getIntProperty("personData", 0) == 1;
    programData = settingData == 0 ||
                   settingData == 2 ||
                   settingData == 3 ||
                   settingData == 5 ||
                   preset.getIntProperty("programData", 0) == 1;
    resultData = settingData == 0 ||
                 settingData == 1 ||
                 settingData == 2 ||
                 settingData == 6 ||
                 preset.getIntProperty("resultData", 0) == 1;
    
    // Directions 0 and 1 send data: one entry per program (type 4 in a run, 16 otherwise), and per
    // person a person entry (2 or 8) plus one result entry per person and program (1 or 128) with
    // "personId_key".
    if (settingDirection == 0 || settingDirection == 1) {
      // now all possibilities are set, now prepare the entries
      if (programData) { // add the programs
        for (int i=0; i<prgList.size(); i++) {
          Program p = prgList.get(i);
          dataList.add(new BtDataActivity(forRun ? 4 : 16, p.getProperty().getStringProperty("key", " ")));
        }
      }
      for (int i = 0; i<persList.size(); i++) {
        Person p = persList.get(i);
        if (personData) {
          dataList.add(new BtDataActivity(forRun ? 2 : 8, "" + p.getId()));
        }
        if (resultData) {
          for (int k=0; k<prgList.size(); k++) {
            Program po = prgList.get(k);
            dataList.add(new BtDataActivity(forRun ? 1 : 128, p.getId() + "_" + po.getProperty().getStringProperty("key", " ")));
          }
        }
      }
    }
    // Directions 0 and 2 request data: a type 32 entry with the flag sum person 2, program 4,
    // result 1 (all three give 7), then "@person@program", where "???" stands for any. The
    // selected person or program must exist when settingContent names it.
    if (settingDirection == 0 || settingDirection == 2) { 
      String selectedExportProgram = settingContent == 1 || settingContent == 3 ? selectedProgram.getProperty().getStringProperty("key", " ") : "???";
      String selectedExportPerson = settingContent == 2 || settingContent == 3 ? selectedPerson.getName() + selectedPerson.getBirthday() + selectedPerson.isMale() : "???";
      // the data flags are summed up into one number
      dataList.add(new BtDataActivity(32, "" + 
          ((personData ? 2 : 0) + 
          (programData ? 4 : 0) + 
          (resultData ? 1 : 0))
          + "@" + selectedExportPerson + "@" + selectedExportProgram
          ));
    }
    
  }

  /**
   * Load program from file, replace selected fields.
   * @param selectedProgram
   * @param fileName
   * @return
   */
  public boolean loadProgramFromFile(Program selectedProgram, SportyMaintain importMaintain, File tree, String fileName) {
    // Reads program lines from a file, using the import/export charset, into the maintenance tree.
    // selectedProgram is set first because readProgram builds its lessons from selectedProgram().
    // An I/O error leaves the result true.
    this.selectedProgram = selectedProgram;
    File file = new File(tree + "/" + fileName);
    boolean result = true;
    BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), getImpExportCharset()));
      result = readProgram(selectedProgram, importMaintain, true, reader);
      reader.close();
    } catch (IOException x) {}
    return result;
  }

  /**
   * Load program from string, replace selected fields.
   * @param selectedProgram
   * @param string
   * @return  result
   */
  public boolean loadProgramFromString(Program selectedProgram, SportyMaintain importMaintain, String string) {
    // Same as loadProgramFromFile, but reading from a string.
    this.selectedProgram = selectedProgram;
    StringReader sReader = new StringReader(string);
    BufferedReader reader = new BufferedReader(sReader);
    boolean result = true;
    try {
      result = readProgram(selectedProgram, importMaintain, true, reader);
    } catch (IOException x) {}
    return result;
  }




    /**
     * Reads program lines into the maintenance tree and returns whether a description line was
     * seen or descProvided was already true. A line starting with "#" sets the program name; other
     * lines, of the form "agemin;agemax;male;group;subgroup;lesson;col6;col7", add the path group,
     * subgroup, lesson, gender and an unsaved lesson with id -1. Without the "readprog" feature
     * only three lines are read, header and short lines included.
     */
    public boolean readProgram(Program program,
			    SportyMaintain sporty, boolean descProvided,
			    BufferedReader br) throws IOException {
		int maxgroups = 3;
		if ( hasFeature("readprog")) {
			maxgroups = 9999999;
		}
		String line;
		while ( ((line = br.readLine()) != null) && (maxgroups-- > 0)) {
			line = line.trim();
			if ( line.length() > 2 ) {
				if ( line.charAt(0) == '#' ) {
					// The name goes through setProperty as "name=<text>" and is then read back
					// into the program.
					line = "name="+line.substring(1).trim();
					program.getProperty().setProperty(line);
					program.setName(program.getProperty().getStringProperty("name", program.getName()));
					descProvided = true;
				} else {
					String[] cols = line.split(";");
					for (int i = 0; i < cols.length; i++) {
						// Quoted columns lose their first and last character. A column must not be
						// empty, since its first character is read.
						if ( cols[i].charAt(0) == '\'' ) {
							String hlp = cols[i];
							cols[i] = hlp.substring(1, hlp.length()-1);
						}
					}
					int agemin = Integer.parseInt(cols[0]);
					int agemax = Integer.parseInt(cols[1]);
					int male = Integer.parseInt(cols[2]);
					String lektionsgroup = cols[6];
					int duration = Integer.parseInt(cols[7]);

					Group gruppe = new Group(cols[3]);
					SportyMaintain elem1 = sporty.addChild(new SportyMaintain(sporty, gruppe));
					SubGroup uegruppe = new SubGroup(cols[4]);
					SportyMaintain elem2 = elem1.addChild(new SportyMaintain(elem1, uegruppe));
					Lektion lektion = new Lektion(cols[5]);
					SportyMaintain elem3 = elem2.addChild(new SportyMaintain(elem2, lektion));
					Geschlecht geschlecht = new Geschlecht(male);
					SportyMaintain elem4 = elem3.addChild(new SportyMaintain(elem3, geschlecht));
					// Column 6 and the integer column 7 go to the new lesson and its
					// MaintainLesson; the lesson is built with the selected program's properties.
					Lesson suggestedLesson = new Lesson(-1, cols[5], lektionsgroup, duration, 0, agemin, agemax, male, "", selectedProgram().getProperty(), selectedProgram());
					SportyMaintain sportyElem5 = new SportyMaintain(elem4, suggestedLesson);
					elem4.addChildPrim(sportyElem5);
					sportyElem5.setNewLesson(sportyElem5.new MaintainLesson(agemin, agemax, male, lektionsgroup, duration, ""));
				}
			}
		}
		return descProvided;
	}

    // public accessors
    public Hashtable<Integer, Person> getPersonMap() {
        // Returns the map filled by loadPersons.
        return personMap;
    }

    /**
     * Reads the "synchon_sleep_time" preference (default "100"); a non-numeric value throws.
     */
    public int getBtSleepTime() {
        // Time to wait during Bluetooth synchronization
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.valueOf(preferences.getString("synchon_sleep_time", "100"));
    }

    /**
     * Ends the server's and client's threads and sockets, then drops the references.
     */
    public void stopBtSession() {
        // Stops whichever of server and client exist before the references are dropped.
        if (mBtServer != null)
            mBtServer.stop();
        if (mBtClient != null)
            mBtClient.stop();
        syncSettings = null;
        mBluetoothAdapter = null;
        mBtServer = null;
        mBtClient = null;
        mHandler = null;
    }

	/**
	 * Copies the program's property values into target for each property "propN.n", from 0 up to
	 * the first missing N. Only indexes in aktuelleIds count, 0 to 9 by default. The value comes
	 * from actualValues, else from the global override "propN.v.<key>", else from the program
	 * default, else "F". Example: ids "1,3" become ",1,3,", in which ",1," and ",3," are found but
	 * ",13," is not.
	 */
	public static void copyPropsProps(Property target, String aktuelleIds,  Program program,  Property actualValues ) {
		if ( program.getProperty().getStringProperty("prop0.n", null) == null ) {
			return;
		}
		if ( aktuelleIds == null ) {
			aktuelleIds = ",0,1,2,3,4,5,6,7,8,9,";
		} else {
			aktuelleIds = ","+aktuelleIds+",";
		}
		String propName = program.getProperty().getStringProperty("prop0.n",null);
		int i=0;
		while ( propName != null ) {
			if ( aktuelleIds.contains(","+i+",")) {
				String defaultValue = program.getProperty().getStringProperty("prop"+i+".v", "F");
				defaultValue = globalProperty.getStringProperty("prop"+i+".v."+program.getProperty().getStringProperty("key", ""), defaultValue);
				String actualValue      = actualValues.getStringProperty("prop" + i + ".v", defaultValue);
				target.setStringProperty("prop"+i+".v", actualValue);
			}
			propName = program.getProperty().getStringProperty("prop"+(++i)+".n",null);
		}
	}


    /**
     * Adds the property fields of the program's "prop" set to the dialog; see the general form
     * below.
     */
    public static void addPropertyFields(Dialog dialog, Program program, Property properties, String aktuelleIds, View.OnClickListener l, boolean hide) {
        addPropertyFields("prop", dialog, program, program.getProperty(), properties, aktuelleIds, l, hide, "", 0);
    }

    /**
     * Adds one checkbox (type "B") or one label and text field (type "T") per property "<pn>N.n",
     * from N = 0 to the first gap, each with view id N, inside the dialog's propslist layout.
     * Properties flagged ".i" are skipped unless hide is true. The value comes from
     * actualProperties, then from its per-program override, else from the default. The dialog must
     * be an AlertDialog, since its buttons are enabled from inputEnabled and the neutral button
     * opens the help string hId.
     */
    public static void addPropertyFields(final String pn, final Dialog dialog, Program program, Property defaultProperties, Property actualProperties, String aktuelleIds, View.OnClickListener l, boolean hide, String compareIds, final int hId) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (defaultProperties.getStringProperty(pn + "0.n", null) == null) {
            return;
        }
        LinearLayout propsList = (LinearLayout) dialog.findViewById(R.id.propslist);
        if (propsList == null) {
            return;
        }
        if (aktuelleIds == null) {
            // Without a list, indexes 0 to 12 are shown.
            aktuelleIds = ",0,1,2,3,4,5,6,7,8,9,10,11,12,";
        } else {
            aktuelleIds = "," + aktuelleIds + ",";
        }
        if (compareIds == null) compareIds = "";
        compareIds = compareIds.trim();
        TextWatcher watcher = null;
        // compareIds lists the view ids whose texts must all be filled and distinct. It should
        // start and end with a comma, for example ",1,2,", because a field gets the watcher only
        // when ",N," is found in it, while the split below skips the empty pieces.
        if (compareIds.length() > 0) {
            final String fcompareIds = compareIds;
            watcher = new TextWatcher() {
                public String compString = fcompareIds;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Marks a listed field red when it is empty or equals another listed field,
                    // recording the list positions of equal pairs in equals, and disables the
                    // positive button while any field is marked.
                    String[] comps = compString.split(",");
                    String equals = ",";
                    boolean invalidCompares = false;
                    for (int i = 0; i < comps.length; i++) {
                        if (comps[i].length() > 0) {
                            String actTxt = ((EditText) dialog.findViewById(Integer.valueOf(comps[i]))).getText().toString().trim();
                            for (int j = 0; j < comps.length; j++) {
                                if (comps[j].length() > 0 && j != i) {
                                    if (actTxt.equals(((EditText) dialog.findViewById(Integer.valueOf(comps[j]))).getText().toString())) {
                                        equals += "," + i + "," + j;
                                        invalidCompares = true;
                                    }
                                }
                            }
                        }
                    }
                    equals += ",";
                    for (int i = 0; i < comps.length; i++) {
                        if (comps[i].length() > 0) {
                            if (!(((EditText) dialog.findViewById(Integer.valueOf(comps[i]))).getText().toString().trim().length() == 0) && equals.indexOf("," + i + ",") < 0) { // Reset colors
                                ((EditText) dialog.findViewById(Integer.valueOf(comps[i]))).setBackgroundColor(Color.WHITE);
                            } else { // Mark invalid colors
                                invalidCompares = true;
                                ((EditText) dialog.findViewById(Integer.valueOf(comps[i]))).setBackgroundColor(Color.RED);
                            }
                        }
                    }
                    if (invalidCompares) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    } else {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
            };
        }
        String propName = defaultProperties.getStringProperty(pn + "0.n", null);
        int i = 0;
        while (propName != null) {
            if (aktuelleIds.contains("," + i + ",")) {
                if (!((defaultProperties.getIntProperty(pn + i + ".i", 0) != 0) && (!hide))) {
                    String type = defaultProperties.getStringProperty(pn + i + ".t", "B").toUpperCase();
                    String defaultValue = defaultProperties.getStringProperty(pn + i + ".v", "");
                    String actualValue = actualProperties.getStringProperty(pn + i + ".v", defaultValue);
                    actualValue = actualProperties.getStringProperty(pn + i + ".v." + program.getProperty().getStringProperty("key", ""), actualValue);
                    if ("B".equals(type)) {
                        CheckBox cbox = new CheckBox(dialog.getContext());
                        cbox.setId(i);
                        cbox.setText(program == null ? propName : program.getTranslation(propName));
                        cbox.setChecked("T".equalsIgnoreCase(actualValue));
                        if (l != null) {
                            cbox.setOnClickListener(l);
                        }
                        propsList.addView(cbox);
                        cbox.setEnabled(SportyApplication.getInstance().isInputEnabled());
                    }
                    if ("I".equals(type)) {
                    }
                    if ("T".equals(type)) {
                        TextView txt = new TextView(dialog.getContext());
                        txt.setText(program == null ? propName : program.getTranslation(propName));
                        propsList.addView(txt);
                        EditText eText = new EditText(dialog.getContext());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, // width
                                LinearLayout.LayoutParams.WRAP_CONTENT // height
                        );
                        layoutParams.setMargins(10, 0, 10, 0);
                        eText.setLayoutParams(layoutParams);
                        eText.setId(i);
                        eText.setFocusable(true);
                        eText.setFocusableInTouchMode(true);
                        eText.setText(actualValue);
                        propsList.addView(eText);
                        if ((watcher != null) && (compareIds.indexOf("," + i + ",") > -1)) {
                            eText.addTextChangedListener(watcher);
                        }
                        eText.setEnabled(SportyApplication.getInstance().isInputEnabled());
                    }
                }
            }
            propName = defaultProperties.getStringProperty(pn+(++i)+".n",null);
        }
        if ( propsList.getChildCount()> 0) {
            propsList.setVisibility(View.VISIBLE);
        }
        AlertDialog ld = (AlertDialog) dialog;
        // getButton returns null until the dialog has been shown, hence the checks.
        if (ld.getButton(AlertDialog.BUTTON_POSITIVE) != null) ld.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(SportyApplication.getInstance().isInputEnabled());
        if (ld.getButton(AlertDialog.BUTTON_NEGATIVE) != null) ld.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(SportyApplication.getInstance().isInputEnabled());
        if ((ld.getButton(AlertDialog.BUTTON_NEUTRAL) != null) & (hId != 0)) {
            ld.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SportyApplication.getInstance().showHtmlDialog(SportyApplication.getInstance().getApplicationContext(), SportyApplication.getInstance().getString(hId));
                }
            });
        }
    }

    /**
     * Reads the fields of the "prop" set back into properties; see below.
     */
    public static void handlePropertyFields(Dialog dialog,  Program program,  Property properties, boolean hasNewValue, boolean self) {
		handlePropertyFields("prop", dialog, program, program.getProperty(), properties, hasNewValue, self );
	}

	/**
	 * Reads each field with view id 0 to 19 from propslist: a checkbox gives "T" or "F", a text
	 * field its text. The key is "<pn>N.v", with ".<program key>" appended when hasNewValue, so
	 * the value becomes a per-program override. Fields flagged ".i" are read only when self is
	 * true.
	 */
	public static void handlePropertyFields(String pn, Dialog dialog,  Program program,  Property defaultProperties,  Property actualProperties, boolean hasNewValue, boolean self ) {
		if ( defaultProperties.getStringProperty(pn+"0.n", null) == null ) {
			return;
		}
		LinearLayout propsList = (LinearLayout) dialog.findViewById(R.id.propslist);
		if ( propsList == null ) {
			return;
		}
		for (int i = 0; i  < 20; i++) { // Assume max 20 properties
			View eView = propsList.findViewById(i);
			if ( eView != null ) {
				if ( ! ((defaultProperties.getIntProperty(pn+i+".i", 0)!=0) && ( !self)) ) {
					String type = defaultProperties.getStringProperty(pn+i+".t", "B").toUpperCase();
					if ( "B".equals(type) ) { // Boolean
						String value = "F";
						boolean value2 = ((CheckBox) eView).isChecked();
						if ( value2 ) {
							value = "T";
						}
						actualProperties.setStringProperty(pn+i+".v"+ (hasNewValue? "."+program.getProperty().getStringProperty("key", "") : ""), value);
					}
					if ( "T".equals(type) ) { // Text
						String value = ((EditText) eView ).getText().toString();
						actualProperties.setStringProperty(pn+i+".v" + (hasNewValue? "."+program.getProperty().getStringProperty("key", "") : ""), value);
					}
				}
			}
		}
	}


    /**
     * Marks the age ranges of the program's lessons in a per-age flag array, capped at 100, adds
     * each distinct {agemin, agemax, male} to distinctAges, and turns the flags into range labels
     * through loadAgesPrim.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<String> loadAges(Program program, ArrayList<Object> distinctAges) {
        String sql;
        // 111 slots leave room for the capped index 100 and for the scans in loadAgesPrim, which
        // run toward the last index.
        byte[] minmax = new byte[111];

        sql = "select agemin, agemax, male from LESSONS where program_id = ";
        sql += program.getId();
        sql += " group by agemin, agemax, male order by agemin, agemax, male ";
        Cursor c1 = getDB().rawQuery(sql, new String[0]);
        for (int i = 0; i < c1.getCount(); i++) {
            c1.moveToNext();
            int min = Math.min(c1.getInt(0),100);
            int max = Math.min(c1.getInt(1),100);
            minmax[min] |= START_FLAG;
            minmax[max] |= END_FLAG;
            distinctAges.add(new int [] {c1.getInt(0),c1.getInt(1),c1.getInt(2)} );
        }
        c1.close();
        return loadAgesPrim(minmax);
    }

    /**
     * Same flags for lessons of one gender, or both, whose column field equals lessongroup; field
     * is placed into the SQL as a column name.
     */
    @SuppressLint("UseSparseArrays")
    public ArrayList<String> loadAges(Program program,
                                      int male,
                                      String lessongroup,
                                      String field) {
        String sql;
        byte[] minmax = new byte[111];

        sql = "select agemin, agemax from LESSONS where program_id = ";
        sql += program.getId();
        sql += " and male in (";
        sql += male + ", 2)";
        sql += " and "+field+" = ?";
        sql += " group by agemin, agemax order by agemin, agemax ";
        Cursor c1 = getDB().rawQuery(sql, new String[]{String.valueOf(lessongroup)});
        for (int i = 0; i < c1.getCount(); i++) {
            c1.moveToNext();
            int min = Math.min(c1.getInt(0),100);
            int max = Math.min(c1.getInt(1),100);
            minmax[min] |= START_FLAG;
            minmax[max] |= END_FLAG;
        }
        c1.close();
        return loadAgesPrim(minmax);
    }

    /**
     * Same for one subgroup and lesson, filtered to the chosen genders, or both when neither is
     * chosen; lektiongroup is compared with the lessonsubgroup column. If building the labels
     * throws, a fixed list of labels is returned instead.
     */
    public ArrayList<String> loadAges(
            Program program,
            boolean show_male,
            boolean show_female,
            String lektiongroup,
            String lektion,
            ArrayList<Object> distinctLessons) {
        String sql;
        byte[] minmax = new byte[111];

        String searchGender = "";

        if ( show_female ) {
            searchGender += "0, ";
        }
        if ( show_male ) {
            searchGender += "1, ";
        }
        if ( searchGender.length() == 0 ) {
            searchGender = "0, 1,";
        }

        sql = "select agemin, agemax, lessongroup, lessonsubgroup, lesson, male from LESSONS where program_id = ";
        sql += program.getId();
        sql += " and male in (";
        sql += searchGender + " 2)";
        sql += " and lessonsubgroup = ?";
        sql += " and lesson = ?";
        sql += " group by agemin, agemax, male order by agemin, agemax, male ";
        Cursor c1 = getDB().rawQuery(sql, new String[]{String.valueOf(lektiongroup), String.valueOf(lektion)});
        for (int i = 0; i < c1.getCount(); i++) {
            c1.moveToNext();
            int min = Math.min(c1.getInt(0),100);
            int max = Math.min(c1.getInt(1),100);
            String g1 = c1.getString(2);
            String g2 = c1.getString(3);
            String g3 = c1.getString(4);
            minmax[min] |= START_FLAG;
            minmax[max] |= END_FLAG;
            distinctLessons.add(new int [] {c1.getInt(0), c1.getInt(1), c1.getInt(5)});
        }
        c1.close();
        ArrayList<String> report;
        try {
            report = loadAgesPrim(minmax);
        } catch (Throwable t) {
            report = new ArrayList<String>();
            report.add("0-9");
            report.add("10-19");
            report.add("20-29");
            report.add("30-39");
            report.add("40-49");
            report.add("50-59");
            report.add("60-89");
            report.add("70-89");
            report.add("80-89");
            report.add("90-100");
        }
        return report;
    }

    /**
     * Turns the flag array into "from-to" labels. The scan runs from the first to the last flagged
     * age. From each start it looks for the next flagged age: if that age only starts a range, the
     * label ends one before it; otherwise the label includes that age and the next one starts
     * after it. Example: ranges 6-7 and 8-9 flag 6 start, 7 end, 8 start, 9 end, and give "6-7"
     * and "8-9".
     */
    public ArrayList<String> loadAgesPrim(byte[] minmax) {
        ArrayList<String> report = new ArrayList<String>();

        int startPos=0;
        int endPos  =100;
        while (startPos < minmax.length) {
            if (minmax[startPos] == 0) startPos++;
            else break;
        }
        while (endPos > 0) {
            if (minmax[endPos] == 0) endPos--;
            else break;
        }

        while (startPos <= endPos) {
            int endSearchPos = startPos + 1;
            while (endSearchPos < (minmax.length - 1)) {
                if (minmax[endSearchPos] == 0) endSearchPos++;
                else break;
            }

            byte hlp = minmax[endSearchPos];
            // hlp | START_FLAG equals START_FLAG only when the end bit is not set.
            if ((hlp | START_FLAG) == START_FLAG) {
                report.add(startPos + "-" + (endSearchPos-1));
            } else {
                report.add(startPos + "-" + endSearchPos);
                endSearchPos++;
            }
            startPos = endSearchPos;
            // Skip empty slots up to the next range start
            boolean abIf = false;
            // Skips unflagged ages after a label; reaching the last flagged age ends the skip.
            while (startPos < (minmax.length - 1) && minmax[startPos] == 0 && !abIf) {
                if (++startPos >= endPos) {
                    abIf = true;
                }
            }
        }
        return report;
    }

    /**
     * Checks an examiner import file for a program whose "cid" property is 1; for other programs
     * it returns 0. Returns -3 for a missing file, -4 for a read failure, -2 when the first line
     * does not have three columns, -1 when a date cannot be parsed, and 0 when the file is not
     * newer or is empty. Otherwise it returns 1 plus the number of further lines. A file counts as
     * newer when its header date is after the stored last-import date, or when forceImport is set.
     */
    public int checkForNewImportFile(Program program, String importFile, boolean forceImport) {
        Property prop = program.getProperty();
        int result = 0;
        if ( prop.getIntProperty("cid", 0) == 1 ) {
            // Both start as "???"; they are set to the file date and the stored date once the
            // header has been read.
            currentImportData =
                    newImportData = "???";
            File datei = new File(importFile);
            if (datei.exists()) {
                Charset charSet = null;
                try {
                    // The charset comes from the global per-program override, else from the
                    // program's "prop6.v". A missing or unknown name throws, and the platform
                    // default is used instead.
                    charSet = Charset.forName(globalProperty.getStringProperty("prop6.v."+program.getProperty().getStringProperty("key", ""), program.getProperty().getStringProperty("prop6.v", null)));
                } catch (Throwable t) {}
                try {
                    BufferedReader br = null;
                    if ( charSet == null ) {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(datei)));
                    } else {
                        br = new BufferedReader(new InputStreamReader(new FileInputStream(datei), charSet));
                    }
                    String line = br.readLine();
                    if (line != null) {
                        String[] cols = line.split(";");
                        if (cols.length == 3) {
                            try {
                                Date neueExportzeit = dDateAndTimeNDH.parse(cols[1]);
                                newImportData = cols[1];

                                String twolettersOnly = globalProperty.getStringProperty("prop4.v."+program.getProperty().getStringProperty("key", ""), program.getProperty().getStringProperty("prop4.v", null));
                                currentImportData = twolettersOnly;
                                // The header date must be after the stored date, while forceImport
                                // also accepts an equal or older file. The result then counts the
                                // header plus every further line, which the import uses as its
                                // progress maximum.
                                if ( ( neueExportzeit.after(dDateAndTimeNDH.parse(twolettersOnly)) ) || (forceImport) ) {
                                    result = 1;
                                    while (br.readLine() != null) {
                                        result++;
                                    }
                                }
                            } catch (Throwable t) {
                                result = -1;
                            }
                        } else {
                            result = -2;
                        }
                    }
                    br.close();
                } catch (Throwable t) {
                    result = -4;
                }
            } else {
                result = -3;
            }
        }
        return result;
    }



	/**
	 * Imports an examiner file for a program whose "cid" property is 1. The header line holds
	 * version, date and import id, and sections for examiners, persons and locations start at
	 * fixed header lines. Each person row creates a database person, plus results read from column
	 * triples starting at DSA_HGN_IMPORT_D1, with column positions chosen by version. Results get
	 * the header date, and the collected data goes to private cache files. Returns -2 for an
	 * unknown version, otherwise 0.
	 */
	public int importFromHGNDSA(Program program, Hashtable<String, String> s_lessonsByName, Hashtable<String, String> prgProps,
			boolean HGN_fileFormatChecked, String fname, int maxProgress, ProgressDialog pd, ExaminerLessonsActivity objA)
	{
		int progress = 0;
		// value substitutions per discipline, taken from the "_m" program properties
		Hashtable<String, Hashtable> hUNS = new Hashtable<String, Hashtable>();

		if(pd != null)
		{
			setText(getString(R.string.exam_load_info1), pd, objA);
			pd.setMax(prgProps.keySet().size());
		}
		for(Iterator iter = prgProps.keySet().iterator(); iter.hasNext(); )
		{
			if(pd != null) pd.setProgress(progress);
			progress++;
			String key = (String)iter.next();
			// prgProps is the first loadCodes map. Its "<cid>_m" values hold "value:substitute"
			// pairs, which are collected here per cid.
			if(key.endsWith("_m"))
			{

				String v = prgProps.get(key);
				String k = key.substring(0, key.length()-2);

				// "value:substitute" pairs separated by commas
				String[] a = v.split(",");
				Hashtable<String, String> hUNS_D = new Hashtable<String, String>();
				for(int i =0; i < a.length; i++)
				{
					String[] v_sb = a[i].split(":");
					if(v_sb.length == 2)
					{
						hUNS_D.put(v_sb[0], v_sb[1]);
					}
				}
				hUNS.put(k, hUNS_D);
			}
		}
		
		// All lessons of the selected program, loaded without age filter and mapped by id for the
		// points calculation.
		ArrayList<Lesson> lessons = loadLessons(selectedProgram, selectedProgram, -1, false, 0, null, null);
		// populate lessons by id
		Hashtable<String, Lesson> s_lessonsById = new Hashtable<String,Lesson>();
		for(Lesson s : lessons) s_lessonsById.put(s.getId() + "", s);
		Hashtable s_athletics = new Hashtable();
		Hashtable examiners = new Hashtable();
		Hashtable locations = new Hashtable();
        HashSet s_sparten = new HashSet();
		HashSet s_grp = new HashSet();
		HashSet s_grp2 = new HashSet();
		Property pr = program.getProperty();
		if(pr.getIntProperty("cid", 0) == 1)
		{
			File file = new File(fname);
			if(file.exists())
			{
				if(pd != null)
				{
					pd.setMax(maxProgress);
					setText(getString(R.string.exam_load_info7), pd, objA);
				}					
				try
				{
					String key = program.getProperty().getStringProperty("key", "");
					Charset csC = null;
					try
					{
						csC = Charset.forName(globalProperty.getStringProperty("prop6.v." + key,
								program.getProperty().getStringProperty("prop6.v", null)));
					}
					catch(Throwable e)
					{
						// no usable charset configured, read with the default one
						csC = null;
					}

					BufferedReader in = null;
					if(csC != null)
						in = new BufferedReader(new InputStreamReader(new FileInputStream(file), csC));
					else
						in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line;
					int i = 0;
					Date date = new Date();
					int version = 0;
					String brandImportID = "";
					int section=0;
					while((line = in.readLine()) != null)
					{
						if(pd != null) pd.setProgress(i);
						i++;
						if(i == 1) 
						{
							// header line: version;date;import id
							String[] splits = line.split(";");
							if(splits.length == 3)
							{
								try
								{
									// Version "-" counts as 1. Versions 1 to 4 are accepted and
									// stored as "fileVersion.<key>", which exportSportplatzdatei
									// writes back. A date that cannot be read keeps the current
									// time.
									if("-".equals(splits[0]) || "1".equals(splits[0])) version = 1;
									else
									if("2".equals(splits[0])) version = 2;
									else
									if("3".equals(splits[0])) version = 3;
									else
									if("4".equals(splits[0])) version = 4;									
									else
									{
										// An unknown version closes the file and returns -2 before
										// anything is written.
										throw new FormatException("Invalid Import File Format: " + splits[0]);
									}
									globalProperty.setIntProperty("fileVersion." + program.getProperty().getStringProperty("key", ""), version);
									date = dDateAndTimeNDH.parse(splits[1]);
                                    brandImportID = splits[2];
								}
								catch(FormatException e)
								{
									
									in.close();
									return -2;
								}
								catch(Throwable e)
								{
									date = new Date();
								}
							}
						}
						// skip first line
						if(i == 1) continue;
						// Section headers for examiners, persons and locations; lines before the
						// first header are skipped.
						if(line.startsWith("Nr;K\u00fcrzel;Name")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info8), pd, objA);
							section = 1;
							continue;
						}
						if(line.startsWith("DS;Name;Vorname;")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info9), pd, objA);
							section = 2;
							continue;
						}
						if(line.startsWith("Nr;Abnahmeort")) 
						{
							if(pd != null) setText(getString(R.string.exam_load_info10), pd, objA);
							section = 3;
							continue;
						}

						if(section == 0) continue; // skip line if section is not defined
						String[] split = line.split(";");
						for(int j = 0; j < split.length; j++) split[j] = split[j].trim();
						
						if(split.length > 0)
						if(section == 1)
						{	
							Examiner objExaminer = new Examiner(split[0], split[1], split[2]);
							examiners.put(objExaminer.getNr(), objExaminer);
						}
						else if(section == 3)
						{
							Location objLocation = new Location(split[0], split[1]);
							locations.put(objLocation.getNr(), objLocation);
						}
						else if(section == 2)
						{
							// write athlete to DB and import its results
							int D = Integer.valueOf(split[DSA_HGN_IMPORT_DS[version]]);
							String GDatum = split[DSA_HGN_IMPORT_GEBDATE[version]];

							Date GD = dDateOnly4HGN.parse(GDatum);

							String sparte = split[DSA_HGN_IMPORT_SPARTE[version]].trim().replace(";", ",");
							String gruppe = split[DSA_HGN_IMPORT_GRUPPE[version]].trim().replace(";", ",");
							String gruppe2 = "";
							String payed = "";
							if(version >= 2)
							{
								gruppe2 = split[DSA_HGN_IMPORT_GRUPPE2[version]].trim().replace(";", ",");
								payed = split[DSA_HGN_IMPORT_PAYED[version]].trim().replace("-", "");
							}
							String dsas = split[DSA_HGN_IMPORT_ANZDSA[version]].trim().replace(";", ",");				
							String schnw = split[DSA_HGN_IMPORT_SCHWNW[version]].trim().replace(";", ",");				
							if(sparte.length() > 0) s_sparten.add(sparte);
							if(gruppe.length() > 0) s_grp.add(gruppe);
							if(gruppe2.length() > 0) s_grp2.add(gruppe2);
							
							// The name becomes "Name, First name (number)"; the examiner export
							// later splits it at ", " and " (9".
							Person objPerson = new Person(0, split[DSA_HGN_IMPORT_NAME[version]] + ", " + split[DSA_HGN_IMPORT_VORNAME[version]] + " (" + D + ")", GD, 
									(split[DSA_HGN_IMPORT_AK[version]].startsWith("M")), 
									program.getId(), 1,
									  "ds=" + D, this);
							s_athletics.put(objPerson.getId(), objPerson);
							ContentValues contentValues = new ContentValues();
							contentValues.put("name", objPerson.getName());
							contentValues.put("birthday", Person.fromDateSQL(objPerson.getBirthday()));
							contentValues.put("male", objPerson.isMale() ? 1:0);
							contentValues.put("defaultsports", 0);
							contentValues.put("activeperson", 0);
							// The properties mark the person as an examiner person
							// ("eds=<number>") of this program ("key=<key>"), with optional
							// section, payment, groups and counts; removePerson and
							// loadPersons(Program) find persons by these.
							contentValues.put("properties",	"eds=" + D + ";" 
										+ "key=" + key +";"
										+ (sparte.length() > 0 ? "spr=" + sparte + ";" : "")
										+ (payed.length() > 0 ? "payed=" + payed + ";" : "")
										+ (gruppe.length() > 0 ? "grp=" + gruppe + ";" : "")
										+ (gruppe2.length() > 0 ? "grp2=" + gruppe2 + ";" : "")
										+ (dsas.length() > 0 ? "dsas=" + dsas + ";" : "")
										+ (schnw.length() > 0 ? "schnw=" + schnw + ";" : "")
							);
							getDB().insert("ATHLETICS", null, contentValues);								
							// The new row id is read back so that the results can reference the
							// person.
							Cursor rsLI = getDB().rawQuery("select last_insert_rowid();", new String[]{});
							rsLI.moveToNext();
							int last_insertid = rsLI.getInt(0);
							rsLI.close();
							objPerson.setId(last_insertid);
							boolean finish = false;
							for(int idx = 0; !finish; idx++)
							{
								// A discipline needs at least the code and result columns of its
								// triple; the loop ends at the first triple that does not fit.
								if(split.length >= DSA_HGN_IMPORT_D1[version] + idx * 3 + 2)
								{
									String d = split[DSA_HGN_IMPORT_D1[version] + idx * 3];
									String r = split[DSA_HGN_IMPORT_V1[version] + idx * 3];
									// check for substition
									Hashtable v = hUNS.get(d);
									if(v == null)
									{
										// pad the result to the configured number of decimals
										String anz = prgProps.get(d + "_t");
										// Example: with "_t" 2, "12,5" becomes "12,50" and "12"
										// becomes "12,00".
										if(anz!= null)
										{
											int nAnz = Integer.valueOf(anz);
											if(r.contains(","))
											{
												int l2Pos = r.length() - (r.indexOf(",")+1);
												r = r + "0000000000".substring(0	,nAnz - l2Pos);
											}
											else
											{
												r= r + ",0000000000".substring(0, nAnz + 1);
											}
										}
									}
									else
									{
										// A value with a substitute becomes "[substitute]
										// ok|val=<original>", or plain "ok" when the substitute is
										// "ok"; values without a substitute are kept.
										String alt = r;
										String neu = (String)v.get(r);
										if(neu != null)
										{
											if(!"ok".equals(neu))
												r = "[" + neu 
													+ "] " + "ok|val=" + alt;
											else
												r = "ok";
										}
									}

									// The age at the header date, with the first letter of the age
									// class column, forms the lookup key into the second loadCodes
									// map, for example "M12_<cid>".
									int nAlter = objPerson.getAge(program.getAgeMode(), 
												date);
									String lId = s_lessonsByName.get(
										"" + split[DSA_HGN_IMPORT_AK[version]].charAt(0) + nAlter + "_" + d);
									if(lId != null)
									{
										// The lesson's targeting turns the result into points;
										// more than 0 points stores the result as a success.
										int points = s_lessonsById.get(lId).getTargetting().getPoints(r, 
												objPerson, getToday(), objPerson.isMale());
										String SQL = "INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) " + "VALUES (" + program.getId() + ", " + date.getTime() + ", " + last_insertid + ", " + lId + ", ?, " + (points > 0 ? "1" : "0") + ", 0)";
										getDB().execSQL(SQL, new Object[]{r});
									}
								}
								else
								{
									finish = true;
								}
							}
						}						
					}
					in.close();
					// Stores the header date as the new last-import date, together with the import
					// id; checkForNewImportFile compares later files with this date.
					globalProperty.setStringProperty("prop4.v." + program.getProperty().getStringProperty("key", ""), dDateAndTimeNDH.format(date));
					globalProperty.setStringProperty("prop7.v." + program.getProperty().getStringProperty("key", ""), brandImportID);
				}
				catch(Throwable e)
				{
					e.printStackTrace();
				}

			}
		}
		if(pd != null) setText(getString(R.string.exam_load_info11), pd, objA);
		// The caches are written even when the program or file did not qualify, in that case with
		// empty content.
		writeObject(examiners, program.getProperty().getStringProperty("key", "") + ".exam");
		if(pd != null) setText(getString(R.string.exam_load_info12), pd, objA);
		writeObject(locations, program.getProperty().getStringProperty("key", "") + ".locs");
		if(pd != null) setText(getString(R.string.exam_load_info13), pd, objA);
		writeObject(s_sparten, program.getProperty().getStringProperty("key", "") + ".sect");
		writeObject(s_grp, program.getProperty().getStringProperty("key", "") + ".grop");
		writeObject(s_grp2, program.getProperty().getStringProperty("key", "") + ".grop2");
		return 0;
	}

    


    /**
     * Imports the other examiner file layout, which has fixed columns: number, last name, first
     * name, birthday, age class starting with "M" for male, section, group and a further value,
     * then code and result pairs in triples from column 9. Substitutions, decimal padding, lesson
     * lookup and points work as in importFromHGNDSA. An unknown version only resets the date to
     * now, and no import id is stored. Returns 0.
     */
    public int importFromHGNBJS(Program p, Hashtable<String, String> codes, Hashtable<String, String> codes2,
                                boolean append, String fileName, int count,
                                ProgressDialog dial, ExaminerLessonsActivity aThis) {

        Hashtable<String, Hashtable<String, String>> popsMap = new Hashtable<String, Hashtable<String, String>>();
        if (dial != null) {
            setText(getString(R.string.exam_load_info1), dial, aThis);
            dial.setMax(codes2.keySet().size());
        }
        int i=0;
        for (String testCode:codes2.keySet()) {
            if (dial != null) {
                dial.setProgress(i);
            }
            i++;
            if (!testCode.endsWith("_m")) {
                continue;
            }
            String mappingValue = codes2.get(testCode);
            testCode = testCode.substring(0, testCode.length()-2);
            String[] keyValues = mappingValue.split(",");
            Hashtable<String, String> valueHash = new Hashtable<String, String>();
            for (int j=0; j < keyValues.length; j++) {
                String[] keyValue = keyValues[j].split(":");
                if (keyValue.length != 2) { 
                    continue;
                }
                valueHash.put(keyValue[0], keyValue[1]);
            }
            popsMap.put(testCode, valueHash);
        }

        ArrayList<Lesson> lessons = loadLessons(selectedProgram, selectedProgram, -1, false, 0, null, null);
        Hashtable<String, Lesson> lessonMap = new Hashtable<String, Lesson>();
        for (Iterator<Lesson> it=lessons.iterator(); it.hasNext(); ) {
            Lesson l = it.next();
            lessonMap.put(""+l.getId(), l);
        }

        // Person map
        Hashtable personMap = new Hashtable<String, Person>();
        Hashtable<String, Object> exam = new Hashtable<String, Object>();
        Hashtable<String, Object> locs = new Hashtable<String, Object>();
        HashSet<String> sector = new HashSet<String>();
        HashSet<String> grop = new HashSet<String>();
        

        Property props = p.getProperty();
        // Only programs whose "cid" is 1 read the file; any other value leads straight to writing
        // empty caches.
        switch(props.getIntProperty("cid", 0)) {
            case 1:
                File f = new File(fileName);
                if (!f.exists()) {
                    break;
                }
                if (dial != null) {
                    dial.setMax(count);
                    setText(getString(R.string.exam_load_info7), dial, aThis);
                }
                Date now = new Date();
                try {
                    BufferedReader reader;
                    Charset ch = null;
                    try {
                        String charset = globalProperty.getStringProperty("prop6.v."+p.getProperty().getStringProperty("key", ""),
                                p.getProperty().getStringProperty("prop6.v", null));
                        ch = charset != null ? Charset.forName(charset) : null;
                    } catch (Throwable e) {
                        // unknown or missing charset: fall back to the platform default
                    }
                    if (ch != null) {
                        reader = new BufferedReader(
                            new InputStreamReader(new FileInputStream(f), ch));
                    } else {
                        reader = new BufferedReader(
                                new InputStreamReader(new FileInputStream(f)));
                    }
                    int line = 0;
                    int flag = 0;
                    String[] data;
                    
                    for (String lineStr = ""; (lineStr = reader.readLine()) != null; line++) {
                        if (dial != null) {
                            dial.setProgress(line);
                        }
                        if (line == 0) {
                            data = lineStr.split(";");
                            if (data.length == 3) {
                                try {
                                    now = dDateAndTimeNDH.parse(data[1]);
                                    int v = 0;
                                    String version = data[0];
                                    if ("-".equals(version) || "1".equals(version)) {
                                        v = 1;
                                    } else if ("2".equals(version)) {
                                        v = 2;
                                    } else if ("3".equals(version)) {
                                        v = 3;
                                    } else if ("4".equals(version)) {
                                        v = 4;
                                    } else {
                                        throw new FormatException("Invalid Import File Format: "+version);
                                    }
                                    globalProperty.setIntProperty("fileVersion."+p.getProperty().getStringProperty("key", ""), v);
                                } catch (Throwable e) {
                                    now = new Date();
                                }
                            }
                            continue;
                        }
                        data = lineStr.split(";");
                        for (int i2 = 0; i2 < data.length; i2++) {
                            data[i2] = data[i2].trim();
                        }
                        if (data.length > 0) {
                            if (lineStr.startsWith("Nr;Kürzel;Name")) {
                                flag = 1;
                                if (dial != null) {
                                    setText(getString(R.string.exam_load_info8), dial, aThis);
                                }
                            } else if (lineStr.startsWith("DS;Name;Vorname;")) {
                                flag = 2;
                                if (dial != null) {
                                    setText(getString(R.string.exam_load_info9), dial, aThis);
                                }
                            } else if (lineStr.startsWith("Nr;Abnahmeort")) {
                                flag = 3;
                                if (dial != null) {
                                    setText(getString(R.string.exam_load_info10), dial, aThis);
                                }
                            } else if (flag == 1) {
                                // Read Examiner
                                Examiner examiner = new Examiner(data[0], data[1], data[2]);
                                exam.put(examiner.getNr(), examiner);
                            } else if (flag == 3) {
                                Location location = new Location(data[0], data[1]);
                                locs.put(location.getNr(), location);
                            } else if (flag == 2) {
                                // Parse all data into Athletics
                                int dsNr = Integer.valueOf(data[0]);
                                Date dbDate = dDateOnly4HGN.parse(data[3]);
                                int grad = 1;
                                String spr = data[6].trim().replace(";", ",");
                                String grp = data[7].trim().replace(";", ",");
                                String bk = data[8].trim().replace(";", ",");
                                if (spr.length() > 0) {
                                    sector.add(spr);
                                }
                                if (grp.length() > 0) {
                                    grop.add(grp);
                                }
                                // Create Athlete
                                Person person = new Person(0, data[1]+", "+data[2]+" ("+dsNr+")",
                                        dbDate, data[4].startsWith("M"),
                                        p.getId(), grad, "ds="+dsNr, this);
                                personMap.put(person.getId(), person);
                                // Save Athlete
                                ContentValues vals = new ContentValues();
                                vals.put("name", person.getName());
                                vals.put("birthday", Person.fromDateSQL(person.getBirthday()));
                                vals.put("male", person.isMale()?1:0);
                                vals.put("defaultsports", 0);
                                vals.put("activeperson", 0);
                                vals.put("properties", "eds="+dsNr+";"+"key="+props.getStringProperty("key", "")+";"
                                        +(spr.length() > 0 ? "spr="+spr+";" : "")
                                        +(grp.length() > 0 ? "grp="+grp+";" : "")
                                        +(bk.length() > 0 ? "bk="+bk+";" : "")                                        
                                        );
                                getDB().insert("ATHLETICS", null, vals);
                                Cursor cur3 = getDB().rawQuery("select last_insert_rowid();", new String[0]);
                                cur3.moveToNext();
                                int id = cur3.getInt(0);
                                cur3.close();
                                person.setId(id);
                                int done1 = 0;
                                for (int pos = 0;done1 == 0; pos++) {
                                    // The triple at pos needs columns 9 + 3·pos and 10 + 3·pos;
                                    // testing against 11 + 3·pos ends the loop before a partial
                                    // triple.
                                    if (data.length < 11+pos*3) {
                                        done1 = 1;
                                    } else {
                                        String testCode = data[9+pos*3];
                                        String testResult = data[10+pos*3];
                                        Hashtable<String, String> popValue = popsMap.get(testCode);
                                        if (popValue != null) {
                                            String mpd = popValue.get(testResult);
                                            if (mpd != null) {
                                                if ("ok".equals(mpd)) {
                                                    testResult = "ok";
                                                } else {
                                                    testResult = "["+mpd+"] ok|val="+testResult;
                                                }
                                            }
                                        } else {
                                            // Test a decimal number
                                            String s2 = codes2.get(testCode+"_t");
                                            if (s2 != null) {
                                                int digits = Integer.valueOf(s2);
                                                if (testResult.contains(",")) {
                                                    int rest = testResult.indexOf(",");                                                    
                                                    int missingDigits = digits - (testResult.length()-rest-1);
                                                    String pad = "0000000000".substring(0, missingDigits);
                                                    testResult = testResult+pad;
                                                } else {
                                                    testResult = testResult+",0000000000".substring(0, digits+1);
                                                }
                                            }
                                        }
                                        int age = person.getAge(p.getAgeMode(), now);
                                        String lessonsId = codes.get(""+data[4].charAt(0)+age+"_"+testCode);
                                        // A discipline without a lesson for this age and gender is
                                        // skipped.
                                        if (lessonsId == null) {
                                            continue;
                                        }
                                        Lesson lesson = lessonMap.get(lessonsId);
                                        int target = lesson.getTargetting().getPoints(testResult, person, getToday(), person.isMale());
                                        String insert = "INSERT into ATH2LES(program_id , timestamp ,  athelics_id , lessons_id , result , success, training) VALUES ("+
                                                p.getId()+", "+
                                                now.getTime()+", "+
                                                id+", "+
                                                lessonsId+", ?, "+
                                                (target > 0 ? "1":"0")+
                                                ", 0)";
                                        getDB().execSQL(insert, new Object[] {testResult});
                                    }
                                }
                            }
                        }
                    }
                    reader.close();
                    globalProperty.setStringProperty("prop4.v."+p.getProperty().getStringProperty("key", ""), 
                            dDateAndTimeNDH.format(now));                    
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    break;
                }
            
                break;
            default:
                break;
        }
        if (dial != null) {
            setText(getString(R.string.exam_load_info11), dial,aThis);
        }
        writeObject(exam, props.getStringProperty("key", "")+".exam");
        if (dial != null) {
            setText(getString(R.string.exam_load_info12), dial,aThis);
        }
        writeObject(locs, p.getProperty().getStringProperty("key", "")+".locs");
        if (dial != null) {
            setText(getString(R.string.exam_load_info13), dial,aThis);
        }
        writeObject(sector, p.getProperty().getStringProperty("key", "")+".sect");
        writeObject(grop, p.getProperty().getStringProperty("key", "")+".grop");
        return 0;
    }    

    /**
     * Cached sets and tables from the examiner imports, read by program key; a missing file gives
     * an empty collection.
     */
    public HashSet<String> loadExaminerSectorList(Program selectedProgram) {
        HashSet<String> result = (HashSet<String>) readObject(selectedProgram.getProperty().getStringProperty("key", "")+".sect");
        return result == null ? new HashSet<String>() : result;
    }

    public HashSet<String> loadExaminerGroupsList(Program selectedProgram) {
        HashSet<String> result = (HashSet<String>) readObject(selectedProgram.getProperty().getStringProperty("key", "")+".grop");
        return result == null ? new HashSet<String>() : result;
    }

    public HashSet<String> loadExaminerGroups2List(Program selectedProgram) {
        HashSet<String> result = (HashSet<String>) readObject(selectedProgram.getProperty().getStringProperty("key", "")+".grop2");
        return result == null ? new HashSet<String>() : result;
    }
    

    public Hashtable<String, Examiner> loadExaminer(Program selectedProgram) {
        Hashtable<String, Examiner> result = (Hashtable<String, Examiner>) readObject(selectedProgram.getProperty().getStringProperty("key", "")+".exam");
        return (result == null ? new Hashtable<String, Examiner>() : result);
    }

    public Hashtable<String, Location> loadLocations(Program selectedProgram) {
        Hashtable<String, Location> result = (Hashtable<String, Location>) readObject(selectedProgram.getProperty().getStringProperty("key", "")+".locs");
        return (result == null ? new Hashtable<String, Location>() : result);
    }

    public Hashtable<String, String> getExaminerCodes() {
        return examinerCodes;
    }

    public Hashtable<String, String> getExaminerIds() {
        return examinerIds;
    }

    public Hashtable<String, Examiner> getExaminerExaminer() {
        return examinerExaminer;
    }

    public Hashtable<String, Location> getExaminerLocation() {
        return examinerLocation;
    }

    public ArrayList<Person> getExaminerPerson() {
        return examinerPerson;
    }    

    public HashSet<String> getExaminerSectors() {
        return examinerSector;
    }

    public HashSet<String> getExaminerGroups() {
        return examinerGroups;
    }

    public HashSet<String> getExaminerGroups2() {
        return examinerGroups2;
    }

    /**
     * Loads all examiner caches for the selected program. It returns false and stops when the
     * cached code map carries another version than sportIiVersion.
     */
    public boolean loadExaminerData() {
        examinerCodes = loadCodes(selectedProgram());
        if (!("" + sportIiVersion).equals(examinerCodes.get("version"))) {
            return false;
        }
        examinerIds = loadCodes(examinerCodes, selectedProgram(), null);
        examinerExaminer = loadExaminer(selectedProgram());
        examinerLocation = loadLocations(selectedProgram());
        examinerPerson = loadPersons(selectedProgram());
        if (examinerExaminer == null) {
            examinerExaminer = new Hashtable<String, Examiner>();
        }
        if (examinerLocation == null) {
            examinerLocation = new Hashtable<String, Location>();
        }
        if (examinerPerson == null) {
            examinerPerson = new ArrayList<Person>();
        }
        examinerSector = loadExaminerSectorList(selectedProgram());
        examinerGroups = loadExaminerGroupsList(selectedProgram());
        examinerGroups2 = loadExaminerGroups2List(selectedProgram());
        return true;
    }

    private void setStringPreference(String key, String val) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, val);
        ed.commit();
    }
    
    /**
     * Imports an examiner file when checkForNewImportFile reports new lines. The program's
     * examiner persons and their results are removed first, then the import runs according to the
     * "impfunc" property ("DSA" by default, or "BJS"), and "fpid" is set to "9999". For any result
     * of 0 or more, the examiner, location and person caches are reloaded. Returns the check
     * result.
     */
    public int importSportplatzdatei(String path, ProgressDialog dial, ExaminerLessonsActivity el, boolean append) {
        int res = checkForNewImportFile(selectedProgram(), path, append);
        if (res > 0) {
            // Cleanup program by loeschen of ExaminedAthletics            
            removePerson(selectedProgram(), dial, el);
            String impFunc = selectedProgram().getProperty().getStringProperty("impfunc", "DSA");
            if ("DSA".equals(impFunc)) {
                // examinerIds serves as the lesson lookup by gender, age and code, and
                // examinerCodes as the property map with "_m" and "_t" entries; loadExaminerData
                // must have filled both.
                importFromHGNDSA(selectedProgram(), examinerIds, examinerCodes, true, path, res, dial, el);
            } else if ("BJS".equals(impFunc)) {                
                importFromHGNBJS(selectedProgram(), examinerIds, examinerCodes, true, path, res, dial, el);
            }
            setStringPreference("fpid", "9999");
        }
        if (res >= 0) {
            if (dial != null) {
                setText(getString(R.string.exam_load_info2), dial, el);
            }
            examinerExaminer = loadExaminer(selectedProgram());
            if (dial != null) {
                setText(getString(R.string.exam_load_info3), dial, el);
            }
            examinerLocation = loadLocations(selectedProgram());
            if (dial != null) {
                setText(getString(R.string.exam_load_info4), dial, el);
            }
            examinerPerson = loadPersons(selectedProgram());
            if (dial != null) {
                setText(getString(R.string.exam_load_info5), dial, el);
            }
        }
        return res;
    }

    public Hashtable<String, Person> getExaminerPersonMap() {
        return examinerPersonMap;
    }

    /**
     * Writes a recursive directory listing from the root, up to six levels deep, into a
     * time-stamped text file in the public directory.
     */
    public void grepDirectory() {
        try {
            File f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
            f.mkdirs();
            f = new File(f+"/directories_"+(new Date().getTime())+".txt");
            FileWriter fileWriter = new FileWriter(f);
            BufferedWriter writer = new BufferedWriter(fileWriter);
            StringWriter ww = new StringWriter();
            getDirectories("/", ww, 0);
            writer.write(ww.toString());
            writer.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Searches /mnt ten levels deep.
     */
    public Hashtable<String, long[]> findFileFromRoot(String file) {
        Hashtable<String, long[]> result = new Hashtable<String, long[]>();
        ArrayList<String> excluded = new ArrayList<String>();
        findFile("/mnt", file, result, 10, excluded);
        return result;
    }

    /**
     * Searches guessedDir (only its own entries), then /mnt and /storage as deep as the
     * "pathsearchdepth" preference allows. A value above 5 is rewritten to 5 for later calls,
     * while this search still uses the value read. Files with the same time and length as one
     * already found are listed once across all three searches.
     */
    public Hashtable<String, long[]> findFile(String file, String guessedDir) {
        Hashtable<String, long[]> result = new Hashtable<String, long[]>();
        ArrayList<String> excluded = new ArrayList<String>();
        if (guessedDir != null) {
            findFile(guessedDir, file, result, 1, excluded);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int i = Integer.valueOf(pref.getString("pathsearchdepth", "4"));
        if (i > 5) {
            SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
            ed.putString("pathsearchdepth", "5");
            ed.commit();
            Toast.makeText(this, getString(R.string.exam_search_depth_set, "5"), Toast.LENGTH_LONG).show();
        }
        findFile("/mnt", file, result, i, excluded);
        findFile("/storage", file, result, i, excluded);
        return result;
    }

    /**
     * Returns the names of the subdirectories of path in ascending order; a missing or unreadable
     * path gives an empty array.
     */
    public String[] dirContent(String path) {
        String[] result = new String[0];
        File f = new File(path);
        if (f.exists()) {
            result = f.list(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    return (new File(dir, filename).isDirectory());                                
                }
            });
            if (result == null) {
                result = new String[0];
            }
        }
        "/".equals(path);
        // Now sort everything
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result.length-1; j++) {
                if (result[j].compareTo(result[j+1]) > 0) {
                    String temp = result[j];
                    result[j] = result[j+1];
                    result[j+1] = temp;
                }
            }            
        }
        return result;
    }


    // Helper: Search for filename and store info in Map as String to long[]
    // It prevents identic files to be shown (that are certainly a copy)
    private void findFile(String dir, String name, Hashtable<String, long[]> map, int depth, ArrayList<String> dejaVu) {
        // A name of the form "pre<...>post" is a pattern: files starting with pre and ending with
        // post match, so "exp<x>.csv" matches "exp_1.csv". Otherwise the name must match exactly,
        // ignoring case.
        if (name.indexOf("<") >=0 && name.lastIndexOf(">") >= 0 && name.indexOf("<") < name.lastIndexOf(">"))
            findFileSTST(dir, name.substring(0,name.indexOf("<")), name.substring(name.lastIndexOf(">")+1), map, depth, dejaVu);
        else
            findFileEQ(dir, name, map, depth, dejaVu);
    }

    // equal
    private void findFileEQ(String dir, String name, Hashtable<String, long[]> map, int depth, ArrayList<String> dejaVu) {
        // depth counts levels, so 1 searches only dir itself, and system directories are skipped.
        // A found file's key is its modification time followed by its length.
        if (depth <= 0) return;
        Log.d("FILE", dir);
        if  (dir.startsWith("/sys")) return;
        if  (dir.startsWith("/proc")) return;
        if  (dir.startsWith("/acct")) return;
        if  (dir.startsWith("/cache")) return;
        if  (dir.startsWith("/etc")) return;
        if  (dir.startsWith("/dev")) return;
        String[] content = new File(dir).list();
        // A directory whose listing fails gives null and is skipped.
        if (content != null) for (int i=0; i<content.length; i++) {
            if (name.compareToIgnoreCase(content[i]) == 0) {
                String path=(dir + "/" + content[i]);
                File f = new File(path);
                long[] timestamp = new long[]  { f.lastModified(), f.length() };
                String key = "" + timestamp[0] + timestamp[1];
                if (!dejaVu.contains(key)) {
                    map.put(path, timestamp);
                    dejaVu.add(key);
                    Log.i("FILE", path);
                }
            }
            if (new File((dir.endsWith("/")?dir:(dir+"/")) + content[i]).isDirectory())
                findFileEQ((dir.endsWith("/")?dir:(dir+"/")) + content[i], name, map, depth-1, dejaVu);
        }
    }

    // start/ends with
    private void findFileSTST(String dir, String pre, String post, Hashtable<String, long[]> map, int depth, ArrayList<String> dejaVu) {
        // Same walk as findFileEQ, but with the prefix and suffix test.
        if (depth <= 0) return;
        Log.d("FILE", dir);
        if  (dir.startsWith("/sys")) return;
        if  (dir.startsWith("/proc")) return;
        if  (dir.startsWith("/acct")) return;
        if  (dir.startsWith("/cache")) return;
        if  (dir.startsWith("/etc")) return;
        if  (dir.startsWith("/dev")) return;
        String[] content = new File(dir).list();
        if (content != null) for (int i=0; i<content.length; i++) {
            if (content[i].startsWith(pre) && content[i].endsWith(post)) {
                String path=(dir + "/" + content[i]);
                File f = new File(path);
                long[] timestamp = new long[]  { f.lastModified(), f.length() };
                String key = "" + timestamp[0] + timestamp[1];
                if (!dejaVu.contains(key)) {  // same timestamp and len not found yet -> new entry
                    map.put(path, timestamp);
                    dejaVu.add(key);
                    Log.i("FILE", path);
                }
            }
            if (new File((dir.endsWith("/")?dir:(dir+"/")) + content[i]).isDirectory())
                findFileSTST((dir.endsWith("/")?dir:(dir+"/")) + content[i], pre, post, map, depth-1, dejaVu);
        }
    }

    // Helper: Store file directory in String
    private void getDirectories(String dir, StringWriter sw, int depth) {
        // Stops below six levels; unreadable directories are not written.
        if (depth > 6) return;
        String[] content = new File(dir).list();
        if (content != null) {
            sw.append(dir);
            sw.append("\n");
            for (int i=0; i<content.length; i++) {
                getDirectories((dir.endsWith("/")?dir:(dir+"/")) + content[i], sw, depth+1);
            }
        }
    }

    // helper to export to show export in Dialog
    private void setText(String text, ProgressDialog dialog, ExaminerLessonsActivity context) {
        context.setText(text, dialog);
    }

    /**
     * Writes the examiner results of the program to a file. The header holds the version from the
     * last import and the time, and the body comes from exportSportplatzdateiPrim. The file name
     * is the "prop3.v" value with "<TS>" replaced by the time in the "exam_export_file" pattern.
     * "SHARE" writes into the app's external files directory and shares the file, a "content:/"
     * address writes through the content resolver, and anything else is a path. Returns the result
     * count, or -1 after a write error.
     */
    public int exportSportplatzdatei(String location, ProgressDialog dialog, ExaminerLessonsActivity context, Program program, boolean inDirectory) {
        errorMsg = "NO ERROR";
        // Indexes 0 and 1 both write version 1, so a stored version 0 exports as version 1; an
        // index past the table falls into the catch, which writes "-" and uses index 1.
        String[] version = new String[]{"1;","1;","2;","3;","4;"};
        Date nu=new Date();
        StringWriter sw = new StringWriter();
        int version_idx = globalProperty.getIntProperty("fileVersion." + program.getProperty().getStringProperty("key",""), 0);
        try {
            sw.append(version[version_idx] + dDateAndTimeNDH.format(nu)+";\r\n");
        } catch (Throwable t) {
            sw.append("-;"+dDateAndTimeNDH.format(nu) + ";\r\n");
            version_idx = 1;
        }
        int result = exportSportplatzdateiPrim(dialog, context, sw, program, version_idx);
        String end = sw.toString();
        ParcelFileDescriptor contentDescriptor = null;
        try {
            Charset charset = null;
            try {
                String key = "prop6.v." + program.getProperty().getStringProperty("key","");
                charset = Charset.forName(globalProperty.getStringProperty(key, program.getProperty().getStringProperty("prop6.v", null)));
            } catch (Throwable t) {
                errorMsg = "0" + t.getMessage();
            }
            String filenameFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("exam_export_file", "_yyyy_MM_dd_HH_mm_ss");
            // In the preference pattern, "--LL--" is removed and "--SP--" becomes a space before
            // the pattern is used.
            String substitute1 = filenameFormat.replace("--LL--", "");
            String substitute = substitute1.replace("--SP--", " ");
            SimpleDateFormat format = new SimpleDateFormat(substitute);
			String key = "prop3.v." + program.getProperty().getStringProperty("key","");
			String file = globalProperty.getStringProperty(key, program.getProperty().getStringProperty("prop3.v", null)).replace("<TS>", format.format(nu));
            FileOutputStream fos;
            Uri contentUri = null;
            if ("SHARE".equals(location)) {
                getApplicationContext().deleteFile(globalProperty.getStringProperty("sharefile", "xxx"));
                globalProperty.setStringProperty("sharefile", file);
                File folder = new File(getApplicationContext().getExternalFilesDir(null), file);
                fos = new FileOutputStream(folder);
                contentUri = FileProvider.getUriForFile(getApplicationContext(), "de.obdelix.sportii.provider", folder);
            } else if (location.startsWith("content:/")) {
                contentDescriptor = getContentResolver().openFileDescriptor(Uri.parse(location), "w");
                fos = null;
                if (contentDescriptor != null)
                    fos = new FileOutputStream(contentDescriptor.getFileDescriptor());
            } else {
                String fileFolder = "" + (location + (inDirectory ? ("/" + file) : ""));
                File folder = new File(fileFolder);
                fos = new FileOutputStream(folder);
            }
            BufferedWriter writer = charset==null ? new BufferedWriter(new OutputStreamWriter(fos)) : new BufferedWriter(new OutputStreamWriter(fos, charset));
            writer.write(end);
            writer.flush();
            writer.close();
            if ("SHARE".equals(location)) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Intent.EXTRA_TEXT, end);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sport-ii-APP: " + file);
                intent.setType("text/plain");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(Intent.createChooser(intent, "Sport-ii R\u00fcckdatei"));
                } catch (Throwable t) {
                    errorMsg = "B" + t.getMessage();
                    Toast.makeText(getApplicationContext(), "" + t, Toast.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            // On a write error the stack trace goes to a file named by the current milliseconds in
            // the public directory.
            try {
                File f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
                f.mkdirs();
                String fileName = f + "/" + (new Date().getTime());
                File fp = new File(fileName);
                PrintWriter fw = new PrintWriter(fp);
                e.printStackTrace(fw);
                fw.close();
                errorMsg = "A" + e.getMessage();
                result = -1;
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        } finally {
            if (contentDescriptor != null)
                try {
                    contentDescriptor.close();
                } catch (IOException ce) {
                }
        }
        return result;
    }
    /**
     * Builds the result lines: for each stored result containing "cid=", ordered by person, one
     * line "eds;cid;value;[hexpps fields;]dd.MM.yyyy;exam;loc", with name, birthday, gender and
     * npexpps fields added for persons flagged "new". For file version 2 or higher, payment lines
     * "eds;bezahlt;payed" for persons flagged "npayed" follow at the end. Without the
     * "sportplatzdateiexport" feature at most five results are written. Returns the number of
     * result lines.
     */
    private int exportSportplatzdateiPrim(ProgressDialog dialog, ExaminerLessonsActivity context, StringWriter sw, Program program, int version) {
        int result = 0;
        StringWriter ends = new StringWriter();

        String ppNewPerson = program.getProperty().getStringProperty("npexpps", null);
        String ppResultExt = program.getProperty().getStringProperty("hexpps", null);
        Hashtable<Object, Person> pById = new Hashtable<Object, Person>();
        for (Person person: examinerPerson) {
            pById.put(person.getId(), person);
            if (version > 1) {
                Property pp = new Property(person.getProperties());
                String eds = pp.getStringProperty("eds", null);
                if (("true".equals(pp.getStringProperty("npayed", null)))) {
                    String payed = pp.getStringProperty("payed", "-");
                    pp.getStringProperty("payedchanged", "01.01.1970");
                    ends.append(eds);
                    ends.append(";");
                    ends.append("bezahlt;");
                    ends.append(payed);
                    ends.append("\r\n");
                 }
            }
        }
        Cursor c;
        c = getDB().rawQuery("SELECT _id, lessons_id, athelics_id, timestamp, result, success, training FROM ATH2LES WHERE program_id=" + program.getId() +
                " AND result like '%cid=%'  ORDER BY athelics_id ASC", new String[0]);
        if (dialog != null) dialog.setMax(c.getCount());

        Hashtable<String, Hashtable<String, String>> mSports = new Hashtable<String, Hashtable<String, String>>(); // score mapping with cid_m as key
        int numberExports = !hasFeature("sportplatzdateiexport") ? 5 : 999999;
        for (int i=0; i<c.getCount() && numberExports > 0; i++) {
            c.moveToNext();
            Person p = pById.get(c.getInt(2));
            if (p == null) {
                if (dialog != null) dialog.setProgress(i);
                continue;
            }
            String result2_r = c.getString(4);
            // A stored result is "value|properties": the value is the text before the first "|",
            // the properties come after it.
            String result2=result2_r.substring(0);
            String extra = result2.substring(result2.indexOf("|")+1);
            Property extraPp = new Property(extra);
            String result1 = result2.substring(0,result2.indexOf("|"));
            Property ppPerson = new Property(p.getProperties());
            String eds = ppPerson.getStringProperty("eds", null);
            String neu = ppPerson.getStringProperty("new", null);
            String cscode = extraPp.getStringProperty("cid", null);

            if (eds == null || cscode == null) {
                if (dialog != null) dialog.setProgress(i);
                continue;
            }

            // A substituted value "[substitute] ..." is turned back into the original code through
            // the reversed "_m" mapping, built once per cid, and "nicht ok" becomes "0". Example:
            // the mapping "3:gold" and the result "[gold] ok|val=3" write "3".
            int posResult1 = result1.indexOf("[");
            if (posResult1 >= 0) {
                // ask if we have a mapping for the score
                String score = result1.substring(posResult1 + 1, result1.indexOf("]"));
                Hashtable<String, String> mMapping = mSports.get(cscode+"_m");
                if (mMapping == null) {
                    mMapping = new Hashtable<String, String>();
                    String mapping = examinerCodes.get(cscode+"_m");
                    if (mapping != null) {
                        String []t2 = mapping.split(",");
                        for (int k=0; k<t2.length; k++) {
                            int p1 = t2[k].indexOf(":");
                            if (p1 > 0)
                                mMapping.put(t2[k].substring(p1+1), t2[k].substring(0,p1));
                        }
                    }
                    mSports.put(cscode+"_m", mMapping);
                }
                String code = mMapping.get(score);
                result1 = code != null ? code : result1;
            } else if ("nicht ok".equals(result1)) {
                result1 = "0";
            }

            result++;
            sw.append(eds);
            sw.append(";");
            sw.append(cscode);
            sw.append(";");
            sw.append(result1==null ? "" : result1.trim());
            sw.append(";");
			if (ppResultExt!= null) {
				String []other = ppResultExt.split("@");
				for (int k=0; k<other.length; k++) {
					String value = extraPp.getStringProperty(other[k], "");
					sw.append(value);
					sw.append(";");
				}
			}
            Date nu = new Date(c.getLong(3));
            sw.append(dDateOnly4.format(nu));
            sw.append(";");
            String value = extraPp.getStringProperty("exam", "");
            sw.append(value);
            sw.append(";");
            value = extraPp.getStringProperty("loc", "");
            sw.append(value);
            if ("true".equals(neu)) {
                // Name: (Lastname, Firstname M (950509))
                String name = p.getName();
                sw.append(";");
                String lastname = name.substring(0, name.indexOf(","));
                sw.append(lastname);
                sw.append(";");
                // The first name ends before " (9", so this relies on the number in parentheses
                // starting with 9.
                String firstname = name.substring(name.indexOf(", ") + 2, name.indexOf(" (9"));
                sw.append(firstname);
                sw.append(";");
                String date=dDateOnly4HGN.format(p.getBirthday());
                sw.append(date);
                sw.append(";");
                String sex = p.isMale() ? "m" : "w";
                sw.append(sex);
				if (ppNewPerson!= null) {
					String []other = ppNewPerson.split("@");
					for (int k=0; k<other.length; k++) {
						value = ppPerson.getStringProperty(other[k], "");
						sw.append(";");
						sw.append(value);
					}
				}
            }
            sw.append("\r\n");
            numberExports--;
            if (dialog != null) dialog.setProgress(i);
        }
        c.close();
        sw.append(ends.toString());
        return result;
    }

    /**
     * Collects the success state per lesson and person as "<cid>-<success>-<person id>", using the
     * "L<lesson id>" entries of examinerIds, which must be loaded; p null covers all persons. The
     * set is also kept in successMap.
     */
    public HashSet<String> getSuccessMap(Program program, Person p, HashSet<String> set) {
        if (set == null) set = new HashSet<String>();
        // get all success flags and generate map
        String select = "SELECT _id, lessons_id, athelics_id, success FROM ATH2LES WHERE program_id="+program.getId() +
                (p==null?"":(" and athelics_id=" + p.getId())) +
                "  GROUP BY lessons_id,athelics_id,success";
        Cursor c = getDB().rawQuery(select, new String[0]);
        for (int row=0; row<c.getCount(); row++) {
            c.moveToNext();
            String key = examinerIds.get("L"+c.getString(1)) + "-" + c.getString(3) + "-" + c.getString(2);
            set.add(key);
        }
        c.close();
        this.successMap = set;
        return set;
    }

    /**
     * When "examlogchanges" is on (the default), appends one activity line
     * "init;time;type;name;lesson;...;" to a log named after the last import date. The "rwd" mode
     * writes each change through to the device, and the end of the file is sought on every call.
     */
    public void logExamActivity(Program program, String init, String type, String name, String... lesson) {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!defaultPrefs.getBoolean("examlogchanges", true)) return;
        String date =  globalProperty.getStringProperty("prop4.v." + program.getProperty().getStringProperty("key",""), program.getProperty().getStringProperty("prop4.v", null));
        Charset charset = null;
        try {
            charset = Charset.forName(globalProperty.getStringProperty("prop6.v." + program.getProperty().getStringProperty("key",""), program.getProperty().getStringProperty("prop6.v", null)));
        } catch (Throwable t) {
            errorMsg = "0" + t.getMessage();
        }
        if (charset == null) {
            charset = Charset.defaultCharset();
        }
        try {
            java.util.Date date1 = dDateAndTimeNDH.parse(date);
            String fileName = dDateTimeStampPostNDHa.format(date1)+".txt";
            File f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
            f.mkdirs();
            String file = f + "/" + fileName;
            File f1 = new File(file);
            RandomAccessFile raf = new RandomAccessFile(f1, "rwd");
            raf.seek(raf.length());
            raf.write(init.getBytes(charset));
            raf.write(";".getBytes(charset));
            raf.write(dDateAndTimeNDH.format(new Date()).getBytes(charset));
            raf.write(";".getBytes(charset));
            raf.write(type.getBytes(charset));
            raf.write(";".getBytes(charset));
            raf.write(name.getBytes(charset));
            raf.write(";".getBytes(charset));
            for (int i=0; i<lesson.length; i++) {
                raf.write(lesson[i].getBytes(charset));
                raf.write(";".getBytes(charset));
            }
            raf.write("\r\n".getBytes(charset));
            raf.close();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

  /**
   * Returns the loaded stopwatch list, or reads it from "<key>.stopw" (empty if missing) without
   * storing it in the field; the callers assign it. On a read, NUM_RUNNING rises once, plus once
   * per running entry.
   */
  public ArrayList<StopWatchData> loadStopWatch(Program program) {
        ArrayList<StopWatchData> stopWatch1 = this.stopWatch;
        if (stopWatch1 == null) {
            StopWatchData.NUM_RUNNING++;
            stopWatch1 = (ArrayList<StopWatchData>) readObject(program.getProperty().getStringProperty("key","") + ".stopw");
            stopWatch1 = stopWatch1 == null ? new ArrayList<StopWatchData>() : stopWatch1;
            // check if we need to count the stopwatch
            for (StopWatchData sw : stopWatch1)
                if (sw.isRunning())
                    StopWatchData.NUM_RUNNING++;
        }
        return stopWatch1;
    }

    /**
     * Persists the list under the selected program's key.
     */
    public void writeStopWatch() {
        if (stopWatch != null)
            writeObject(stopWatch, selectedProgram.getProperty().getStringProperty("key", "") + ".stopw");
    }

    /**
     * Adds a stopwatch entry and persists it. id picks the length and "first" preferences and the
     * default length: "R" 400, "S" 50, "C" 5000, "H" 1, "X" the given length, and default "1" for
     * others. Only the digits, commas and dots of the length are kept, and a comma becomes a dot,
     * so "12,5 km" gives 12.5; a value that still cannot be parsed falls back to the default.
     */
    public void addToStopWatch(Person p, Lesson l, Program prog, String text, String id, String XXXLength, String att1, String att2, String att3, String att4) {
        stopWatch = loadStopWatch(prog);
        String s = "1";
        String pref1="1";
        String pref2="3";
        if (id.equals("R")) {
            pref1 = "sw_pref_run_length";
            s = "400";
            pref2 = "sw_pref_run_first";
        } else if (id.equals("S")) {
            pref1 = "sw_pref_swim_length";
            s = "50";
            pref2 = "sw_pref_swim_first";
        } else if (id.equals("C")) {
            pref1 = "sw_pref_cycle_length";
            s = "5000";
            pref2 = "sw_pref_cycle_first";
        } else if (id.equals("H")) {
            pref1 = "sw_pref_rep_length";
            s = "1";
            pref2 = "sw_pref_rep_first";
        } else if (id.equals("X")) {
            pref1 = "sw_pref_XXX_length";
            s = XXXLength;
            pref2 = "sw_pref_XXX_first";
        }
        String str = PreferenceManager.getDefaultSharedPreferences(this).getString(pref1, s);
        String str1 = "";
        for (int i=0; i<str.length(); i++) {
            char ch = str.charAt(i); 
            if (Character.isDigit(ch) || ch == ',' || ch == '.')
                str1 += ch;
        }
        str1 = str1.replace(",", ".");
        float value;
        try {
            value = Float.parseFloat(str1);
        } catch (Throwable t) {
            Toast.makeText(this, "Error in Number Format for mLmd ("+str+") default " + s + " taken!", Toast.LENGTH_LONG).show();
            value = Float.parseFloat(s + ".0");
        }
        boolean first = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(pref2, true);
        // The "roundmode" preference indexes the roundMode text array, which gives the mode's
        // label.
        int roundmode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("roundmode", "0"));
        String roundmodes = ""+this.getResources().getTextArray(R.array.roundMode)[roundmode];
        StopWatchData sw = new StopWatchData(p, prog, l, text, value, first, XXXLength, att1, att2, att3, att4, roundmode, roundmodes);
        sw.setCurrentTime(System.currentTimeMillis());
        stopWatch.add(sw);
    writeStopWatch();
    }


	private static final String EXCEPTION_LOG = "EXCEPTION.LOG";

	/**
	 * Advances each entry to the current time and returns its flag from setCurrentTime, in list
	 * order; the array is empty when nothing is loaded.
	 */
	public boolean[] updateStopWatch() {
		boolean[] result = new boolean[0];
		if (stopWatch != null) {
			result = new boolean[stopWatch.size()];
			long currentTime = System.currentTimeMillis();
			int index = 0;
			for (StopWatchData data : stopWatch) {
				result[index++] = data.setCurrentTime(currentTime);
			}
		}
		return result;
	}

	/**
	 * Loads one person by id; returns null unless exactly one row matches.
	 */
	public Person loadPerson(int id) {
		Cursor cursor = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS where _id='" + id + "'", new String[] {});
		Person person = null;
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			person = Person.fromDB(cursor, this);
		}
		cursor.close();
		return person;
	}

	/**
	 * Loads one lesson of the selected program with its history, or null.
	 */
	public Lesson loadLesson(int id) {
		String sql = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + selectedProgram.getId() + " AND _id = '" + id + "' ";
		Cursor cursor = getDB().rawQuery(sql, new String[] {});
		Lesson lesson = null;
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			lesson = selectedProgram.createLesson(cursor, true);
		}
		cursor.close();
		return lesson;
	}

	/**
	 * Returns the mode of the first stopwatch entry for this lesson and person, or -1; the list is
	 * loaded into the field first.
	 */
	public int containsSelectedLesson(Lesson lesson, Person person) {
		stopWatch = loadStopWatch(selectedProgram());
		for (StopWatchData data : stopWatch) {
			if (data.lessonId == lesson.getId() && data.athleticsId == person.getId()) {
				return data.getMode();
			}
		}
		return -1;
	}

	/**
	 * Shows a dialog with a "show again" checkbox unless the preference dialogString (default
	 * true) was turned off; dialogParam shows it anyway. The checkbox starts from the preference,
	 * and OK stores its state back.
	 */
	public void showInfoDialog(Context context, final String dialogString, final boolean dialogParam, int iconIdParam, Spanned diaTitleParam, Spanned diaMessageParam, String checkboxText) {

		View checkboxLayout = LayoutInflater.from(context).inflate(R.layout.showdialogagain, null);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean showdlg = prefs.getBoolean(dialogString, true);
		if (showdlg || dialogParam) {
			((CheckBox) checkboxLayout.findViewById(R.id.showdialogagain)).setChecked(showdlg);
			if (checkboxText != null) {
				((CheckBox) checkboxLayout.findViewById(R.id.showdialogagain)).setText(checkboxText);
			}
			((TextView) checkboxLayout.findViewById(R.id.messagetext)).setText(diaMessageParam);
			builder.setTitle(diaTitleParam).setIcon(iconIdParam)
			.setView(checkboxLayout).setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// remember whether the dialog shall be shown again
					boolean showdlg = ((CheckBox) helpDialog.findViewById(R.id.showdialogagain)).isChecked();
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this).edit();
					editor.putBoolean(dialogString, showdlg);
					editor.commit();
				}
			});
			helpDialog = builder.create();
			helpDialog.show();
		}
	}

	/**
	 * Mode 0 has no features, mode 1 has all, and any other mode has the names in featureMap.
	 */
	public boolean hasFeature(String name) {
		switch (sportIiMode) {
		case 0:
			return false;
		case 1:
			return true;
		default:
			return featureMap.hasKey(name);
		}
	}

	public String getFeatureValue(String feature, String defaultValue) {
		return featureMap.getStringProperty(feature, defaultValue);
	}

	/**
	 * Returns the cached session for the id with its context updated, or a new session named from
	 * the "club0.v" and "club7.v" values.
	 */
	public Session getSession(Context context, String sessionid, Property dataprop) {
		Session session = sessionCache.get(sessionid);
		if (session == null) {
			session = Session.createSession(context, "sport-ii", dataprop.getStringProperty("club0.v", "9999999") + "_" + dataprop.getStringProperty("club7.v", "99999"));
		} else {
			session.setContext(context);
		}
		return session;
	}

	/**
	 * Serializes a calendar into "<name>.cal" among the private files.
	 */
	public void saveCalendar(String calendarName, ArrayList<Entry> calendar) {
		String filename = calendarName + ".cal";
		writeObject(calendar, filename);

	}

	/**
	 * Finds the last private file whose name ends with "<name>.cal", ignoring case, so "team" also
	 * matches "MYTEAM.CAL". Returns an empty list when no file is found or reading fails.
	 */
	public ArrayList<Entry> getCalendar(String calendarName) {
		Object calendar = null;
		String filename = calendarName + ".cal";
		String[] fileList = fileList();
		int index = -1;
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].toUpperCase().endsWith(filename.toUpperCase())) {
				index = i;
			}
		}

		if (index != -1) {
			filename = fileList[index];
			File f = new File(filename);
			calendar = readObject(filename);
		}
		if (calendar == null) {
			return new ArrayList<Entry>();
		} else {

			return (ArrayList<Entry>) calendar;
		}
	}

	/**
	 * Listing of the private files, sorted by name, with a total size.
	 */
	public String localFileInfo() {
		return unsortedListPlain(getLocalFileList());
	}

	public ArrayList<String> getLocalFileList() {
		String[] files = fileList();
		ArrayList<String> fileList = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			fileList.add(files[i]);
		}
		Collections.sort(fileList);
		return fileList;
	}

	/**
	 * HTML list of the files with their size and modification time.
	 */
	public String unsortedListHtml(ArrayList<String> list) {
		StringBuilder result = new StringBuilder("<ul>");
		File dir = getFilesDir();
		for (String file : list) {
			File f = new File(dir, file);
			long timeInMillis = f.lastModified();
			result.append("<li><code><b>" + file + ":</b> " + f.length() + " Bytes; " + new Date(timeInMillis) + " </code></li>");
		}
		result.append("</ul>");
		return result.toString();
	}

	/**
	 * One line per file with size and time, followed by the total size.
	 */
	public String unsortedListPlain(ArrayList<String> list) {
		StringBuilder result = new StringBuilder();
		File dir = getFilesDir();
		long size = 0;
		for (String file : list) {
			File f = new File(dir, file);
			long timeInMillis = f.lastModified();
			result.append("* <b> " + file + "</b> " + f.length() + " Bytes; <i>" + new Date(timeInMillis) + "</i><br>");
			size += f.length();
		}
		result.append(size + " Bytes overall <br><br>");
		return result.toString();
	}

	/**
	 * Builds the status overview for every status person: loads each person's lessons with the
	 * ignored lessons, collects the status rows, then adds per group a summary row whose state is
	 * true only if every person entry is ok and whose text is "ok/total". Example: three entries
	 * with two ok give false and "2/3". The selected lesson and display are restored afterwards,
	 * while allUserLessons holds the last person's lessons.
	 */
	public void loadStatusList(ProgressDialog progress) {
		Lesson origLesson = selectedLesson;
		SportyDisplay origDisplay = selectedSportyDisplay;
		statusList = new ArrayList<StatusInfo>();
		ArrayList<Person> persons = getStatusPersons();
		Program program = selectedProgram();
		HashSet<String> ignoredLessons = new HashSet<String>();
		program.calculateIgnoreGroups(ignoredLessons);
		progress.setMax(persons.size());
		int max = 1;
		for (Person person : persons) {
			progress.setProgress(max);
			max++;
			loadLessonsForSelectedPerson(person, ignoredLessons);
			program.collectStatusInfo(statusList, person.getName(), ignoredLessons);
		}

		// summarize the per-person entries of every group
		Hashtable<String, Boolean> oktable = new Hashtable<String, Boolean>();
		Hashtable<String, Integer> oksum = new Hashtable<String, Integer>();
		Hashtable<String, Integer> totalsum = new Hashtable<String, Integer>();
		for (StatusInfo s : statusList) {
			// Only person entries without a result are summed.
			if (s.mGruppe != null && s.mPerson != null && s.mErgebnis == null) {
				Boolean status = oktable.get(s.mGruppe);
				if (status == null) {
					status = s.mOk;
				}
				oktable.put(s.mGruppe, status && s.mOk);

				Integer total = totalsum.get(s.mGruppe);
				if (total == null) {
					total = 0;
				}
				totalsum.put(s.mGruppe, total + 1);

				Integer sum = oksum.get(s.mGruppe);
				if (sum == null) {
					sum = s.mOk ? 1 : 0;
					oksum.put(s.mGruppe, sum);
				} else {
					if (s.mOk) {
						oksum.put(s.mGruppe, sum + 1);
					}
				}
			}
		}
		for (String key : oktable.keySet()) {
			Integer sum = oksum.get(key);
			Integer total = totalsum.get(key);
			statusList.add(new StatusInfo(null, key, null, oktable.get(key), 0, sum + "/" + total));
		}
		selectedLesson = origLesson;
		selectedSportyDisplay = origDisplay;
	}

	public void setStatusPersons(ArrayList<Person> statusPersons) {
		this.statusPersons = statusPersons;
	}

	public ArrayList<Person> getStatusPersons() {
		return statusPersons;
	}

	public void setStatusList(ArrayList<StatusInfo> statusList) {
		this.statusList = statusList;

	}

	public ArrayList<StatusInfo> getStatusList() {
		return statusList;
	}

	/**
	 * Maps program keys to vtype and vfrom from lines "name=...;key=...;vtype=...;vfrom=...",
	 * downloaded when no list is given. Lines missing any of the three values are skipped. The
	 * loaded programs get both values, and the whole map is written to "vfrom.map" and kept in
	 * vfromMap.
	 */
	public void updateProgramVType(ArrayList<String> vtypeList) {
		if (vtypeList == null) {
			try {
				vtypeList = executeHttpGet("sport-ii.txt");
			} catch (Exception e) {
			}
		}
		if (vtypeList == null) {
			return;
		}
		Hashtable<String, Hashtable<String, String>> source = new Hashtable<String, Hashtable<String, String>>();
		for (String vtypeString : vtypeList) {
			Property prop = new Property(vtypeString);
			String key = prop.getStringProperty("key", null);
			String vtype = prop.getStringProperty("vtype", null);
			String vfrom = prop.getStringProperty("vfrom", null);
			// The name is the text before the first "=".
			String name = vtypeString.substring(0, vtypeString.indexOf("="));
			if (key != null && vtype != null && vfrom != null) {
				Hashtable<String, String> oneSource = source.get(vtype);
				if (oneSource == null) {
					oneSource = new Hashtable<String, String>();
					source.put(vtype, oneSource);
				}
				oneSource.put(vfrom, "name=" + name + ";" + "key=" + key);
				Program program = programMap.get(key);
				if (program != null) {
					program.getProperty().setStringProperty("vfrom", vfrom);
					program.getProperty().setStringProperty("vtype", vtype);
				}
			}
		}
		deleteFile("vfrom.map");
		writeObject(source, "vfrom.map");
		vfromMap = source;
	}

	@SuppressWarnings("unchecked")
	private Hashtable<String, Hashtable<String, String>> readVFromMap() {
		Hashtable<String, Hashtable<String, String>> vfrom = (Hashtable<String, Hashtable<String, String>>) readObject("vfrom.map");
		if (vfrom == null) {
			vfrom = new Hashtable<String, Hashtable<String, String>>();
		}
		return vfrom;
	}

	/**
	 * Applies the stored map to the loaded programs; loadPrograms calls this after each reload.
	 */
	public void updateProgramms() {
		if (vfromMap == null) {
			return;
		}
		for (String vtype : vfromMap.keySet()) {
			Hashtable<String, String> vfrom = vfromMap.get(vtype);
			for (String vfromString : vfrom.keySet()) {
				Property prop = new Property(vfrom.get(vfromString));
				String key = prop.getStringProperty("key", "");
				Program program = programMap.get(key);
				if (program != null) {
					program.getProperty().setStringProperty("vfrom", vfromString);
					program.getProperty().setStringProperty("vtype", vtype);
				}
			}
		}
	}

	/**
	 * Finds the entry of vtype whose key covers the text vfrom. A key is a prefix or a range
	 * "from-to", and each bound is padded to full length from the template, so the key "12" covers
	 * "1200.01.01" to "1299.12.31". Returns null when no key covers it.
	 */
	public String getInfoFromVFromMap(String vfrom, String vtype) {
		Hashtable<String, String> vmap = vfromMap.get(vtype);
		if (vmap != null) {
			for (String key : vmap.keySet()) {
				// a key is either a single date prefix or a range "from-to"
				String vkey = key;
				String vkey2 = vkey;
				if (key.indexOf("-") > 0) {
					String[] splitKey = key.split("-");
					vkey = splitKey[0];
					vkey2 = splitKey[1];
				}
				// pad the prefixes to full dates for the lower and upper bound
				String fromKey = vkey + "0000.01.01".substring(vkey.length());
				String toKey = vkey2 + "9999.12.31".substring(vkey2.length());
				if (fromKey.compareTo(vfrom) <= 0 && vfrom.compareTo(toKey) <= 0) {
					return vmap.get(key);
				}
			}
		}
		return null;
	}

	/**
	 * Starts the check of the installation id with a login on the session, naming uuidLogin as the
	 * callback with context "0". Errors are ignored.
	 */
	public void checkUuidSettings(Session session, boolean testuuid) {
		try {
			session.setUseProgressBar(false);
			session.showNoInternetConnection(testuuid);
			Object[] loginResultParam = new Object[] { "LOGIN_SECRET_PLACEHOLDER", new String[] { "system" } };
			session.perform("login", loginResultParam, loginResultParam, this, "uuidLogin", session, "", "0");
		} catch (Throwable e) {
		}
	}

	/**
	 * After the login, requests the data stored for the installation id, naming
	 * checkUuidAfterLogin as the callback.
	 */
	public void uuidLogin(Session session, String obRet, String context) {
		if ("0".equals(context)) {
			session.perform("getData", new Object[] { "" }, new Object[] { getInstallationId() }, this, "checkUuidAfterLogin", session, "", "1");
		}
	}

	/**
	 * A reply that starts with the installation id is valid. The rest after one separator
	 * character is stored as "uuidvalidityvalue", with a validity of 2,592,000,000 milliseconds
	 * (this needs the L suffix), and is then applied. Any other reply shows an error dialog.
	 */
	public void checkUuidAfterLogin(Session session, String obRet, String context) {
		if (obRet != null && obRet.startsWith(getInstallationId())) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editor.putLong("uuidvalidity", System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000); // 30 days valid
			editor.putString("uuidvalidityvalue", obRet.substring(getInstallationId().length() + 1));
			editor.commit();
			setUuidValid(true, (Activity)session.getContext());
			if (session.getContext() instanceof MyActivity){
				((MyActivity)session.getContext()).setTitle(Html.fromHtml(getAppTitle(0)));
			}
			if (session.getContext() instanceof SportyPreferenceActivity) {
				((SportyPreferenceActivity)session.getContext()).updateUuidViewPreference("uuidvalidity");
			}

		} else {
			showHtmlDialog(session.getContext(), "<b>UUID-Überprüfungsfehler</b>", "Bei der Überprüfung der UUID ist ein Fehler aufgetreten. Bitte setzen Sie sich mit dem Entwickler <b>Max Mustermann</b> von <b>Sport-ii</b> unter <b>max.mustermann@mail.example</b> in Verbindung" + " <br><br><b>oder</b><br><br>Deativieren Sie die Option <b>UUID verwenden</b> in den Einstellungen!");
		}
	}

	/**
	 * Creates a random UUID once and keeps it in "uuid.bin"; later calls return the field.
	 */
	public String getInstallationId() {
		if ("".equals(uuid)) {
			uuid = (String) readObject("uuid.bin");
			if (uuid == null) {
				uuid = UUID.randomUUID().toString();
				writeObject(uuid, "uuid.bin");
			}
		}
		return uuid;
	}

	/**
	 * Applies the stored validity value: "0" does nothing, "1" switches to mode 1 and "2" to mode
	 * 2. Any other text is read as properties, which switch to mode 2 when the key matches, set
	 * the title extension and backgrounds, and replace featureMap. With valid false, the value is
	 * reset to "0".
	 */
	public void setUuidValid(boolean valid, Activity context) {
		if (valid) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this);
			String uuidvalid = prefs.getString("uuidvalidityvalue", "0");
			if ("0".equals(uuidvalid)) {
				return;
			}
			if ("1".equals(uuidvalid)){
				setSportModeToPro();
				if (context instanceof MyActivity){
					context.setTitle(Html.fromHtml(getAppTitle(0)));
				}
				return;
			}
			if ("2".equals(uuidvalid)){
				setSportModeToSpec();
				if (context instanceof MyActivity){
					context.setTitle(Html.fromHtml(getAppTitle(0)));
				}
				return;
			}
			Property validity = new Property(uuidvalid);
			if ("132885".equals(validity.getStringProperty("key", null))) {
				setSportModeToSpec();
				Toast.makeText(SportyApplication.this, "Sport-ii Spec!", Toast.LENGTH_SHORT).show();
				String title = validity.getStringProperty("title", null);
				if (title != null) {
					appTitleExtension = title;
				}
				String code = validity.getStringProperty("code", null);
				if (code != null) {
					// Backgrounds from the validity are stored on the first use of a code; later
					// starts read the stored ids.
					boolean first = prefs.getBoolean("_" + code + "_first", true);
					if (first) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this).edit();
						editor.putBoolean("_" + code + "_first", false);
						editor.putString("background", validity.getStringProperty("background", "4"));
						String land = validity.getStringProperty("land", "0");
						String port = validity.getStringProperty("port", "0");
						editor.putString("land_spec", land);
						editor.putString("port_spec", port);
						loadSpecBackground(code, Integer.parseInt(port), Integer.parseInt(land));
						editor.commit();
					} else {
						String land = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this).getString("land_spec", "0");
						String port = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this).getString("port_spec", "0");
						loadSpecBackground(code, Integer.parseInt(port), Integer.parseInt(land));
					}
				}
				featureMap = validity;
				if (context instanceof MyActivity){
					context.setTitle(Html.fromHtml(getAppTitle(0)));
				}

			}
		} else {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SportyApplication.this).edit();
			editor.putString("uuidvalidityvalue", "0");
			editor.commit();
		}
	}

	/**
	 * Moves the person's name to the front of the recent list, removing an earlier copy: [A, B]
	 * updated with B becomes [B, A].
	 */
	public void updatePersonCache(Person person) {
		if (personCache == null) {
			personCache = new ArrayList<String>();
		}
		if (personCache.contains(person.getName())) {
			personCache.remove(person.getName());
		}
		personCache.add(0, person.getName());
	}

	/**
	 * Returns the status persons whose names are in the recent list, in that list's order; persons
	 * with the same name collapse to the last one found.
	 */
	public ArrayList<Person> getPersonCachePersons() {
		Hashtable<String, Person> pmap = new Hashtable<String, Person>();
		ArrayList<Person> cachedPersons = new ArrayList<Person>();

		if (personCache == null) {
			personCache = new ArrayList<String>();
		}
		for (Person person : statusPersons) {
			if (personCache.contains(person.getName())) {
				pmap.put(person.getName(), person);
			}
		}
		// keep the order of the cache (most recent first)
		for (String personName : personCache) {
			Person person = pmap.get(personName);
			if (person != null) {
				cachedPersons.add(person);
			}
		}
		return cachedPersons;
	}

	@Override
	public void onTerminate() {
	}

	/**
	 * Appends the text and a blank line to a private file, creating the file if needed.
	 */
	public void appendObject(String content, String fileName) {
		try {
			FileOutputStream outputStream = getApplicationContext().openFileOutput(fileName, Context.MODE_PRIVATE | Context.MODE_APPEND);
			outputStream.write((content).getBytes());
			outputStream.write(("\n" + "\n").getBytes());
			outputStream.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getStackTrace(Throwable ex) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ex.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * Appends the time, message, platform versions, selected program and person, and the stack
	 * trace to the private exception log; returns the exception's localized message.
	 */
	public String logException(String message, Exception e) {
		appendObject("TIMESTAMPE:" + new Date() + " " + message, EXCEPTION_LOG);
		appendObject("SDK:" + Build.VERSION.SDK_INT, EXCEPTION_LOG);
		appendObject("BASE-OS:" + Build.VERSION.BASE_OS, EXCEPTION_LOG);
		appendObject("RoC:" + Build.VERSION.RELEASE_OR_CODENAME, EXCEPTION_LOG);
		if (selectedProgram() != null) {
			appendObject("PROGRAM:" + selectedProgram().getName(), EXCEPTION_LOG);
		}
		if (selectedPerson() != null) {
			appendObject("PERSON:" + selectedPerson().getName(), EXCEPTION_LOG);
		}
		appendObject(getStackTrace(e), EXCEPTION_LOG);
		return e.getLocalizedMessage();
	}

	// semi-transparent light gray (0xCCBBBBBB)
	public int getBackgroundColor() {
		return -860111941;
	}

}
