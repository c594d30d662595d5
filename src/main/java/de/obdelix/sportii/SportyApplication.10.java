package de.obdelix.sportii;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import de.obdelix.sportii.lite.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;

public class SportyApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {

    private ArrayList<Person> examinerPerson;
    private Program selectedProgram;   // current selected program
    public String errorMsg;
    public HashSet<String> successMap;  // set of keys lessonId-success-personId to speed up search
    private Hashtable<String, String> examinerIds;  // maps internal lesson ids ("L" + id) to the external ids
    private Hashtable<String, String> examinerCodes;  // codes defined in profile, e.g. <cid>_m -> score mapping "code:value,..." for the Sportplatzdatei export
    public ArrayList<StopWatchData> stopWatch;

    /**
     * These formatters are shared and SimpleDateFormat keeps state, so use them from one thread at
     * a time.
     */
    public static SimpleDateFormat dDateOnly4 = new SimpleDateFormat("dd.MM.yyyy");
    public static SimpleDateFormat dDateAndTimeNDH = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    public static SimpleDateFormat dDateTimeStampPostNDHa = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
    public static SimpleDateFormat dDateOnly4HGN = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * This must be set before exporting or logging, since both read settings through it.
     */
    public static PersistentProperty globalProperty = null;

    // Helper: Search for filename and store info in Map as String to long[]
    // It prevents identic files to be shown (that are certainly a copy)
    private void findFile(String dir, String name, Hashtable<String, long[]> map, int depth, ArrayList<String> dejaVu) {
        // A name like "pre<...>post" matches any file starting with "pre" and ending with "post".
        // Any other name must match exactly, ignoring case.
        if (name.indexOf("<") >=0 && name.lastIndexOf(">") >= 0 && name.indexOf("<") < name.lastIndexOf(">"))
            findFileSTST(dir, name.substring(0,name.indexOf("<")), name.substring(name.lastIndexOf(">")+1), map, depth, dejaVu);
        else
            findFileEQ(dir, name, map, depth, dejaVu);
    }

