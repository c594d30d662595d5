package de.obdelix.sportii;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import de.obdelix.sportii.sync.BluetoothClient;
import de.obdelix.sportii.sync.BluetoothServer;
import de.obdelix.sportii.sync.BtSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class SportyApplication extends Application implements SportyConstants, SharedPreferences.OnSharedPreferenceChangeListener {

    public static PersistentProperty globalProperty = null;
    private Program selectedProgram=null;

    protected Object currentImportData;
    protected Object newImportData;

    // Hashtable to manage persons
    private Hashtable<Integer, Person> personMap;

    /*
     * Used for synchronizing data with Bluetooth device
     *
     * @see BtSettings
     */
    public BtSettings syncSettings;
    public BluetoothAdapter mBluetoothAdapter = null;
    public BluetoothServer mBtServer = null;
    public BluetoothClient mBtClient = null;
    public Handler mHandler = null;



  @SuppressLint("SimpleDateFormat")
  public static SimpleDateFormat dDateAndTimeNDH = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");



    /**
     * Each data line needs at least eight non-empty ";" columns: agemin; agemax; male; group;
     * subgroup; lesson; lesson group; duration. An empty column throws on charAt(0). Returns true
     * if descProvided was passed in as true or any "#" line set the program name.
     */
    public boolean readProgram(Program program,
			    SportyMaintain sporty, boolean descProvided,
			    BufferedReader br) throws IOException {
		int maxgroups = 3;
		if ( hasFeature("readprog")) {
			maxgroups = 9999999;
		}
		String line;
		// maxgroups counts every line read, including "#" and short lines. Without the "readprog"
		// feature only the first three lines are read.
		while ( ((line = br.readLine()) != null) && (maxgroups-- > 0)) {
			line = line.trim();
			// Lines of two characters or fewer are skipped but still count against maxgroups.
			if ( line.length() > 2 ) {
				if ( line.charAt(0) == '#' ) {
					line = "name="+line.substring(1).trim();
					program.getProperty().setProperty(line);
					program.setName(program.getProperty().getStringProperty("name", program.getName()));
					descProvided = true;
				} else {
					String[] cols = line.split(";");
					for (int i = 0; i < cols.length; i++) {
						// A column starting with a quote loses its first and last characters, e.g.
						// 'Abc' becomes Abc.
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
					// Each line adds its own chain: group, subgroup, lesson, gender, then the
					// suggested lesson. Equal groups on different lines are not merged here.
					SportyMaintain elem1 = sporty.addChild(new SportyMaintain(sporty, gruppe));
					SubGroup uegruppe = new SubGroup(cols[4]);
					SportyMaintain elem2 = elem1.addChild(new SportyMaintain(elem1, uegruppe));
					Lektion lektion = new Lektion(cols[5]);
					SportyMaintain elem3 = elem2.addChild(new SportyMaintain(elem2, lektion));
					Geschlecht geschlecht = new Geschlecht(male);
					SportyMaintain elem4 = elem3.addChild(new SportyMaintain(elem3, geschlecht));
					// Id -1 marks a lesson that is not yet stored.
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
        return personMap;
    }

    public int getBtSleepTime() {
        // Time to wait during Bluetooth synchronization
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string in milliseconds-or-units as the caller expects. A
        // non-numeric value throws NumberFormatException.
        return Integer.valueOf(preferences.getString("synchon_sleep_time", "100"));
    }

    /**
     * Only drops the references. Nothing here closes connections or stops threads.
     */
    public void stopBtSession() {
        syncSettings = null;
        mBluetoothAdapter = null;
        mBtServer = null;
        mBtClient = null;
        mHandler = null;
    }

	/**
	 * Copies each selected property value into target. The value comes from actualValues first,
	 * then globalProperty's per-key value, then the program's ".v", then "F". Properties must be
	 * numbered without gaps: the loop stops at the first missing "propN.n".
	 */
	public static void copyPropsProps(Property target, String aktuelleIds,  Program program,  Property actualValues ) {
		if ( program.getProperty().getStringProperty("prop0.n", null) == null ) {
			return;
		}
		if ( aktuelleIds == null ) {
			// With no id list, only properties 0..9 are copied.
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


    public static void addPropertyFields(Dialog dialog, Program program, Property properties, String aktuelleIds, View.OnClickListener l, boolean hide) {
        addPropertyFields("prop", dialog, program, program.getProperty(), properties, aktuelleIds, l, hide, "", 0);
    }

    /**
     * The dialog must be an AlertDialog. Each shown property becomes a view whose id is its index
     * i, and handlePropertyFields finds it again by that id.
     */
    public static void addPropertyFields(final String pn, final Dialog dialog, Program program, Property defaultProperties, Property actualProperties, String aktuelleIds, View.OnClickListener l, boolean hide, String compareIds, final int hId) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        if (defaultProperties.getStringProperty(pn + "0.n", null) == null) {
            return;
        }
        LinearLayout propligen = (LinearLayout) dialog.findViewById(R.id.propslist);
        if (propligen == null) {
            return;
        }
        // Ids are wrapped in commas so that "1" cannot match inside "10". With no list, only
        // properties 0..12 are shown.
        if (aktuelleIds == null) {
            aktuelleIds = ",0,1,2,3,4,5,6,7,8,9,10,11,12,";
        } else {
            aktuelleIds = "," + aktuelleIds + ",";
        }
        if (compareIds == null) compareIds = "";
        compareIds = compareIds.trim();
        TextWatcher watcher = null;
        // compareIds is a comma list of view ids whose texts must all be non-empty and pairwise
        // different. Otherwise those fields turn red and the positive button is disabled.
        if (compareIds.length() > 0) {
            final String fcompareIds = compareIds;
            watcher = new TextWatcher() {
                public String compString = fcompareIds;

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String[] comps = compString.split(",");
                    String equals = ",";
                    boolean invalidCompares = false;
                    for (int i = 0; i < comps.length; i++) {
                        if (comps[i].length() > 0) {
                            String actTxt = ((EditText) dialog.findViewById(Integer.valueOf(comps[i]))).getText().toString().trim();
                            for (int j = 0; j < comps.length; j++) {
                                if (comps[j].length() > 0 && j != i) {
                                    if (actTxt.equals(((EditText) dialog.findViewById(Integer.valueOf(comps[j]))).getText().toString())) {
                                        // Records each clashing pair, e.g. fields 0 and 1 equal
                                        // give ",,0,1,1,0,", so both are looked up as ",i," below.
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
                // A property with a nonzero ".i" value is shown only when hide is true.
                if (!((defaultProperties.getIntProperty(pn + i + ".i", 0) != 0) && (!hide))) {
                    String type = defaultProperties.getStringProperty(pn + i + ".t", "B").toUpperCase();
                    String defaultValue = defaultProperties.getStringProperty(pn + i + ".v", "");
                    String actualValue = actualProperties.getStringProperty(pn + i + ".v", defaultValue);
                    // The key-suffixed value, as written by handlePropertyFields with hasNewValue,
                    // wins over the plain ".v" value, which in turn wins over the program default.
                    actualValue = actualProperties.getStringProperty(pn + i + ".v." + program.getProperty().getStringProperty("key", ""), actualValue);
                    if ("B".equals(type)) {
                        CheckBox cbox = new CheckBox(dialog.getContext());
                        cbox.setId(i);
                        cbox.setText(program == null ? propName : program.getTranslation(propName));
                        cbox.setChecked("T".equalsIgnoreCase(actualValue));
                        if (l != null) {
                            cbox.setOnClickListener(l);
                        }
                        propligen.addView(cbox);
                        cbox.setEnabled(SportyApplication.getInstance().isInputEnabled());
                    }
                    if ("I".equals(type)) {
                    }
                    if ("T".equals(type)) {
                        TextView txt = new TextView(dialog.getContext());
                        txt.setText(program == null ? propName : program.getTranslation(propName));
                        propligen.addView(txt);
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
                        propligen.addView(eText);
                        // compareIds is not wrapped in commas here, so an id only gets the watcher
                        // if the caller wrote it as ",1,2,".
                        if ((watcher != null) && (compareIds.indexOf("," + i + ",") > -1)) {
                            eText.addTextChangedListener(watcher);
                        }
                        eText.setEnabled(SportyApplication.getInstance().isInputEnabled());
                    }
                }
            }
            propName = defaultProperties.getStringProperty(pn+(++i)+".n",null);
        }
        if ( propligen.getChildCount()> 0) {
            propligen.setVisibility(View.VISIBLE);
        }
        AlertDialog ld = (AlertDialog) dialog;
        if (ld.getButton(AlertDialog.BUTTON_POSITIVE) != null) ld.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(SportyApplication.getInstance().isInputEnabled());
        if (ld.getButton(AlertDialog.BUTTON_NEGATIVE) != null) ld.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(SportyApplication.getInstance().isInputEnabled());
        // The neutral button opens the help text from string resource hId. An hId of 0 means no
        // help.
        if ((ld.getButton(AlertDialog.BUTTON_NEUTRAL) != null) & (hId != 0)) {
            ld.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SportyApplication.getInstance().showHtmlDialog(SportyApplication.getInstance().getApplicationContext(), SportyApplication.getInstance().getString(hId));
                }
            });
        }
    }

    public static void handlePropertyFields(Dialog dialog,  Program program,  Property properties, boolean hasNewValue, boolean self) {
		handlePropertyFields("prop", dialog, program, program.getProperty(), properties, hasNewValue, self );
	}

	public static void handlePropertyFields(String pn, Dialog dialog,  Program program,  Property defaultProperties,  Property actualProperties, boolean hasNewValue, boolean self ) {
		if ( defaultProperties.getStringProperty(pn+"0.n", null) == null ) {
			return;
		}
		LinearLayout propligen = (LinearLayout) dialog.findViewById(R.id.propslist);
		if ( propligen == null ) {
			return;
		}
		// Only ids 0..19 are read back, so properties with a higher index are shown but never
		// saved.
		for (int i = 0; i  < 20; i++) { // Assume max 20 properties
			View eView = propligen.findViewById(i);
			if ( eView != null ) {
				if ( ! ((defaultProperties.getIntProperty(pn+i+".i", 0)!=0) && ( !self)) ) {
					String type = defaultProperties.getStringProperty(pn+i+".t", "B").toUpperCase();
					if ( "B".equals(type) ) { // Boolean
						String value = "F";
						boolean value2 = ((CheckBox) eView).isChecked();
						if ( value2 ) {
							value = "T";
						}
						// With hasNewValue the value goes under the key-suffixed name, which
						// addPropertyFields reads first.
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


    @SuppressLint("UseSparseArrays")
    public ArrayList<String> loadAges(Program program, ArrayList<Object> distinctAges) {
        String sql;
        byte[] minmax = new byte[111];

        sql = "select agemin, agemax, male from LESSONS where program_id = ";
        sql += program.getId();
        sql += " group by agemin, agemax, male order by agemin, agemax, male ";
        Cursor c1 = getDB().rawQuery(sql, new String[0]);
        for (int i = 0; i < c1.getCount(); i++) {
            c1.moveToNext();
            // Only the upper end is clamped to 100. A negative age would index outside the array.
            int min = Math.min(c1.getInt(0),100);
            int max = Math.min(c1.getInt(1),100);
            minmax[min] |= START_FLAG;
            minmax[max] |= END_FLAG;
            distinctAges.add(new int [] {c1.getInt(0),c1.getInt(1),c1.getInt(2)} );
        }
        c1.close();
        return loadAgesPrim(minmax);
    }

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
        // Rows with male 2 match any requested gender.
        sql += male + ", 2)";
        // Only the lessongroup value is bound as a parameter. field is inserted into the SQL as
        // given.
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

        // female maps to 0 and male to 1. If neither is selected, both are searched.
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



    private static byte START_FLAG = 1;
    private static byte END_FLAG = 2;

    /**
     * Builds age-range labels from a 111-slot flag array (index = age). Only slots 0..100 are ever
     * set, so the scan can run past 100 on zeros. An all-zero array gives an empty list. Example:
     * rows 0-9 and 10-19 set [0]=1, [9]=2, [10]=1, [19]=2 and give "0-9", "10-19".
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
            // True when the slot holds only START_FLAG: the range ends one age before it and the
            // next range starts there. Example: rows 0-20 and 10-30 make slot 10 a start, so the
            // first label is "0-9".
            if ((hlp | START_FLAG) == START_FLAG) {
                report.add(startPos + "-" + (endSearchPos-1));
            } else {
                // The slot carries END_FLAG, so it belongs to this range and the next search
                // starts one slot after it.
                report.add(startPos + "-" + endSearchPos);
                endSearchPos++;
            }
            startPos = endSearchPos;
            // Skip empty slots up to the next range start
            boolean abIf = false;
            // abIf stops the skip once it reaches the last flagged slot, so the outer loop ends
            // instead of emitting a range made only of trailing zeros.
            while (startPos < (minmax.length - 1) && minmax[startPos] == 0 && !abIf) {
                if (++startPos >= endPos) {
                    abIf = true;
                }
            }
        }
        return report;
    }

    /**
     * Returns 0 when the program's cid is not 1 or the file is empty, and -3 if the file does not
     * exist. It returns -2 if the header does not have exactly three columns, -1 if a header or
     * stored timestamp fails to parse, and -4 on any read error. Otherwise it returns 1 plus the
     * number of remaining lines, and only when the file is newer or forceImport is set.
     */
    public int checkForNewImportFile(Program program, String importFile, boolean forceImport) {
        Property prop = program.getProperty();
        int result = 0;
        if ( prop.getIntProperty("cid", 0) == 1 ) {
            // Both markers are reset before any check, so callers see "???" unless the header
            // timestamp parses.
            currentImportData =
                    newImportData = "???";
            File datei = new File(importFile);
            if (datei.exists()) {
                Charset charSet = null;
                try {
                    // A per-program value in globalProperty (suffix ".v.<key>") overrides the
                    // program's own prop6.v. A missing or unknown charset name leaves charSet
                    // null, so the platform default is used.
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
                                // Compares against the last stored import time (prop4, looked up
                                // the same way as the charset). An unparsable stored value ends in
                                // -1 even when forceImport is set.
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




}
