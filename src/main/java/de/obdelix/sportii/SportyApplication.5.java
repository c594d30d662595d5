package de.obdelix.sportii;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

public class SportyApplication extends Application 	implements SharedPreferences.OnSharedPreferenceChangeListener, SportyConstants {

	public static NlsSupport nlsSupport = null;
    /**
     * indicates which feature set of sport-ii is active: <br>
     * 0 = LITE, 1 = PRO, 2 = SPEC
     */
    public static int sportIiMode = 0;

	public static PersistentProperty globalProperty = null;

	private static SportyApplication instance = null;
	IntervallList intervallist;

	protected String autostart;

	public int liteIntervalCounter;

	public String http_url = "http://training.example/";

	private ArrayList<Person> persons;
	private int screensize;
	private Person selectedPerson;

	private Lesson selectedLesson;

	private Program selectedProgram;
	private ArrayList<Program> programs;

	public ArrayList<StopWatchData> stopWatch = null;

	public Hashtable<String, Hashtable<String, String>> vfromMap;

	public String defaultLanguageSetting = "de";
	public String languageSetting = "--";

	private String appTitle = "Sport-ii Lite";

	public String stdDir;

	private String displayMode;

	private int[][] backgroundDrawableMap;

	private String itemSelector;

	public Drawable spec_portDrawable;
	public Drawable spec_landDrawable;

	private boolean inputEnabled;

	public static SimpleDateFormat dDateTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_");

	private Drawable backgroundDrawable[][];

	private SQLiteDatabase myDB;

	private Group statGroup;

	long todayCorrector;

	@Override
	public void onCreate() {
		instance = this;

		globalProperty = new PersistentProperty("global.properties", this);

		intervallist = IntervallList.loadList(0, 0, this);

		vfromMap = readVFromMap();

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

		createDatabase("de.obdelix.sportii.Sport-Ii");
		statGroup = new Group("xxx");


		displayMode = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("displayMode", displayMode);
		inputEnabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("inputEnabled", inputEnabled);

		autostart = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("autostart", "0");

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

		backgroundDrawable[10][0] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][1] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][2] = getResources().getDrawable(
				R.drawable.corner_layout2);
		backgroundDrawable[10][3] = getResources().getDrawable(
				R.drawable.corner_layout2);

		loadOwnBackground();

        screensize = Integer.parseInt((String) LayoutInflater.from(this)
                .inflate(R.layout.screensize, null).getTag());

	}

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
		for (int i = 0; i < entries.length; i++) {
			File f1 = new File(f + "/" + entries[i]);
			f1.delete();
			counter++;
		}
		return counter;
	}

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
		for (int i = 0; i < entries.length; i++) {
			File f1 = new File(f + "/" + entries[i]);
			f1.delete();
			counter++;
		}
		return counter;
	}

	public void readDataFile(String URL, SportyActivity a, int programId) {
		try {
			ArrayList<String> dataList = executeHttpGet(URL);
			Iterator<String> it = dataList.iterator();
			if (a != null) {
				a.setMaxProgress(dataList.size() + 1);
			}
			int i = 1;
			String subString;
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

	public void resetSporty() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putString("url", "http://training.example/");
		editor.putBoolean("inputEnabled", true);
		inputEnabled = true;
		http_url = "http://training.example/";
		editor.commit();
	}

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
		for (int i = 0; i < entries.length; i++) {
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

	public void selectPerson(int i) {
		selectedPerson = persons.get(i);
	}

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

}
