package de.obdelix.sportii;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import de.obdelix.report.Report;
import de.obdelix.sportii.lite.R;
import de.obdelix.tabcalc.Table;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {
    public static int sportIiVersion = 14;
    private String displayMode;
    private ArrayList<Person> persons;
    private Program selectedProgram;
    private Person selectedPerson;
    private Lesson statLesson;
    private Hashtable<Integer, Person> personMap;
    boolean backupOnFirstRun;
    private Hashtable<String, Program> programMap;
    private ArrayList<Program> programs;
    private SportyDisplay selectedSportyDisplay;
    private Lesson selectedLesson;
    IntervallList intervallist;
    private ArrayList<Lesson> allUserLessons;
    public Hashtable<Integer, Person> personMapForSync;
    private ArrayList<Person> examinerPerson;
    private Hashtable<String, Person> examinerPersonMap;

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
        // The version sits in the same table as the codes, so it is cached with them.
        ret.put("version", sportIiVersion + "");
        // GROUP BY yields one row per group, subgroup and lesson, so properties and target are
        // taken from just one of the rows sharing that triple.
        String query = "SELECT lessongroup, lessonsubgroup, lesson, properties, targettype, target FROM LESSONS WHERE program_id=" + program.getId() + " AND properties like \"%cid=%\" GROUP BY lessongroup, lessonsubgroup, lesson ";
        Cursor cursor = getDB().rawQuery(query, new String[0]);
        for (int i = 0; i < cursor.getCount(); i++) {
            String cid;
            cursor.moveToNext();
            String gcl = cursor.getString(0) + ">>" + cursor.getString(1) + ">>" + cursor.getString(2);
            // The appended ";" ensures indexOf always finds a terminator, even when cid is the
            // last property. For example, "x=1;cid=42" gives "42;" and then cid "42", while
            // "cid=42;cmap=a" gives "42".
            String nmb = cursor.getString(3).substring(cursor.getString(3).indexOf("cid=") + 4) + ";";
            cid = nmb.substring(0, nmb.indexOf(";"));
            ret.put(gcl, cid);
            // Besides the "group>>subgroup>>lesson" key, the cid itself maps to its target type,
            // and the suffixed "_m", "_f", "_v", "_d", "_c" and "_t" keys hang off the cid.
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
            // "_t" is the number of characters after the first comma of the target, and it is
            // stored only for target types 0 and 1. For example, the target "12,50" gives 5 - 2 -
            // 1 = 2.
            if (cursor.getInt(4) <= 1 && cursor.getString(5).contains(",")) {
                ret.put(cid + "_t", (cursor.getString(5).length() - cursor.getString(5).indexOf(",") - 1) + "");
            }
        }
        cursor.close();
        writeObject(ret, program.getProperty().getStringProperty("key", "") + ".codes");
        Log.i("sport_ii", "LoadedCodes-Objects #" + ret.size() + " stored in cache");
        return ret;
    }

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
            // The progress counter starts at 1 and only advances while a dialog is given.
            if (progress != null) {
                index2 = index + 1;
                progress.setProgress(index);
            } else {
                index2 = index;
            }
            String gcl = (String) it.next();
            String[] arr = gcl.split(">>");
            // Only "group>>subgroup>>lesson" keys are used, so the version, cid and suffixed keys
            // of the code table are skipped here.
            if (arr.length == 3) {
                String code = (String) codeToDescr.get(gcl);
                String eids = "";
                Cursor cursor = getDB().rawQuery("SELECT _id, agemin, agemax, male FROM LESSONS  WHERE program_id=" + program.getId() + " AND lessongroup=? AND lessonsubgroup=?  AND lesson=?", new String[]{arr[0], arr[1], arr[2]});
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToNext();
                    String lid = cursor.getInt(0) + "";
                    eids = eids + " " + lid;
                    // map every age of the lesson's range (capped at 100) and gender to the lesson id
                    for (int j = cursor.getInt(1); j <= Math.min(cursor.getInt(2), 100); j++) {
                        // male 0 writes only "W" keys, 1 writes only "M" keys, and 2 writes both.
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
                    // This is the reverse lookup, from "L" plus the lesson id back to the code.
                    ret.put("L" + lid, code);
                }
                // The code maps to all of its lesson ids, each preceded by a space, e.g. " 7 12".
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

    public ArrayList<Lesson> loadLessons(Program program, Program displayProgram, int age, boolean male, int nL, Person person, HashSet<String> set) {
        return loadLessons(program, displayProgram, age, male, nL, person, true, set);
    }

    public ArrayList<Lesson> loadLessons(Program program, Program displayProgram, int age, boolean male, int nL, Person person, boolean history, HashSet<String> set) {
        int i;
        this.allUserLessons = new ArrayList();
        // A negative age drops the age and gender filter, so every lesson of the program is
        // loaded.
        String query = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + program.getId() + " " + (age >= 0 ? " AND agemin<=" + age + " AND " + age + "<=agemax  AND (male=" + (male ? "1" : "0") + " OR male=2) " : "") + " ORDER BY lessongroup, lessonsubgroup, lesson, male, agemin ";
        // The remembered lesson is looked up under the selected program's id, even when another
        // program is being loaded.
        Integer selected = person == null ? null : (Integer) person.getSettings().get("SELECTEDLESSON" + selectedProgram().getId());
        int selectedLessonId = selected != null ? selected.intValue() : -1;
        Lesson selectedLesson = null;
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
        // History and status are only computed when the loaded program is also the display program
        // and a person is given.
        if (!(program != displayProgram || person == null)) {
            for (Lesson less2 : this.allUserLessons) {
                less2.setChildrenList(loadHistory(less2, program, nL, person));
            }
            program.resetStatus();
            program.calculateStatus(person, getToday(), person.isMale(), set);
            if (program == this.selectedProgram) {
                // In "GUL" mode the lessons keep the order of the query.
                if (!"GUL".equals(this.displayMode)) {
                    Collections.sort(this.allUserLessons, new SportyComparator(this.displayMode));
                }
                program.setItemState("HIDDEN", person);
                program.setItemState("DIA", person);
                this.selectedSportyDisplay = program.generateDisplayList(this.allUserLessons, this.displayMode, selectedLessonId);
                this.selectedLesson = selectedLesson;
                // If the fallback path fails, the exception is swallowed, and the selected lesson
                // may stay null.
                if (this.selectedSportyDisplay == null || this.selectedLesson == null) {
                    // fall back to the first lesson of the first display entry
                    try {
                        this.selectedSportyDisplay = (SportyDisplay) ((SportyDisplay) ((SportyDisplay) program.getDisplayList().get(0)).getDisplayList().get(0)).getDisplayList().get(0);
                        this.selectedLesson = this.selectedSportyDisplay.findLesson(new int[]{0, 0, 0}, 2);
                    } catch (Throwable th) {
                    }
                }
            }
        }
        // This returns the shared field, so the next load replaces the list that callers hold.
        return this.allUserLessons;
    }

    public ArrayList<Lesson> loadLessonsForSelectedPerson(Person person, boolean history) {
        this.intervallist = IntervallList.loadList(selectedProgram().getId(), person.getId(), this);
        return loadLessons(this.selectedProgram, this.selectedProgram, person.getAge(this.selectedProgram.getAgeMode(), getToday()), person.isMale(), 0, person, history, null);
    }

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

    public ArrayList<Lesson> loadLessonsForSelectedPerson(Person person, HashSet<String> set) {
        if (person == null) {
            return loadLessonsForSelectedPerson();
        }
        this.intervallist = IntervallList.loadList(selectedProgram().getId(), person.getId(), this);
        return loadLessons(this.selectedProgram, this.selectedProgram, person.getAge(this.selectedProgram.getAgeMode(), getToday()), person.isMale(), 0, person, set);
    }

    public ArrayList<Person> loadPersons() {
        this.persons = new ArrayList();
        this.personMap = new Hashtable();
        SQLiteDatabase db = getDB();
        int i;
        Person p;
        // Rows whose properties contain "eds=" are left out. NULL properties need their own test
        // because NOT LIKE on NULL is not true in SQL.
        Cursor cursor = db.rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS WHERE properties NOT LIKE '%eds=%' OR properties ISNULL ORDER BY name, birthday", new String[0]);
        // An empty table clears the selected person.
        if (cursor.getCount() == 0) {
            this.selectedPerson = null;
        }
        for (i = 0; i < cursor.getCount(); i++) {
            cursor.moveToNext();
            p = Person.fromDB(cursor, this);
            this.persons.add(p);
            // Settings come from a per-person file named by the person's id.
            p.setSettings((Hashtable) readObject("PERSON" + p.getId() + ".bin"));
            this.personMap.put(new Integer(p.getId()), p);
        }
        cursor.close();
        return this.persons;
    }

    public Hashtable<Integer, Person> getPersonMapForSync(boolean includeExaminer) {
        // The map is built only once, so includeExaminer on later calls has no effect until it is
        // reloaded.
        if (this.personMapForSync == null) {
            loadPersonsForSync(includeExaminer);
        }
        return this.personMapForSync;
    }

    public Hashtable<Integer, Person> loadPersonsForSync(boolean includeExaminer) {
        // With examiners included, there is no filter and every row is loaded.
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

    public void removePerson(Program program, ProgressDialog progress, ExaminerLessonsActivity examinerLessonsActivity) {
        if (progress != null) {
            setText(getString(R.string.exam_load_info6), progress, examinerLessonsActivity);
        }
        // Examiner persons are loaded for this program only if none are held yet.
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
                // The person's settings file and lesson rows are removed before the person rows
                // themselves are deleted.
                getApplicationContext().deleteFile("PERSON" + p.getId() + ".bin");
                getDB().execSQL("DELETE from ATH2LES where program_id=" + program.getId() + " and athelics_id=" + p.getId());
            }
            String key = program.getProperty().getStringProperty("key", "");
            // This removes every "eds=" row whose properties contain "=" followed by the key
            // anywhere, not only the persons iterated above.
            getDB().execSQL("DELETE FROM ATHLETICS WHERE properties LIKE '%eds=%' AND properties LIKE ? ", new Object[]{"%=" + key + "%"});
            // Both caches are emptied so that no deleted person stays reachable through them.
            getExaminerPerson().clear();
            getExaminerPersonMap().clear();
            deleteFile(key + ".sect");
            deleteFile(key + ".grop");
            deleteFile(key + ".grop2");
            deleteFile(key + ".stopw");
        }
    }

    /**
     * This fills examinerPersonMap but returns the list without storing it; the caller assigns it.
     */
    public ArrayList<Person> loadPersons(Program program) {
        String where = " WHERE properties LIKE '%eds=%' AND properties LIKE ? ";
        ArrayList<Person> ret = new ArrayList();
        this.examinerPersonMap = new Hashtable();
        // A person belongs to the program when its properties contain "=" plus the program key.
        Cursor cursor2 = getDB().rawQuery("SELECT _id, name, activeperson, defaultsports, strftime('%Y-%m-%d', birthday), male, properties FROM ATHLETICS" + where + " ORDER BY name, birthday", new String[]{"%=" + program.getProperty().getStringProperty("key", "") + "%"});
        int i = 0;
        while (i < cursor2.getCount()) {
            String eds;
            cursor2.moveToNext();
            Person p = Person.fromDB(cursor2, this);
            ret.add(p);
            p.setSettings((Hashtable) readObject("PERSON" + p.getId() + ".bin"));
            Property prop = new Property(p.getProperties());
            // Persons without an "eds" value are still returned, but they are not put in the map.
            // A repeated "eds" value keeps the last person read.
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
     * This returns null when the file cannot be opened or read, and an empty string for an empty
     * file.
     */
    public String loadLocalFile(String fileName) {
        String ret = null;
        try {
            FileInputStream in = openFileInput(fileName);
            byte[] b1 = new byte[1000];
            String content = "";
            while (true) {
                int l = in.read(b1);
                if (l <= 0) {
                    break;
                }
                content = content + new String(b1, 0, l);
            }
            in.close();
            ret = content;
        } catch (IOException e) {
        }
        return ret;
    }

    public boolean saveLocalFile(String filename, String content) {
        boolean ret = false;
        try {
            // Mode 0 writes a private file and replaces any existing content. A write error gives
            // false.
            FileOutputStream out = openFileOutput(filename, 0);
            out.write(content.getBytes());
            out.close();
            ret = true;
        } catch (IOException e) {
        }
        return ret;
    }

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
                            prog.nlsMap.put(data_array[0], current);
                        }
                    }
                    if (data_array.length == 2 && current != null) {
                        // Underscores become spaces on both sides, e.g. "Start_Page==>Start_Seite"
                        // gives "Start Page" mapped to "Start Seite".
                        current.put(data_array[0].replace('_', ' '), data_array[1].replace('_', ' '));
                    }
                }
            }
        }
    }

    public void loadProgramReports(Program prog) {
        prog.setReports(Report.getReports(prog));
    }

    public void loadProgramProps(Program prog) {
        String key = prog.getProperty().getStringProperty("key", null);
        if (key != null) {
            String str = loadLocalFile(key + ".prop");
            if (str != null) {
                // Entries are separated by "@info@", and each must be exactly "name@value". Any
                // other number of "@" is skipped.
                for (String command : str.split("@info@")) {
                    String[] data = command.split("@");
                    if (data.length == 2) {
                        prog.addInfo(data[0], data[1]);
                    }
                }
            }
        }
    }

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
            // A program without a key is stored under the current time in milliseconds.
            this.programMap.put(p.getProperty().getStringProperty("key", "" + getToday().getTime()), p);
        }
        cursor.close();
        if (this.programs.size() > 0) {
            // Each reload selects the first program by name, replacing any earlier selection.
            this.selectedProgram = (Program) this.programs.get(0);
        }
        if (this.backupOnFirstRun) {
            try {
                saveProgramsAndPersons(this.programs, exportPersons());
                // The flag is cleared only after a successful backup, so a failed backup is tried
                // again on the next load.
                this.backupOnFirstRun = false;
            } catch (Throwable th) {
            }
        }
        // The table cache is cleared after programs are reloaded.
        Table.clearCache();
        updateProgramms();
        return this.programs;
    }
}
