package de.obdelix.sportii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import de.obdelix.calendareditor.model.Entry;
import de.obdelix.server.api.Session;
import de.obdelix.sportii.lite.R;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.UUID;

public class SportyApplication extends Application implements SportyConstants, SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String EXCEPTION_LOG = "EXCEPTION.LOG";

	// 0 = lite, 1 = pro, 2 = spec (features taken from featureMap)
	public static int sportIiMode = 0;

	private AlertDialog helpDialog;

	private ArrayList<String> personCache;
	private Program selectedProgram;
	private Person selectedPerson;
	private Lesson selectedLesson;
	private Hashtable<String, Program> programMap;
	public ArrayList<StopWatchData> stopWatch;

	private SportyDisplay selectedSportyDisplay;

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

	public Lesson loadLesson(int id) {
		String sql = "SELECT _id, lessongroup, lessonsubgroup, lesson, target, targettype, agemin, agemax, male, properties FROM LESSONS WHERE program_id=" + selectedProgram.getId() + " AND _id = '" + id + "' ";
		Cursor cursor = getDB().rawQuery(sql, new String[] {});
		Lesson lesson = null;
		if (cursor.getCount() == 1) {
			cursor.moveToNext();
			lesson = selectedProgram.createLesson(cursor, true);
		}
		return lesson;
	}

	public int containsSelectedLesson(Lesson lesson, Person person) {
		stopWatch = loadStopWatch(selectedProgram());
		for (StopWatchData data : stopWatch) {
			if (data.lessonId == lesson.getId() && data.athleticsId == person.getId()) {
				return data.getMode();
			}
		}
		return -1;
	}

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

	public Property featureMap;
	public Hashtable<String, Session> sessionCache;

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

	public Session getSession(Context context, String sessionid, Property dataprop) {
		Session session = sessionCache.get(sessionid);
		if (session == null) {
			session = Session.createSession(context, "sport-ii", dataprop.getStringProperty("club0.v", "9999999") + "_" + dataprop.getStringProperty("club7.v", "99999"));
		} else {
			session.setContext(context);
		}
		return session;
	}

	public void saveCalendar(String calendarName, ArrayList<Entry> calendar) {
		String filename = calendarName + ".cal";
		writeObject(calendar, filename);

	}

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

	private ArrayList<Person> statusPersons;
	private ArrayList<StatusInfo> statusList;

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

	public Hashtable<String, Hashtable<String, String>> vfromMap;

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

	public void checkUuidSettings(Session session, boolean testuuid) {
		try {
			session.setUseProgressBar(false);
			session.showNoInternetConnection(testuuid);
			Object[] loginResultParam = new Object[] { "LOGIN_SECRET_PLACEHOLDER", new String[] { "system" } };
			session.perform("login", loginResultParam, loginResultParam, this, "uuidLogin", session, "", "0");
		} catch (Throwable e) {
		}
	}

	public void uuidLogin(Session session, String obRet, String context) {
		if ("0".equals(context)) {
			session.perform("getData", new Object[] { "" }, new Object[] { getInstallationId() }, this, "checkUuidAfterLogin", session, "", "1");
		}
	}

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

	private String uuid;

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

	public void updatePersonCache(Person person) {
		if (personCache == null) {
			personCache = new ArrayList<String>();
		}
		if (personCache.contains(person.getName())) {
			personCache.remove(person.getName());
		}
		personCache.add(0, person.getName());
	}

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

	public String appTitleExtension = null;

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
