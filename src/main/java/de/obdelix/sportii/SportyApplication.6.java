package de.obdelix.sportii;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BtData;
import de.obdelix.sportii.sync.BtDataActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Application-wide holder for the current person, program, lesson and display selections, plus the
 * shared date formats. Activities reach this state through the single Application instance.
 */
public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {

  /**
   * These defaults hold only until setLanguage runs. It then replaces every format with the
   * pattern from the language's string resources.
   */
  public static SimpleDateFormat dDateAndTime = new SimpleDateFormat("dd.MM.yy;HH:mm");
  public static SimpleDateFormat dDateOnly = new SimpleDateFormat("dd.MM.yy");
  public static SimpleDateFormat dDateOnly4 = new SimpleDateFormat("dd.MM.yyyy");
  public static SimpleDateFormat dDateTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_");
  public static SimpleDateFormat dTimeOnly = new SimpleDateFormat("HH:mm");
  public static SimpleDateFormat dTimeOnlyPS = new SimpleDateFormat("HH:mm:ss");

  public static NlsSupport nlsSupport = null;
  
  /**
   * Select the application used:
   * <br> 0 ... as free Sport-ii Lite (default)
   * <br> 1 ... as Sport-ii Pro
   * <br> 2 ... as Sport-ii Spec
   */
  public static int sportIiMode = 0;

  private ArrayList<String> lp;
  private SportyMaintain maintainObject;
  private Program maintainProgram;
  private String parameter;
  private ArrayList<Person> persons;
  private ArrayList<Program> programs;
  private Lesson selectedLesson;
  private Person selectedPerson;
  private Program selectedProgram;
  private SportyDisplay selectedSportyDisplay;
  private SportyMaintain sportyMaintain;

  /** Default language has to be set */
  public String defaultLanguageSetting = "de";

  /** Language code as 2 characters - or -- for default language */
  public String languageSetting = "--";

  private String appTitle = "Sport-ii Lite";

  /**
   * Set language from parameter or default.
   * @param rootContext
   */
  public void setLanguage(Context rootContext) {
    // "--" means no explicit choice was made, so defaultLanguageSetting is used instead.
    Locale loc = "--".equals(languageSetting) ? new Locale(defaultLanguageSetting) : new Locale(languageSetting) ; 
    Locale.setDefault(loc);
    Configuration config = new Configuration();
    config.locale = loc;
    rootContext.getResources().updateConfiguration(config, rootContext.getResources().getDisplayMetrics());
    // The formats are rebuilt after the configuration update so their patterns come from the new
    // language. Any code still holding an earlier format object keeps the old pattern.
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
   * Returns 0 while the "usesynctimestamp" option is off, whatever value is stored under
   * "lastsyncts".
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
    // "my_preference" holds the highest news id already shown. It is 0 before any news was read.
    int lastReadNewsId = prefs.getInt("my_preference", 0);
    StringWriter writer = new StringWriter();
    String result = null;
    try {
      String fileName = "release.txt";
      // Only "en" and "fr" have their own file. Every other language reads release.txt.
      if ("en".equals(getString(R.string.language_indicator))) {
        fileName = "release_en.txt";
      } 
      if ("fr".equals(getString(R.string.language_indicator))) {
        fileName = "release_fr.txt";
      }
      ArrayList<String> news = executeHttpGet(fileName);
      // An empty list shows the no-news text at once. This cast requires rootContext to be a
      // SportyActivity. The loop below then adds nothing, so null is returned.
      if ((news.size() == 0) && noInfoToo) {
        writer.append(getString(R.string.app_info8));
        ((SportyActivity)rootContext).displayNewsDialog(writer.toString());
      }
      int newMax = lastReadNewsId;
      boolean citaType = false;
      for (int i = 1; i<=news.size(); i++) {
        // Each line must read "id#text". A line without '#' or with a non-numeric id throws, and
        // the catch below ends the whole run before the stored id is advanced.
        String[] newsElement = news.get(i-1).split("#");
        int id = Integer.parseInt(newsElement[0]);
        // With noInfoToo every entry is shown, and reading them still advances the stored id.
        if (id>lastReadNewsId || noInfoToo) {
          if (id > newMax) {
            newMax = id;
          }
          writer.append("<b>News #").append(newsElement[0]).append(":</b><br>").append(newsElement[1]).append("<br><br>");
          citaType  = true;
        }
      }
      // The stored id only ever grows. Older or repeated ids never lower it.
      if (newMax>lastReadNewsId) {
        // remember the highest news id read
        SharedPreferences prefsWrite = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = prefsWrite.edit();
        edit.putInt("my_preference", newMax);
        edit.commit();
      }
      if (citaType) {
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
  public void storeOrSend(String sname, String extension, String output, Activity caller) {
    // "0" writes a file. Any other value hands the text to a share chooser instead.
    String exportMode = PreferenceManager.getDefaultSharedPreferences(this).getString("exportMode", "0");
    Charset charSet;
    try {
      // An unknown or malformed charset name falls back to the platform default.
      charSet = Charset.forName(PreferenceManager.getDefaultSharedPreferences(this).getString("impExportCharSet", "UTF-8"));
    } catch (Throwable nix) {
      charSet = Charset.defaultCharset();
    }
    
    if (exportMode.equals("0")) {
      try {
        File path = Environment.getExternalStoragePublicDirectory("Sport-Ii");
        path.mkdirs();
        // keep only letters and digits of the name
        String location = ""; 
        // Only letters and digits survive. For example, sname "Run 5 km!" becomes "Run5km" and the
        // file becomes "R_<timestamp>Run5km.csv" for extension "csv".
        for (int i=0; i<sname.length(); i++) {
          char cand = sname.charAt(i);
          if (Character.isLetterOrDigit(cand)) {
            location += cand;
          }
        }
        location = "R_" + dDateTimeStamp.format(getToday()) + location + "." + extension;
        File file = new File(path + "/" + location);

        // If the folder is not writable, nothing is written and no message is shown.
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
    // One file per person id. For example, id 7 is stored as "PERSON7.bin".
    writeObject(person.getSettings(), "PERSON" + person.getId() + ".bin");
  }
  
  /** Reload language support and programs, keeping the selected program. */
  public void updateLanguage() {
    nlsSupport = new NlsSupport();
    nlsSupport.initObject(this);
    // The program selected before the reload is put back afterwards. This is the old object, not
    // one taken from the reloaded list.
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
    String s;
    // Text fields have single quotes doubled for the SQL literals. Numeric fields are inserted as
    // they are, and a null text becomes the literal "null".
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
    String s;
    String set = "";
    String where = "";
    // quotes are doubled for the SQL string literals
    String quotedName = String.valueOf(newName).replace("'", "''");
    // The branches compare exact classes, so a subclass of these types matches none of them.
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
      // For a Lektion, the subgroup name is taken from the parent and the group name from the
      // grandparent.
      old = old.getParent();
      where += " AND lessonsubgroup='" + String.valueOf(old.getNewName()).replace("'", "''") + "' ";
      where += " AND lessongroup='" + String.valueOf(old.getParent().getNewName()).replace("'", "''") + "' ";
    }
    s = "UPDATE LESSONS set " + set + " where " + where + " AND program_id=" + selectedProgram().getId() + ";";
    getDB().execSQL(s);
    System.err.println(s);
  }

  public void updateTimeStamp(Lesson lesson, History ts, Date newTs, Person person) {
    // Changing a timestamp can reorder the history, so the lesson's history and the person's
    // lessons are reloaded.
    String s = "UPDATE ATH2LES set timestamp='" + newTs.getTime() + "' where program_id='" + selectedProgram.getId() + "' and _id='" + ts.get_id() + "';";
    getDB().execSQL(s);
    lesson.setChildrenList(loadHistory(lesson, selectedProgram, 0, selectedPerson)); // history reloaded completely here
    loadLessonsForSelectedPerson(person, null);
  }

  public void updateTimeStampValue(Lesson lesson, History ts, Date newTs, String newValue, Person person) {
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
      // The old file is removed first so no earlier content is left behind. Errors are only
      // printed and never reach the caller.
      getApplicationContext().deleteFile(file);

      FileOutputStream fOut = getApplicationContext().openFileOutput(file, MODE_PRIVATE);
      ObjectOutputStream os = new ObjectOutputStream(fOut);
      os.writeObject(object);
      os.flush();
      os.close();
      fOut.close();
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
    ArrayList<SportyElement> historyElements = new ArrayList<SportyElement>(0);
    long from = 0L;
    long to = SPORTY_END_DATE;
    Cursor mCursor = null;
    // Without the interval preference, the whole range from 0 to SPORTY_END_DATE is read. Both
    // bounds are inclusive.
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
    // The cursor advances once per row. The query order keeps the list newest first.
    for (int i = 0; i<mCursor.getCount(); i++) {
      mCursor.moveToNext();
      // Points are used only when the program property "hasPoints" is exactly 1.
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
    StringWriter writer = new StringWriter();

    writer.append(getString(R.string.app_export_person)).append("\n");

    // One line per person: id;name;birthday as dd.MM.yyyy (or the localized pattern);1 for male, 0
    // otherwise;properties. A null properties value leaves the last field empty.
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
    Person pers = null;
    ArrayList<Program> prgList = new ArrayList<Program>();
    ArrayList<Person> persList = new ArrayList<Person>();
    boolean personData = false;
    boolean programData = false;
    boolean resultData = false;
    // For a run, the current selection is used. Otherwise person and program are matched against
    // the preset, and the first match wins.
    if (forRun) { // catch from selection
      pers = selectedPerson;
      prg = selectedProgram;
    } else { // resolve person and program based on identification
      ArrayList<Person> plist = new ArrayList<Person>();
      plist.addAll(loadPersonsForSync(true).values());
      for (int i = 0; i<plist.size() && pers==null; i++) {
        Person p = plist.get(i);
        // The person key is name + birthday + male flag concatenated and compared ignoring case.
        // The same form is built for the request below.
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
    // settingContent 0 takes all programs and persons, 1 all persons, and 2 all programs. Any
    // other value, including a missing one (-1), takes just the resolved person and program, if
    // found.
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
    // settingData codes select combinations of person, program and result data. The explicit
    // "personData", "programData" and "resultData" properties can switch each one on in addition.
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
    
    // Directions 0 and 1 list the entries to send. Each kind uses a different type code for a run
    // (1, 2, 4) than for other syncs (128, 8, 16).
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
            // One result entry per person and program pair. The payload is
            // "<personId>_<programKey>".
            dataList.add(new BtDataActivity(forRun ? 1 : 128, p.getId() + "_" + po.getProperty().getStringProperty("key", " ")));
          }
        }
      }
    }
    if (settingDirection == 0 || settingDirection == 2) { 
      // settingContent 1 or 3 needs a selected program, and 2 or 3 needs a selected person. "???"
      // stands in when no selection applies.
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
    // The selection is replaced before reading, so it remains changed even if the read fails.
    this.selectedProgram = selectedProgram;
    File file = new File(tree + "/" + fileName);
    boolean result = true;
    BufferedReader reader;
    try {
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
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
    this.selectedProgram = selectedProgram;
    StringReader sReader = new StringReader(string);
    BufferedReader reader = new BufferedReader(sReader);
    boolean result = true;
    try {
      result = readProgram(selectedProgram, importMaintain, true, reader);
    } catch (IOException x) {}
    return result;
  }

}
