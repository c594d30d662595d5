package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {

	private Hashtable<String, String> translateGroupMap;


	protected int selItemPath;

	private Spinner locationSpinner;

	private Hashtable<String, String> lessonMap;
	private Spinner groupsSpinner;

	private Spinner lessonsSpinner;

	private String select_lesson;
	private int[] personSexList; // 0: female 1: male


	private String select_group;

	private Spinner ageSpinner;

	private Spinner sexSpinner;

	private Spinner successSpinner;

	private Spinner examinerSpinner;

	private Spinner naumGrpSpinner;

	private Spinner naumGrp2Spinner;

	private Spinner naumSpartSpinner;

	private Hashtable<String, String> translateLessonMap;
	private float spinnerTextHeight;

    private void refreshView() {
	updateHistory(getMyApplication().selectedLesson());
    }

    private void fillSpinner() {
	groupsSpinner.setOnItemSelectedListener(null);
	lessonsSpinner.setOnItemSelectedListener(null);

	displaySportstätten();

	displaySparte();
	displayGruppen();
	displayGruppen2();
	displayExaminer();
	calculateFilterArrays();
	displayGender();
	displaySuccess();
	if (lessonMode) {
	    displayGroups();
	    displayLessons();
	    updateAgesAndSexList();
	    updatePersonList((String) ageSpinner.getSelectedItem());
	} else {
	    updateAgesAndSexList();
	    updatePersonList((String) ageSpinner.getSelectedItem());

	}
	groupsSpinner.setOnItemSelectedListener(this);
	lessonsSpinner.setOnItemSelectedListener(this);

    }

    private void displayLessons() {
	translateLessonMap = new Hashtable<String, String>();
	String current_group = this.getStringPreference("gui_exam_group", "????");
	TextHeightAdapter<String> spinner_adapter2 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter2.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter2.textHeight = spinnerTextHeight;
	spinner_adapter2.textLines = 1;
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerCodes().keySet());
	ArrayList<String> items2 = new ArrayList<String>();
	lessonMap = new Hashtable<String, String>();
	for (String item : items) {
	    String parts[] = item.split(">>");
	    if (parts.length == 3 && current_group.equals(parts[1])) {
		String tn = getMyApplication().selectedProgram().getTranslation(parts[2]);
		translateLessonMap.put(tn, parts[2]);
		items2.add(tn);
		lessonMap.put(parts[2], (String) getMyApplication().getExaminerCodes().get(item));
	    }
	}
	Collections.sort(items2);
	if (items2.size() > 0)
	    select_lesson = items2.get(0);
	else
	    select_lesson = "XXX";
	for (String item : items2) {

	    spinner_adapter2.add(item);
	}
	lessonsSpinner.setAdapter(spinner_adapter2);
	lessonsSpinner.setSelection(spinner_adapter2.getPosition(getStringPreference("gui_exam_lesson", "????")));
    }

    private void displayGroups() {
	translateGroupMap = new Hashtable<String, String>();
	TextHeightAdapter<String> spinner_adapter1 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter1.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter1.textHeight = spinnerTextHeight;
	spinner_adapter1.textLines = 1;
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerCodes().keySet());
	HashSet<String> les = new HashSet<String>();
	for (String item : items) {
	    String parts[] = item.split(">>");
	    if (parts.length == 3) {
		String tn = getMyApplication().selectedProgram().getTranslation(parts[1]);
		translateGroupMap.put(tn, parts[1]);
		les.add(tn);
	    }
	}
	items = new ArrayList<String>(les);
	Collections.sort(items);
	if (items.size() == 0)
	    select_group = "";
	else
	    select_group = translateGroupMap.get(items.get(0));

	for (String item : items) {
	    spinner_adapter1.add(item);
	}
	groupsSpinner.setAdapter(spinner_adapter1);
	groupsSpinner.setSelection(spinner_adapter1.getPosition(getStringPreference("gui_exam_group", "????")));
    }

    private void displaySuccess() {
	TextHeightAdapter<String> spinner_adapter3 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter3.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter3.textHeight = spinnerTextHeight;
	spinner_adapter3.textLines = 1;

	spinner_adapter3.add(getString(R.string.exam_yesno));
	spinner_adapter3.add(getString(R.string.exam_yes));
	spinner_adapter3.add(getString(R.string.exam_no));
	successSpinner.setAdapter(spinner_adapter3);
	successSpinner.setSelection(spinner_adapter3.getPosition(getStringPreference("gui_exam_succ", "????")));
    }

    private void displayGender() {
	TextHeightAdapter<String> spinner_adapter = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter.textHeight = spinnerTextHeight;
	spinner_adapter.textLines = 1;
	spinner_adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	if (personSexList[0] > 0 && personSexList[1] > 0) {
	    spinner_adapter.add(getString(R.string.person_male_short) + "/" + getString(R.string.person_female_short));
	}
	if (personSexList[0] > 0) {
	    spinner_adapter.add(getString(R.string.person_female_short));
	}
	if (personSexList[1] > 0) {
	    spinner_adapter.add(getString(R.string.person_male_short));
	}
	sexSpinner.setAdapter(spinner_adapter);
	sexSpinner.setSelection(spinner_adapter.getPosition(getStringPreference("gui_exam_sex", "????")));
    }

    private void displayExaminer() {
	TextHeightAdapter<String> spinner_adapter3 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter3.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter3.textHeight = spinnerTextHeight;
	spinner_adapter3.textLines = 1;
	ArrayList<Examiner> items = new ArrayList<Examiner>(getMyApplication().getExaminerExaminer().values());
	Collections.sort(items, new Comparator<Examiner>() {

	    @Override
	    public int compare(Examiner lhs, Examiner rhs) {

		return lhs.getName().compareTo(rhs.getName());
	    }
	});
	int i = 0;
	int sel = -1;

	String curExam = getStringPreference("gui_exam_exam", "????");
	for (Examiner item : items) {
	    spinner_adapter3.add(item.toString());
	    if (curExam.equals(item.toString()))
		sel = i;
	    i++;
	}
	examinerSpinner.setAdapter(spinner_adapter3);
	examinerSpinner.setSelection(sel);
    }

    private void displayGruppen() {
	TextHeightAdapter<String> spinner_adapter1 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter1.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter1.textHeight = spinnerTextHeight;
	spinner_adapter1.textLines = 1;
	spinner_adapter1.add("---");
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerGroups());
	Collections.sort(items);

	int i = 1;
	int sel = -1;
	String curGrp = getStringPreference("gui_exam_groups", "---");
	for (String item : items) {

	    spinner_adapter1.add(item);
	    if (curGrp.equals(item))
		sel = i;
	    i++;
	}
	naumGrpSpinner.setAdapter(spinner_adapter1);
	naumGrpSpinner.setSelection(sel);
    }

    private void displayGruppen2() {
	TextHeightAdapter<String> spinner_adapter1 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter1.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter1.textHeight = spinnerTextHeight;
	spinner_adapter1.textLines = 1;
	spinner_adapter1.add("---");
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerGroups2());
	Collections.sort(items);

	int i = 1;
	int sel = -1;
	String curGrp = getStringPreference("gui_exam_groups2", "---");
	for (String item : items) {
	    spinner_adapter1.add(item);
	    if (curGrp.equals(item))
		sel = i;
	    i++;
	}

	naumGrp2Spinner.setAdapter(spinner_adapter1);
	naumGrp2Spinner.setSelection(sel);

    }

    private void displaySparte() {
	TextHeightAdapter<String> spinner_adapter = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter.textHeight = spinnerTextHeight;
	spinner_adapter.textLines = 1;
	spinner_adapter.add("---");
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerSectors());
	Collections.sort(items);

	int i = 1;
	int sel = -1;
	String curLoc = getStringPreference("gui_exam_sect", "---");
	for (String item : items) {

	    spinner_adapter.add(item);
	    if (curLoc.equals(item))
		sel = i;
	    i++;
	}

	naumSpartSpinner.setAdapter(spinner_adapter);
	naumSpartSpinner.setSelection(sel);
    }

    private void displaySportstätten() {
	TextHeightAdapter<Location> spinner_adapter = new TextHeightAdapter<Location>(this, R.layout.startspinnerlayout);
	spinner_adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter.textHeight = spinnerTextHeight;
	spinner_adapter.textLines = 1;
	ArrayList<Location> items = new ArrayList<Location>(getMyApplication().getExaminerLocation().values());
	Collections.sort(items, new Comparator<Location>() {

	    @Override
	    public int compare(Location lhs, Location rhs) {

		return lhs.getName().compareTo(rhs.getName());
	    }
	});
	int i = 0;
	int sel = -1;
	String curLoc = getStringPreference("gui_exam_location", "????");
	for (Location item : items) {

	    spinner_adapter.add(item);
	    if (curLoc.equals(item.toString()))
		sel = i;
	    i++;
	}

	locationSpinner.setAdapter(spinner_adapter);
	locationSpinner.setSelection(sel);
    }

    private Examiner findExaminer(String name) {
	for (Examiner ex : getMyApplication().getExaminerExaminer().values()) {
	    if (ex.toString().equals(name)) {
		return ex;
	    }
	}

	return null;
    }

    private Lesson findLesson(ArrayList<Lesson> currentLessons) {
	if (currentLessons == null)
	    return null;
	if (select_group == null)
	    return null;
	if (select_lesson == null)
	    return null;
	for (Lesson l : currentLessons) {
	    if (l.getRealName().equals(select_lesson) && l.getParent().getName().equals(select_group)) {
		return l;
	    }
	}

	return null;

    }

    private Lesson findLesson(ArrayList<Lesson> currentLessons, String all) {
	if (currentLessons == null)
	    return null;
	if (select_group == null)
	    return null;
	if (select_lesson == null)
	    return null;
	for (Lesson l : currentLessons) {
	    if (all.contains(" " + l.getId() + " ")) {
		return l;
	    }
	}

	return null;

    }

    private String getStringPreference(String pre, String def) {
	return PreferenceManager.getDefaultSharedPreferences(this).getString(pre, def);
    }

    private void setStringPreference(String pre, String val) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor ed = prefs.edit();

	ed.putString(pre, val);
	ed.commit();
    }

    private int[] buttonsd = { R.id.button1d, R.id.button2d, R.id.button3d,
	    R.id.button4d, R.id.button5d, R.id.button6d, R.id.button7d,
	    R.id.button8d };

    private int[] buttonsi = { R.id.empty, R.id.iv_chg, R.id.iv_del, R.id.button4,
	    R.id.button5, R.id.button6, R.id.button7, R.id.button8 };

    private ArrayList<DialogInfo> enterInfo = new ArrayList<DialogInfo>();
    private ArrayList<Dialog> enterValue = new ArrayList<Dialog>();

    private String lessonFailed = "Übung nicht bestanden!";
    private String lessonPassed = "Übung bestanden!";
    private CharSequence lessonPassedShort = "bestanden!";

    private int[] textView = { R.id.textView1, R.id.textView2, R.id.textView3,
	    R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8 };

    private boolean lessonMode = true;

    private void incDecButtonClicked(View v, boolean inc) {
	Dialog dia = enterValue.get(enterValue.size() - 1);
	DialogInfo dInfo = enterInfo.get(enterInfo.size() - 1);

	String txt;
	int pos;
	if (v != null) {
	    String vString = "";
	    for (pos = 0; pos <= 7; pos++) {
		int button = buttonsd[pos];
		if (inc)
		    button = buttonsi[pos];
		if (v.getId() == button) {
		    txt = ((TextView) dia.findViewById(textView[pos])).getText()
			    .toString();
		    if (txt.length() > 1) {
			// Filtere eine ggf. vorhandene Bildbeschreibung heraus:
			txt = ImageTool.removeImageTag(txt);
		    }
		    if (inc)
			txt = incText(txt, pos);
		    else
			txt = decText(txt, pos);

		    if (txt.length() == 1) {
			// Standard-Text:
			((TextView) dia.findViewById(textView[pos])).setText(txt);
		    } else {
			txt = ImageTool.insertImageTag(txt);
			((TextView) dia.findViewById(textView[pos]))
				.setText(Html
					.fromHtml(
						txt,
						new ImageTool(
							    ExaminerLessonsActivity.this,
							    getMyApplication().getScreenSize(),
							    ((TextView) dia
								    .findViewById(textView[pos]))
								    .getLineHeight()),
						null));
		    }
		    vString += txt;
		    // Setze "bearbeitet"-Marker
		    dInfo.editMarker[dInfo.dialogTargetPos] = true;

		} else {
		    txt = ((TextView) dia.findViewById(textView[pos]))
			    .getText().toString();
		    vString += txt;
		}// if
	    }

	    dInfo.dialogValue[dInfo.dialogTargetPos] = vString;

	} else {
	    Property tmpProps = new Property(""); // erzeuge ein leeres Property
						  // Objekt, in welches die
						  // Eingabefelder
						  // aufgezeichnet werden.
	    SportyApplication.handlePropertyFields(
		    enterValue.get(enterValue.size() - 1), getMyApplication()
			    .selectedProgram(), tmpProps, false, false);
	    dInfo.dialogProps = tmpProps.getProperty(); // Speichere Properties
	    if (getMyApplication().selectedLesson().getTargetFormat() != null) {
		// Setze aktuellen Wert, neu aus errechneten Bedingungen:
		if (dInfo.dialogTarget[dInfo.dialogTargetPos].charAt(0) == ' ') {
		    String target = getMyApplication().selectedLesson()
			    .getTargetValue(false, tmpProps, getExemSelectedPerson()).trim();
		    dInfo.dialogTarget[dInfo.dialogTargetPos] = " " + target; // Setze Marker
		    tmpProps.setStringProperty("target", target);
		} else {
		    dInfo.dialogTarget[dInfo.dialogTargetPos] = getMyApplication()
			    .selectedLesson().getTargetValue(false, tmpProps, getExemSelectedPerson());
		}
		((AlertDialog) dia).setMessage(getMyApplication()
			.selectedLesson().toString(tmpProps));

	    }
	}
	((AlertDialog) dia).setTitle(bildTitle(dInfo));
	updateSuccessColor(dia, dInfo);
    }

    private String incText(String txt, int pos) {
	Dialog dia = enterValue.get(enterValue.size() - 1);
	if (txt.contains(lessonPassedShort)) {
	    return getMyApplication().getSelectedLesson().incText(txt);
	} else if (lessonPassed.equals(txt))
	    return lessonFailed;
	else if (lessonFailed.equals(txt))
	    return lessonPassed;
	if (" ".equals(txt))
	    return "1";
	if ("0".equals(txt))
	    return "1";
	if ("1".equals(txt))
	    return "2";
	if ("2".equals(txt))
	    return "3";
	if ("3".equals(txt))
	    return "4";
	if ("4".equals(txt))
	    return "5";
	if ("5".equals(txt)) {
	    if (pos > 0) {
		String before = ((TextView) dia.findViewById(textView[pos - 1]))
			.getText().toString();
		if (before.equals(":"))
		    return "0";
	    }
	    return "6";
	}
	if ("6".equals(txt))
	    return "7";
	if ("7".equals(txt))
	    return "8";
	if ("8".equals(txt))
	    return "9";
	if ("9".equals(txt) && pos == 0)
	    return " ";
	return "0";
    }

    private class DialogInfo {
	public String dialogProps;
	public String[] dialogTarget;
	public int dialogTargetPos;
	public String dialogTitle;
	public String[] dialogValue;

	public Property properties;
	public int[] points;
	public int w;

	public Targetting target;
	public String targetting;

	public boolean[] editMarker;
	public int dialogCheckType = 0;
	public boolean onlyValidValues;
	public int result;

	public boolean multiDialog;
    }

    private void openMultiDialog() {
	DialogInfo dInfo = enterInfo.get(enterInfo.size() - 1);
	DialogInfo nInfo = new DialogInfo();
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	nInfo.onlyValidValues = preferences.getBoolean("onlyValidValues", false);
	nInfo.result = dInfo.result;
	if (dInfo.targetting != null) {
	    nInfo.target = getMyApplication().selectedProgram().getTargetting(
		    dInfo.targetting);
	    if (nInfo.target == null) {
		nInfo.properties = new Property(
			"check=1;repeats=1;title=Zonensprung");
		nInfo.dialogCheckType = nInfo.properties.getIntProperty("check", 1);
		nInfo.target = new Targetting("0,00",
			nInfo.properties, nInfo.dialogCheckType, getMyApplication()
				.selectedProgram().getProperty(), getMyApplication()
				.selectedProgram());
	    } else {
		nInfo.properties = nInfo.target.getProperties();
		nInfo.dialogCheckType = nInfo.target.getTargetType();
	    }
	}

	nInfo.dialogTarget = new String[nInfo.properties.getIntProperty(
		"repeats", 1)];
	nInfo.dialogValue = new String[nInfo.properties.getIntProperty("repeats",
		1)];
	nInfo.editMarker = new boolean[nInfo.properties.getIntProperty("repeats",
		1)];
	String intial = nInfo.target.toString();

	for (int i = 0; i < nInfo.dialogTarget.length; i++) {
	    nInfo.dialogValue[i] = intial;
	    if (nInfo.dialogValue[i].contains(" "))
		nInfo.dialogValue[i] = nInfo.dialogValue[i].substring(0,
			nInfo.dialogValue[i].indexOf(" "));
	    nInfo.dialogValue[i] = " " + nInfo.dialogValue[i];
	    nInfo.dialogTarget[i] = nInfo.dialogValue[i];
	}
	nInfo.dialogTargetPos = 0;

	nInfo.dialogTitle = getMyApplication()
		.selectedProgram()
		.getTranslation(
			nInfo.properties.getStringProperty("title", "Eingabehilfe"));
	String unit = nInfo.properties.getStringProperty("unit", null);
	if (unit != null) {
	    nInfo.dialogTitle += " [" + unit + "]";
	}

	String calc = nInfo.properties.getStringProperty("calc", null);
	if (calc == null)
	    nInfo.multiDialog = false;
	else {
	    nInfo.multiDialog = true;
	    nInfo.targetting = calc;
	}

	displayEnterValueDialog(nInfo);
    }

    private void importFromFile() {
	Environment.getExternalStoragePublicDirectory("Sport-Ii").mkdirs();
	Program prog = getMyApplication().selectedProgram();
	String path = SportyApplication.globalProperty.getStringProperty("prop2.v."
		+ prog.getProperty().getStringProperty("key", ""),
		prog.getProperty().getStringProperty("prop2.v", null));
	String home = SportyApplication.globalProperty.getStringProperty("prop5.v."
		+ prog.getProperty().getStringProperty("key", ""),
		prog.getProperty().getStringProperty("prop5.v", null));
	if (path.startsWith("/")) {
	    // Absoluter Pfad: direkt importieren
	    new LongOperationImport(this, false, path).execute(new Context[] { this });
	} else {
	    openSelectDialogImportExport(path, home,
		    buildItemsList(path, home, true),
		    getMyApplication().dirContent(home), -1, home, true);
	}
    }

    private void openSelectDialogImportExport(String filename, String home,
	    String[] itemlist, String[] dirlist, int selItemPath, String path,
	    boolean imp) {
	String[] showlist = new String[itemlist.length + dirlist.length + (path
		.equals("/") ? 0 : 1)];
	System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
	System.arraycopy(dirlist, 0, showlist, itemlist.length + (path.equals("/") ? 0 : 1),
		dirlist.length);
	if (!path.equals("/"))
	    showlist[itemlist.length] = "..";
	this.selItemPath = selItemPath;
	DiagList click = new DiagList();
	click.showlist = showlist;
	click.dirlist = dirlist;
	click.itemlist = itemlist;
	click.selItemPath = selItemPath;
	click.filename = filename;
	click.path = path;
	click.imp = imp;

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	if (imp)
	    builder.setTitle(Html.fromHtml(getString(R.string.exam_import) + " <b>"
		    + filename + "</b><br>" + "in " + path));
	else
	    builder.setTitle(Html.fromHtml(getString(R.string.exam_export) + " ("
		    + "<b>" + path + "</b>)"));
	builder.setItems(showlist, click);
	builder.setNeutralButton(getString(R.string.directory_sportii), click);
	builder.setNegativeButton(getString(R.string.dia_cancel), null);
	if (!imp) {
	    builder.setPositiveButton(getString(R.string.dia_ok), click);
	}
	click.diag = builder.create();
	builder.show();
    }

    private void openInfoDialog() {
	DialogInfo dInfo = enterInfo.get(enterInfo.size() - 1);
	String zusatz = "";
	if (dInfo.target != null) {
	    zusatz = dInfo.target.getInfoText(true, this, getMyApplication()
		    .selectedProgram(), getExemSelectedPerson(), getMyApplication().getToday(),
		    getExemSelectedPerson().isMale());
	    zusatz = ImageTool.insertImageTag(zusatz);
	}

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle("Infobox");
	builder.setMessage(Html.fromHtml(zusatz, new ImageTool(this,
		getMyApplication().getScreenSize()), null));
	builder.setNeutralButton(getString(R.string.dia_ok), null);
	builder.show();
    }
}
