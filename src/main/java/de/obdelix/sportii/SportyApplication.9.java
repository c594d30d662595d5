package de.obdelix.sportii;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.nfc.FormatException;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class SportyApplication extends Application
        implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {
    /**
     * These formats are shared statics. SimpleDateFormat is not thread-safe, so use them from one
     * thread at a time. This one also parses the import file header date.
     */
    public static SimpleDateFormat dDateAndTimeNDH = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static SimpleDateFormat dDateOnly4HGN = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * This value is compared as text with the "version" entry of the examiner codes, and a
     * mismatch makes loadExaminerData fail.
     */
    public static int sportIiVersion = 2*7;
    public static PersistentProperty globalProperty = null;

    private Hashtable<String, String> examinerCodes;
    private Hashtable<String, String> examinerIds;
    private Hashtable<String, Examiner> examinerExaminer;
    private Hashtable<String, Location> examinerLocation;
    private ArrayList<Person> examinerPerson;
    private Hashtable<String, Person> examinerPersonMap;
    private HashSet<String> examinerSector;
    private HashSet<String> examinerGroups;
    private HashSet<String> examinerGroups2;
    private Program selectedProgram;
    


    public int importFromHGNBJS(Program p, Hashtable<String, String> codes, Hashtable<String, String> codes2,
                                boolean append, String fileName, int count,
                                ProgressDialog dial, ExaminerLessonsActivity aThis) {

        Hashtable<String, Hashtable<String, String>> popsMap = new Hashtable<String, Hashtable<String, String>>();
        if (dial != null) {
            setText(getString(R.string.exam_load_info1), dial, aThis);
            // The progress counts every key, including those skipped below.
            dial.setMax(codes2.keySet().size());
        }
        int i=0;
        for (String testCode:codes2.keySet()) {
            if (dial != null) {
                dial.setProgress(i);
            }
            i++;
            // Only "<code>_m" entries hold value mappings, written as comma-separated "raw:mapped"
            // pairs, so "SPR_m" is stored under "SPR". A pair that does not split into exactly two
            // parts is dropped.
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
            // Lessons are keyed by their id as text to match the string lesson ids in the codes
            // table.
            lessonMap.put(""+l.getId(), l);
        }

        // Person map
        Hashtable personMap = new Hashtable<String, Person>();
        Hashtable<String, Object> exam = new Hashtable<String, Object>();
        Hashtable<String, Object> locs = new Hashtable<String, Object>();
        HashSet<String> sector = new HashSet<String>();
        HashSet<String> grop = new HashSet<String>();
        

        Property props = p.getProperty();
        // Only cid 1 reads a file. For any other value, or a missing file, the files written at
        // the end are still replaced with empty collections.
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
                // This is the import date unless the header supplies one, and ages are computed
                // against it.
                Date now = new Date();
                try {
                    BufferedReader reader;
                    Charset ch = null;
                    try {
                        // The charset comes from a global per-key setting, falling back to the
                        // program's own prop6.v. An unknown name is ignored, and the platform
                        // default is then used.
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
                            // The header is never read as data, whatever its field count.
                            continue;
                        }
                        data = lineStr.split(";");
                        for (int i2 = 0; i2 < data.length; i2++) {
                            data[i2] = data[i2].trim();
                        }
                        // A line of only semicolons splits to an empty array and is ignored.
                        if (data.length > 0) {
                            // Section headers are matched against the untrimmed line and decide
                            // how the following rows are read. Rows before the first header are
                            // ignored.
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
                                // Properties are "name=value;" pairs, and spr, grp and bk appear
                                // only when non-empty.
                                vals.put("properties", "eds="+dsNr+";"+"key="+props.getStringProperty("key", "")+";"
                                        +(spr.length() > 0 ? "spr="+spr+";" : "")
                                        +(grp.length() > 0 ? "grp="+grp+";" : "")
                                        +(bk.length() > 0 ? "bk="+bk+";" : "")                                        
                                        );
                                getDB().insert("ATHLETICS", null, vals);
                                // The new row's id is read back so the result rows below can refer
                                // to this athlete.
                                Cursor cur3 = getDB().rawQuery("select last_insert_rowid();", new String[0]);
                                cur3.moveToNext();
                                int id = cur3.getInt(0);
                                person.setId(id);
                                int done1 = 0;
                                for (int pos = 0;done1 == 0; pos++) {
                                    // Each test takes three fields starting at index 9, with the
                                    // code at 9+3*pos and the result at 10+3*pos. A row of 14
                                    // fields holds two tests (indices 9/10 and 12/13), and a row
                                    // of 13 holds one.
                                    if (data.length < 11+pos*3) {
                                        done1 = 1;
                                    } else {
                                        String testCode = data[9+pos*3];
                                        String testResult = data[10+pos*3];
                                        // When a test has a value mapping, a raw value that maps
                                        // to "ok" is stored as "ok" and any other mapped value as
                                        // "[mapped] ok|val=raw". Raw values with no mapping are
                                        // stored unchanged.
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
                                        // Lesson ids are keyed by the first letter of the sex
                                        // field, the age and the test code. For example "M" with
                                        // age 12 and code "SPR" gives "M12_SPR". Tests without
                                        // such an entry are not stored.
                                        String lessonsId = codes.get(""+data[4].charAt(0)+age+"_"+testCode);
                                        if (lessonsId == null) {
                                            continue;
                                        }
                                        Lesson lesson = lessonMap.get(lessonsId);
                                        // success is 1 only when the lesson awards more than zero
                                        // points. The result text goes in as a bind parameter, and
                                        // the other inserted values are numbers.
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
                    // This date is saved only after the whole file was read.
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
        // These files are named after the program key and are the ones the load methods below read
        // back.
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
     * Returns an empty set when nothing is stored for this key. The stored object is cast without
     * a check.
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
     * Returns false when the stored "version" code is not sportIiVersion as text ("14"), and then
     * leaves the other examiner fields as they were.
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
     * A positive result from checkForNewImportFile means a new file, and it is passed on as the
     * progress maximum. Zero only reloads the cached data, and a negative value does nothing more.
     * Persons are removed before importing, so an impfunc other than DSA or BJS removes them
     * without importing anything.
     */
    public int importSportplatzdatei(String path, ProgressDialog dial, ExaminerLessonsActivity el, boolean append) {
        int res = checkForNewImportFile(selectedProgram(), path, append);
        if (res > 0) {
            // Cleanup program by loeschen of ExaminedAthletics            
            removePerson(selectedProgram(), dial, el);
            String impFunc = selectedProgram().getProperty().getStringProperty("impfunc", "DSA");
            if ("DSA".equals(impFunc)) {
                importFromHGNDSA(selectedProgram(), examinerIds, examinerCodes, true, path, res, dial, el);
            } else if ("BJS".equals(impFunc)) {                
                // examinerIds goes in as codes and examinerCodes as codes2. So the lesson lookup
                // uses the ids table, while the "_m" and "_t" test rules come from the codes
                // table.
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
     * Writes the directory tree from "/" into a new file named with the current milliseconds in
     * the public Sport-Ii folder. IO errors are only logged.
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
    
    public Hashtable<String, long[]> findFileFromRoot(String file) {
        Hashtable<String, long[]> result = new Hashtable<String, long[]>();
        ArrayList<String> excluded = new ArrayList<String>();
        // Searches only /mnt, ten levels deep.
        findFile("/mnt", file, result, 10, excluded);
        return result;
    }

    /**
     * A guessed directory is searched one level deep first, then /mnt and /storage to the
     * configured depth, with all hits gathered in one table. A non-numeric depth setting throws
     * NumberFormatException.
     */
    public Hashtable<String, long[]> findFile(String file, String yourGuess) {
        Hashtable<String, long[]> result = new Hashtable<String, long[]>();
        ArrayList<String> excluded = new ArrayList<String>();
        if (yourGuess != null) {
            findFile(yourGuess, file, result, 1, excluded);
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int i = Integer.valueOf(pref.getString("pathsearchdepth", "4"));
        // Depths above 5 are lowered to 5 in the settings for later calls, but this search still
        // uses the value read.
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
     * Returns only subdirectory names, sorted ascending by String.compareTo, so uppercase comes
     * before lowercase. A missing or unreadable path gives an empty array.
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
}