    // equal
    private void findFileEQ(String dir, String name, Hashtable<String, long[]> map, int depth, ArrayList<String> dejaVu) {
        // Each level lowers depth by one. A depth of 1 lists only dir, because subdirectories are
        // entered with depth 0.
        if (depth <= 0) return;
        Log.d("FILE", dir);
        // These are prefix tests, so "/system" or "/etcetera" are excluded as well.
        if  (dir.startsWith("/sys")) return;
        if  (dir.startsWith("/proc")) return;
        if  (dir.startsWith("/acct")) return;
        if  (dir.startsWith("/cache")) return;
        if  (dir.startsWith("/etc")) return;
        if  (dir.startsWith("/dev")) return;
        String[] content = new File(dir).list();
        if (content != null) for (int i=0; i<content.length; i++) {
            if (name.compareToIgnoreCase(content[i]) == 0) {
                String path=(dir + "/" + content[i]);
                File f = new File(path);
                long[] timestamp = new long[]  { f.lastModified(), f.length() };
                // Last-modified time and length are concatenated as the copy key. The first path
                // found with a given key is kept and later ones are treated as copies.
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
        // Depth counts up from the caller's value. Only paths that list as directories are
        // written, so plain files never appear.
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

    public int exportSportplatzdatei(String location, ProgressDialog dialog, ExaminerLessonsActivity context, Program program, boolean inDirectory) {
        errorMsg = "NO ERROR";
        // Indexes 0 and 1 both write "1;". An index outside 0..4 throws, and the catch below
        // writes "-;" and falls back to version 1.
        String[] version = new String[]{"1;","1;","2;","3;","4;"};
        Date nu=new Date();
        StringWriter sw = new StringWriter();
        // The file version is set per program through its key.
        int version_idx = globalProperty.getIntProperty("fileVersion." + program.getProperty().getStringProperty("key",""), 0);
        try {
            sw.append(version[version_idx] + dDateAndTimeNDH.format(nu)+";\r\n");
        } catch (Throwable t) {
            sw.append("-;"+dDateAndTimeNDH.format(nu) + ";\r\n");
            version_idx = 1;
        }
        // The whole export is built in memory, header first, before any output is opened.
        int result = exportSportplatzdateiPrim(dialog, context, sw, program, version_idx);
        String end = sw.toString();
        try {
            Charset charset = null;
            try {
                String key = "prop6.v." + program.getProperty().getStringProperty("key","");
                // A program-specific global setting wins over the program's own prop6.v. If the
                // name is missing or unknown, charset stays null and the writer uses the platform
                // default encoding.
                charset = Charset.forName(globalProperty.getStringProperty(key, program.getProperty().getStringProperty("prop6.v", null)));
            } catch (Throwable t) {
                errorMsg = "0" + t.getMessage();
            }
            // The preference becomes a SimpleDateFormat pattern for "<TS>": "--LL--" is removed
            // and "--SP--" becomes a space, so "--SP--HH" turns into " HH".
            String filenameFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("exam_export_file", "_yyyy_MM_dd_HH_mm_ss");
            String substitute1 = filenameFormat.replace("--LL--", "");
            String substitute = substitute1.replace("--SP--", " ");
            SimpleDateFormat format = new SimpleDateFormat(substitute);
			String key = "prop3.v." + program.getProperty().getStringProperty("key","");
			String file = globalProperty.getStringProperty(key, program.getProperty().getStringProperty("prop3.v", null)).replace("<TS>", format.format(nu));
            FileOutputStream fos;
            Uri contentUri = null;
            if ("SHARE".equals(location)) {
                getApplicationContext().deleteFile(globalProperty.getStringProperty("sharefile", "xxx"));
                // The share file name is stored so the next share can delete it first.
                globalProperty.setStringProperty("sharefile", file);
                File folder = new File(getApplicationContext().getExternalFilesDir(null), file);
                fos = new FileOutputStream(folder);
                // The authority must match the FileProvider declared for the app, and the file
                // must lie in one of its configured paths.
                contentUri = FileProvider.getUriForFile(getApplicationContext(), "de.obdelix.sportii.provider", folder);
            } else if (location.startsWith("content:/")) {
                ParcelFileDescriptor contentDescriptor = getContentResolver().openFileDescriptor(Uri.parse(location), "w");
                fos = null;
                if (contentDescriptor != null)
                    fos = new FileOutputStream(contentDescriptor.getFileDescriptor());
            } else {
                // With inDirectory, location is a folder and the generated name is appended.
                // Otherwise location is the complete file path.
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
                // The content goes in EXTRA_TEXT as well, so receivers that ignore the stream
                // still get it.
                intent.putExtra(Intent.EXTRA_TEXT, end);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sport-ii-APP: " + file);
                intent.setType("text/plain");
                // Without this grant the receiving app cannot open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                final Intent eintent = intent;
                try {
                    context.startActivity(Intent.createChooser(eintent, "Sport-ii R\u00fcckdatei"));
                } catch (Throwable t) {
                    errorMsg = "B" + t.getMessage();
                    Toast.makeText(getApplicationContext(), "" + t, Toast.LENGTH_LONG).show();
                }
            }
        } catch (IOException e) {
            // The stack trace goes to a file named by the current epoch milliseconds. If that file
            // can't be created, result keeps the line count and errorMsg keeps its earlier value.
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
        }
        return result;
    }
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
                // With file version above 1, paid persons get an "eds;bezahlt;<payed>" line. These
                // lines are buffered and appended after all result lines.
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
        // Only results containing "cid=" are exported, ordered by athlete.
        c = getDB().rawQuery("SELECT _id, lessons_id, athelics_id, timestamp, result, success, training FROM ATH2LES WHERE program_id=" + program.getId() +
                " AND result like '%cid=%'  ORDER BY athelics_id ASC", new String[0]);
        if (dialog != null) dialog.setMax(c.getCount());

        Hashtable<String, Hashtable<String, String>> mSports = new Hashtable<String, Hashtable<String, String>>(); // score mapping with cid_m as key
        // Without the feature at most 5 result lines are written. Skipped rows do not count
        // against the limit.
        int numberExports = !hasFeature("sportplatzdateiexport") ? 5 : 999999;
        for (int i=0; i<c.getCount() && numberExports > 0; i++) {
            c.moveToNext();
            Person p = pById.get(c.getInt(2));
            if (p == null) {
                if (dialog != null) dialog.setProgress(i);
                continue;
            }
            String result2_r = c.getString(4);
            String result2=result2_r.substring(0);
            // The stored result reads "<shown result>|<properties>": text before the first "|" is
            // the exported value, text after it is parsed as properties such as cid, exam and loc.
            String extra = result2.substring(result2.indexOf("|")+1);
            Property extraPp = new Property(extra);
            String result1 = result2.substring(0,result2.indexOf("|"));
            Property ppPerson = new Property(p.getProperties());
            String eds = ppPerson.getStringProperty("eds", null);
            String neu = ppPerson.getStringProperty("new", null);
            String cscode = extraPp.getStringProperty("cid", null);

            // Rows are skipped when the person has no eds or the result has no cid. They still
            // advance the progress bar.
            if (eds == null || cscode == null) {
                if (dialog != null) dialog.setProgress(i);
                continue;
            }

            // A bracketed score such as "12,5 [3]" is looked up by "3" in the "<cid>_m" mapping.
            // Without a matching code the whole text, brackets included, is exported.
            int posResult1 = result1.indexOf("[");
            if (posResult1 >= 0) {
                // ask if we have a mapping for the score
                String score = result1.substring(posResult1 + 1, result1.indexOf("]"));
                Hashtable<String, String> mMapping = mSports.get(cscode+"_m");
                if (mMapping == null) {
                    mMapping = new Hashtable<String, String>();
                    String mapping = examinerCodes.get(cscode+"_m");
                    if (mapping != null) {
                        // A mapping "A:3,B:2" is stored inverted as 3→A and 2→B. Entries whose
                        // colon is missing or first are dropped.
                        String []t2 = mapping.split(",");
                        for (int k=0; k<t2.length; k++) {
                            int p1 = t2[k].indexOf(":");
                            if (p1 > 0)
                                mMapping.put(t2[k].substring(p1+1), t2[k].substring(0,p1));
                        }
                    }
                    // The mapping is cached per cid for this run, even when empty, so
                    // examinerCodes is read once per cid.
                    mSports.put(cscode+"_m", mMapping);
                }
                String code = mMapping.get(score);
                result1 = code != null ? code : result1;
            } else if ("nicht ok".equals(result1)) {
                result1 = "0";
            }

            // Each line is eds;cid;result;[hexpps values;]date;exam;loc, plus the new-person
            // fields when "new" is true. The return value counts these lines.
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
                // The first name runs from after ", " up to " (9", so the name must look like
                // "Lastname, Firstname M (9...)".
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

    public HashSet<String> getSuccessMap(Program program, Person p, HashSet<String> set) {
        // A given set is extended rather than cleared. The set also becomes successMap.
        if (set == null) set = new HashSet<String>();
        // get all success flags and generate map
        String select = "SELECT _id, lessons_id, athelics_id, success FROM ATH2LES WHERE program_id="+program.getId() +
                (p==null?"":(" and athelics_id=" + p.getId())) +
                "  GROUP BY lessons_id,athelics_id,success";
        Cursor c = getDB().rawQuery(select, new String[0]);
        for (int row=0; row<c.getCount(); row++) {
            c.moveToNext();
            // A key reads "<external lesson id>-<success>-<athlete id>". An unmapped lesson gives
            // "null" as its first part.
            String key = examinerIds.get("L"+c.getString(1)) + "-" + c.getString(3) + "-" + c.getString(2);
            set.add(key);
        }
        c.close();
        this.successMap = set;
        return set;
    }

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
        try {
            // The prop4.v date "dd.MM.yyyy HH:mm:ss" is renamed with underscores, so each
            // configured date gets its own log file. An unparsable date writes nothing.
            java.util.Date date1 = dDateAndTimeNDH.parse(date);
            String fileName = dDateTimeStampPostNDHa.format(date1)+".txt";
            File f = Environment.getExternalStoragePublicDirectory("Sport-Ii");
            f.mkdirs();
            String file = f + "/" + fileName;
            File f1 = new File(file);
            // "rwd" writes content through to storage on each write. The seek to the end makes
            // every call append one line.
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

  public ArrayList<StopWatchData> loadStopWatch(Program program) {
        // Once stopWatch is set, the program argument is ignored and the cached list is returned.
        ArrayList<StopWatchData> stopWatch1 = this.stopWatch;
        if (stopWatch1 == null) {
            StopWatchData.NUM_RUNNING++;
            // Loading counts one running instance, plus one for each watch saved while running.
            stopWatch1 = (ArrayList<StopWatchData>) readObject(program.getProperty().getStringProperty("key","") + ".stopw");
            stopWatch1 = stopWatch1 == null ? new ArrayList<StopWatchData>() : stopWatch1;
            // check if we need to count the stopwatch
            for (StopWatchData sw : stopWatch1)
                if (sw.isRunning())
                    StopWatchData.NUM_RUNNING++;
        }
        return stopWatch1;
    }

    public void writeStopWatch() {
        if (stopWatch != null)
            writeObject(stopWatch, selectedProgram.getProperty().getStringProperty("key", "") + ".stopw");
    }

    public void addToStopWatch(Person p, Lesson l, Program prog, String text, String id, String XXXLength, String att1, String att2, String att3, String att4) {
        stopWatch = loadStopWatch(prog);
        String s = "1";
        String pref1="1";
        String pref2="3";
        // Ids R, S, C and H have their own preference keys with default lengths 400, 50, 5000 and
        // 1. X uses the caller's length. Other ids read the keys "1" and "3".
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
        // Only digits, commas and dots are kept and commas become dots, so "2,5 km" gives 2.5.
        // Text that still fails to parse falls back to the default plus ".0".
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
        int roundmode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("roundmode", "0"));
        // The round mode preference indexes R.array.roundMode. Both the index and its label go to
        // the watch.
        String roundmodes = ""+this.getResources().getTextArray(R.array.roundMode)[roundmode];
        StopWatchData sw = new StopWatchData(p, prog, l, text, value, first, XXXLength, att1, att2, att3, att4, roundmode, roundmodes);
        sw.setCurrentTime(System.currentTimeMillis());
        stopWatch.add(sw);
    writeStopWatch();
    }

}
