package de.obdelix.sportii.sync;

import android.database.Cursor;

import de.obdelix.sportii.Program;
import de.obdelix.sportii.Property;
import de.obdelix.sportii.SportyApplication;
import de.obdelix.sportii.SportyConstants;
import de.obdelix.sportii.SportyMaintain;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/** 
 * Data for a program with exam and location definitions.
 */
public class BtDataProgramExam extends BtData implements SportyConstants {
    /**
     * Global class ID.
     */
    private static final long serialVersionUID = 5924397977551802199L;

    /** Name of the program */
    private String mName;
    /** Key of the program */
    public String mKey;
    /** flag indicating if new program should be created */
    private boolean mCreate;
    /** lession content */
    public String mContent;
    /** Exam definition content */
    private String mExams;
    /** location definition content */
    private String mLocs;

    /**
     * Create program data.
     * @param name program name
     * @param create flag indicating that the program should be created
     * @param exams exam definition content
     * @param locs location definition content
     */
    public BtDataProgramExam(String name, boolean create, String exams, String locs) {
        mName = name;
        mCreate = create;
        mExams = exams;
        mLocs = locs;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#check(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean check(SportyApplication context, Property ctx, BtDataResult result) {
        // The id from an earlier item must not survive; after this removal a failed lookup leaves
        // no "programid" for executeTrue.
        ctx.removeProperty("programid");
        Cursor c = context.getDB().rawQuery("select _id from PROGRAMS where  name=?;",
                new String[] { mName });

        // Only a single exact name match counts. No rows and several programs with the same name
        // both return false.
        if (c.getCount() == 1) {
            c.moveToNext();
            ctx.setIntProperty("programid", c.getInt(0));
            c.close();
            return true;
        }

        c.close();
        return false;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeTrue(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeTrue(SportyApplication context, Property ctx, BtDataResult result) {
        // Merges content only for a create request with content. The exam and location files are
        // handled separately, even without content.
        if (mCreate) {
            if (mContent != null) {

                Program program = null;
                for (Program p : context.getPrograms()) {
                    // Uses the id stored by check. Without it the default -1 is compared, and if
                    // no program matches, the item is counted as skipped.
                    if (p.getId() == ctx.getIntProperty("programid", -1)) {
                        program = p;
                    }
                }

                if (program == null) {
                    result.addMessage("SKIPPED Program " + mName);
                    result.skipped++;
                } else {

                    // so wenn mCreate = true ist, dann mit dem bisherigen Code wie
                    // gehabt die Programmdaten lesen
                    Program newProgram = new Program(program.getId(), program.getName(), program.getProperty().getProperty(), context);
                    // The stored lessons go into a separate Program with the same id, name and
                    // properties. Its maintain list is set on the context with the original
                    // program before the received content is applied.
                    context.loadLessons(program, newProgram, -1, false, 0, null, null);
                    context.setMaintainProgram(program);
                    context.setSportyMaintain(newProgram.generateMaintainList(null, -999));
                    ArrayList<String> lang = new ArrayList<String>();
                    ArrayList<SportyMaintain> maintain = new ArrayList<SportyMaintain>();
                    context.getSportyMaintain().collectLessons(true, lang, maintain);

                    // The received content is parsed into a new maintain list of the existing
                    // program and written with doPersist. The programs are then reloaded.
                    SportyMaintain m = program.generateMaintainList(null, 0);
                    context.loadProgramFromString(program, m, mContent);

                    m.doPersist(context, true);

                    context.loadPrograms();
                    result.addMessage("Program " + mName + " merged!");
                }
            }
            // Files are written only with a key, and only when the key plus ".exam" has no
            // directory part. Each part is written only when it is non-null.
            if (mKey != null && isPlainFileName(mKey + ".exam")) {
                // speichern des exams vorerst nur dann, wenn auch etwas vorhanden ist
                if(mExams != null)
                    context.saveLocalFile(mKey + ".exam", mExams);

                // speichern der location vorerst nur dann, wenn auch etwas vorhanden ist
                if(mLocs != null)
                    context.saveLocalFile(mKey + ".locs", mLocs);
            }
        }
        return true;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#executeFalse(de.obdelix.sportii.SportyApplication, de.obdelix.sportii.Property, de.obdelix.sportii.sync.BtDataResult)
     */
    @Override
    public boolean executeFalse(SportyApplication context, Property ctx, BtDataResult result) {
        // Two independent paths: content creates a program locally, and a key downloads one. Both
        // can run for the same item.
        if (mCreate) {

            if (mContent != null) {
                // Wir speichern erstmal das Programm und erhalten die generierte ID
                context.getDB().execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, 'edit=1');",
                        new Object[] { mName });
                // last_insert_rowid() returns the rowid of the latest insert on this connection,
                // so it must follow the INSERT with no other insert between them.
                Cursor c = context.getDB().rawQuery("select last_insert_rowid();", new String[]{});
                c.moveToNext();
                int newProgramId = c.getInt(0);
                Program program = new Program(newProgramId, mName, "edit=1", context);
                c.close();
                ctx.setIntProperty("programid", newProgramId);

                // Hier wird der Inhalt in das Programm geladen
                SportyMaintain m = program.generateMaintainList(null, 0);
                // Content is loaded before the key test because it may carry its own key. A key is
                // generated only when none arrived.
                context.loadProgramFromString(program, m, mContent);
                // Programm ohne Key bekommt einen generierten Key
                if (program.getProperty().getStringProperty("key", null) == null) {
                    // Time in milliseconds, "X", then a random number from 0 to 9999. For example,
                    // time 12345 and random 678 give "12345X678".
                    String key = new Date().getTime() + "X" + ((int)(Math.random() * 10000));
                    program.getProperty().setStringProperty("key", key);
                }

                m.doPersist(context, true);

                context.loadPrograms();
                result.addMessage("Program " + mName + " created!");
            }

            // Eine zweite Möglichkeit ist, dass mKey != null ist - dann wird ein fertiges Programm aus dem Internet
            // geladen.
            if (mKey != null) {
                ArrayList<String> propsString = null;
                try {
                    // Any download failure is swallowed and propsString stays null. Then no
                    // program is inserted, but the reload, the message and the file writes below
                    // still follow.
                    propsString = context.executeHttpGet("sport-ii.txt");
                } catch (Exception e) {
                    // do nothing special here - if it does not work it is null
                }
                if (propsString != null) {
                    Iterator<String> propsIt = propsString.iterator();
                    boolean bFound = false;
                    // das folgende while wird ausgeführt, solange einträge in der Liste vorhanden sind und bFound == false ist
                    // ist bFound am Schluss noch immer false, so ist dieser Key nicht gefunden worden
                    while (propsIt.hasNext() && !bFound) {
                        String actLine = propsIt.next();
                        // Each listing line is parsed as a property string, and its "key" entry is
                        // compared with mKey.
                        Property actProgramProperties = new Property(actLine);
                        String actKey = actProgramProperties.getStringProperty("key", "");
                        // hier wird geprüft, ob Programm mit entsprechendem Key gefunden wurde und ob program version passt
                        if (mKey.equals(actKey)
                                && actProgramProperties.getIntProperty("siimin", 0) <= SportyApplication.sportIiVersion
                                && SportyApplication.sportIiVersion <= actProgramProperties.getIntProperty("siimax", 999)
                        ) {

                            // jetzt das Programm in die datenbank schreiben
                            context.getDB().execSQL("INSERT INTO PROGRAMS (name, properties1) VALUES (?, ?);",
                                    new Object[] { mName, actLine });
                            // die gerade generierte Programm-ID erfahren
                            Cursor c = context.getDB().rawQuery("select last_insert_rowid();", new String[]{});
                            // The new id must be read right after the INSERT; readDataFile
                            // attaches the downloaded program data to it.
                            c.moveToNext();
                            int newProgramId = c.getInt(0);
                            c.close();
                            // dann noch die Info-Files zum Programmkey laden...
                            context.doLoadInfoFiles(mKey);
                            // und das Sprach-File laden...
                            context.doLoadLanguage(mKey);
                            // und die Report-Files laden
                            context.doLoadReportFiles(mKey);
                            // die Programmdaten
                            context.readDataFile(mKey + ".txt", null, newProgramId);
                            // Ends the loop after the first accepted line.
                            bFound = true;
                        } // end if (versucht zu finden ob wir das gesuchte Programm hier gefunden haben)
                    } // end while (!bFound && propsIt.hasNext())
                } // end if (propsString != null)

                context.loadPrograms();
                result.addMessage("Program " + mName + " loaded!");

                // Runs whether or not a matching listing line was found. It uses the same
                // plain-name rule as executeTrue.
                if (isPlainFileName(mKey + ".exam")) {
                    // speichern des exams vorerst nur dann, wenn auch etwas vorhanden ist
                    if(mExams != null)
                        context.saveLocalFile(mKey + ".exam", mExams);

                    // speichern der location vorerst nur dann, wenn auch etwas vorhanden ist
                    if(mLocs != null)
                        context.saveLocalFile(mKey + ".locs", mLocs);
                }
            }

        }
        return true;
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#toString()
     */
    @Override
    public String toString() {
        return toString("BtDataProgram(" + mName + ")");
    }

    /**
     * Check that a name denotes a single file without any directory part.
     * @param name file name
     * @return true if the name has no directory part
     */
    private static boolean isPlainFileName(String name) {
        // File.getName keeps only the part after the last separator, so equality means there is
        // none. For example, "abc.exam" passes, while "x/abc.exam" yields "abc.exam" and fails.
        return name.equals(new File(name).getName());
    }

    /* (non-Javadoc)
     * @see de.obdelix.sportii.sync.BtData#getDescription(de.obdelix.sportii.SportyApplication, boolean)
     */
    @Override
    public String getDescription(SportyApplication p, boolean remote) {
        return mName;
    }

}
