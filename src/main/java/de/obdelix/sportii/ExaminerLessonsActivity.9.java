package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {

	/**
	 * 
	 * Info, which is kept for all inputed dialogs...
	 * 
	 * @see ExaminerLessonsActivity#enterInfo
	 * 
	 */
	private class DialogInfo {
		public boolean multiDialog; 
		public int dialogCheckType = 0;
		public boolean onlyValidValues; 
		public String[] dialogValue; 
		public boolean[] editMarker; 
		public int dialogTargetPos;
		public String[] dialogTarget; 
		public String dialogTitle;
		public int result;
		public int[] points;
		public int w;
		public Property properties; 
		public Targetting target; 
		public String targetting; 
		public String dialogProps; 

		public DialogInfo() {
		}
	}

	private ArrayList<DialogInfo> enterInfo = new ArrayList<DialogInfo>();
	private ArrayList<Dialog> enterValue = new ArrayList<Dialog>();

	private String lessonMetPassed = ": bestanden!";
	private String lessonPassed = "Übung bestanden!";

	private String mCfmt;
	private String mCid;
	private String mLmd;
	private String mLnv;
	private String mLtc;

	private MainView mainview;
	private boolean[] select_age_map;
	private String select_group;
	private String select_lesson;
	private ArrayList<String> select_ages;
	private ArrayList<de.obdelix.sportii.Person> displayPersonList;
	private EnterValueDialog evd;
	private Spinner ageSpinner, examinerSpinner, locationSpinner;
	private Dialog enterValueDialog;
	private float spinnerTextHeight;
	private int[] personAgeList;

	private boolean personAgeChild;
	private boolean keypadmode;
	private boolean personAgeAdult;

    public interface AsyncResponse {
        void fileLoadFinish(String s);
    }

	
	/**
	 * When the program's "hasPoints" is 1, a Targetting-backed top dialog only feeds points into
	 * the dialog beneath it and returns without storing. All other cases store the top dialog's
	 * value.
	 */
	private void storeHistory(boolean fromStopWatch, boolean repeat) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		DialogInfo dialogInfo = enterInfo.get(enterInfo.size() - 1);

		// updateDisplay reads the dialog at size()-2, so this path needs at least two open
		// dialogs. With a single dialog the value is stored directly.
		if (dialogInfo.target != null && enterValue.size() - 2 >= 0) {

			Property property = getMyApplication().selectedProgram().getProperty();
			int statusField = property.getIntProperty("hasPoints",0);

			if (statusField == 1) {

				// Gives one points value per entered field, with points[i] computed from
				// dialogValue[i] for the selected person, today's date and sex.
				int[] points = new int[dialogInfo.dialogValue.length];
				for (int i = 0; i < points.length; i++) {
					points[i] = dialogInfo.target.getPoints(dialogInfo.dialogValue[i], getExemSelectedPerson(),
				            getMyApplication().getToday(), getExemSelectedPerson().isMale());
				}
				
				updateDisplay(dialogInfo.dialogValue, points);
				return;				
			} 
		}
		
	   storeHistoryPrim(fromStopWatch, repeat,dialog, dialogInfo);
	}

	private void storeHistoryPrim(boolean fromStopWatch, boolean repeat,Dialog dialog, DialogInfo dialogInfo) {
		String value = "";

		// Concatenates the eight text views in textView order into one value string. The bound 7
		// matches that array's eight entries.
		for (int i = 0; i <= 7; i++) {
			value += ((TextView) dialog.findViewById(textView[i])).
			getText().toString();
		}

		// Check type 2 is pass/fail. It stores "ok" (optionally prefixed by the lesson text's
		// bracket part) or "nicht ok" instead of a number.
		if (dialogInfo.dialogCheckType == 2) {
			String x;
			if (value.indexOf(lessonMetPassed) >= 0
					|| value.indexOf(lessonPassed) >= 0) {
				String text = getMyApplication().getSelectedLesson().getText(value);
				// keep a bracketed part of the lesson text in front of the result
				x = (text.contains("[") ? text.substring(text.indexOf("["), text.indexOf("]") + 1) + " " : "") + "ok";
			} else {
				x = "nicht ok";
			}

			value = x.trim();
		} else {
			int rr = value.compareTo(dialogInfo.dialogTarget[dialogInfo.dialogTargetPos]);
			
			Double valueD = Targetting.calculateValue(value.trim());
			Double valueT = Targetting.calculateValue(dialogInfo.dialogTarget[dialogInfo.dialogTargetPos].trim());
			
			value = value.trim();
			// Strips leading zeros, then ensures a leading digit. "0012.5" becomes "12.5", ",50"
			// becomes "0,50", and "000" or an empty value becomes "0".
			while (value.length() > 0 && value.charAt(0) == '0') {
				value = value.substring(1);
			}
			
			if (value.length() > 0) {
				if (!Character.isDigit(value.charAt(0))) {
					value = "0" + value;
				}
			} else {
				value = "0";
			}
		}

		Property ss = new Property("");
		SportyApplication.handlePropertyFields(
				enterValue.get(enterValue.size() - 1),
				getMyApplication().selectedProgram(), ss, false, false);

		// The stored entry is the value, a "|", then the top dialog's property string.
		storeValue(value + "|" + ss.getProperty(),getExemSelectedPerson());
	}

	
	// Alterkategorien, erfüllt von die Menge all Teilnehmer
	private void updateAgesAndSexList() {

		ArrayList<Object> al = new ArrayList<Object>();
		ArrayList<String> ages;

		if (lessonMode) {
			ages = getMyApplication().loadAges(getMyApplication().
					selectedProgram(), true, true, select_group, select_lesson, al);
		} else {
			ages = getMyApplication().loadAges(getMyApplication().
					selectedProgram(), al);
		}

		// Personliste erstellen...
		displayPersonList = new ArrayList<Person>();
		int abt = getMyApplication().
		selectedProgram().getAgeMode();
		Date today = getMyApplication().
		getToday();

		for (Person p : getMyApplication().
				getExaminerPerson()) {
			int age = p.getAge(abt, today);
			boolean display = false;
			// A person is listed once any category matches both sex and age. The loop stops at the
			// first match.
			Iterator<Object> iter = al.iterator();
			while (iter.hasNext() && !display) {
			    // Each entry from loadAges is an int[] of min age, max age and sex code. Code 2
			    // means both sexes, 1 male and 0 female, and both age bounds are inclusive.
			    int[] ar = (int[]) iter.next();
				if (ar[2] == 2 || (ar[2] == 1 && p.isMale()) || ar[2] == 0
						&& !p.isMale()) {
					if (ar[0] <= age && age <= ar[1]) {
						display = true;
					}
				}
			}

			if (display) {
				displayPersonList.add(p);
			}
		}

		select_ages = new ArrayList<String>();
		select_age_map = new boolean[101];
		personAgeChild = false;
		personAgeAdult = false;

		String lastKat = getStringPreference("gui_exam_age", "");
		int ss = 0;

		boolean has6to17 = false;
		boolean has18to100 = false;
		boolean has6to100 = false;

		for (String ll : ages) {
			if ("6-17".equals(ll)) {
				has6to17 = true;
			} else if ("6-100".equals(ll)) {
				has6to100 = true;
			} else if ("18-100".equals(ll)) {
				has18to100 = true;
			}

			// Every age category must have the form "x-y" with integers. Without a "-" or with
			// non-numeric parts this throws.
			int x = Integer.valueOf(ll.substring(0, ll.indexOf("-")).trim())
					.intValue();
			int y = Integer.valueOf(
					ll.substring(ll.indexOf("-") + 1).trim()).intValue();

			// An upper bound beyond personAgeList is pulled back to its last index. select_age_map
			// holds ages 0..100 only, so ranges must stay inside that.
			if (y > personAgeList.length) {
				y = personAgeList.length - 1;
			}

			boolean b = false;

			// Every age in the range is marked in select_age_map. The category only enters the
			// spinner if some age in it has a nonzero count in personAgeList. Ages under 18 set
			// the child flag, 18 and over the adult flag.
			for (int i = x; i <= y; i++) {
				b |= personAgeList[i] > 0;
				select_age_map[i] = true;

				if (i < 18) {
					personAgeChild = true;
				}

				if (i >= 18) {
					personAgeAdult = true;
				}
			}

			if (b) {
				select_ages.add(ll);

				// Reselects the category last chosen, as stored under "gui_exam_age".
				if (ll.equals(lastKat)) {
					ss = select_ages.size() - 1;
				}
			}
		}

		// The combined categories go to the front. Because "6-100" is inserted last, when all
		// three are added the order is "6-100", "6-17", "18-100".
		if (personAgeAdult && !has18to100) {
			select_ages.add(0, "18-100");
		}

		if (personAgeChild && !has6to17) {
			select_ages.add(0, "6-17");
		}

		if (personAgeChild && personAgeAdult && !has6to100) {
			select_ages.add(0, "6-100");
		}

		TextHeightAdapter codeadapter = new TextHeightAdapter(this,
				R.layout.startspinnerlayout, select_ages);

		codeadapter.textHeight = spinnerTextHeight;
		codeadapter.textLines = 1;
		codeadapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		Spinner ss2 = (Spinner) findViewById(R.id.age_select);
		ss2.setAdapter(codeadapter);
		ss2.setSelection(ss);

		boolean male = false;
		boolean female = false;

		for (int[] kat : (ArrayList<int[]>) (ArrayList) al) {
			if (kat[2] == 2) {
				male = true;
				female = true;
			} else if (kat[2] == 1) {
				male = true;
			} else if (kat[2] == 0) {
				female = true;
			}

		}

		lastKat = getStringPreference("gui_exam_sex", "");

		ArrayList<String> sexList = new ArrayList<String>();
		// Sex choices are ordered as combined, then female, then male. The one stored under
		// "gui_exam_sex" is preselected.
		if (male && female) {
			sexList.add(getString(R.string.person_male_short) + "/"
					+ getString(R.string.person_female_short));
		}

		if (female) {
			sexList.add(getString(R.string.person_female_short));
		}

		if (male) {
			sexList.add(getString(R.string.person_male_short));
		}

		codeadapter = new TextHeightAdapter(this,
				R.layout.startspinnerlayout, sexList);

		codeadapter.textHeight = spinnerTextHeight;
		codeadapter.textLines = 1;
		codeadapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		ss2 = (Spinner) findViewById(R.id.sex_select);
		ss2.setAdapter(codeadapter);
		ss2.setSelection(codeadapter.getPosition(lastKat));
	}

	
	/**
	 * Writes the points-based result back into the dialog below the top one (index size()-2) at
	 * dialogTargetPos. It is left-padded with zeros to the template's length, then its first zero
	 * becomes a space. Template "0000" with status 35 gives "0035", shown as " 035". The property
	 * fields come from the top dialog.
	 */
	private void updateDisplay(String[] values, int[] points) {

		Dialog dialog = enterValue.get(enterValue.size() - 2);
		DialogInfo dinfo = enterInfo.get(enterInfo.size() - 2);
		int status = calcValue(points, dinfo);

		String templ = dinfo.dialogValue[dinfo.dialogTargetPos];
		String x = status + "";

		if (x.length() < templ.length()) {
			x = "0000000000000000".substring(0, templ.length() - x.length())
					+ x;
		}

		if (x.charAt(0) == '0') {
			x = " " + x.substring(1);
		}

		dinfo.dialogValue[dinfo.dialogTargetPos] = x;

		displayFields(dialog, dinfo, enterValue.size() - 2);
		Property ss = new Property("");
		SportyApplication.handlePropertyFields(
				enterValue.get(enterValue.size() - 1),
				getMyApplication().selectedProgram(), ss, false,
				false);

		dinfo.dialogProps = ss.getProperty();
		updateSuccessColor(dialog, dinfo);
		dialog.setTitle(bildTitle(dinfo));
	}


	/**
	 * The diagram item is set inside a catch-all, so a menu without it does not abort the update.
	 */
	private void updateMenu(Menu m) {
		try {
			m.findItem(R.id.diagram).setVisible(true);
		} catch (Throwable e1) {
			
		}

		if (getMyApplication().selectedLesson() == null
				|| !getMyApplication().selectedProgram().hasHistory(0)) {
			m.findItem(R.id.history_show_all).setEnabled(false);
		} else {
			m.findItem(R.id.history_show_all).setEnabled(true);
		}

		if (getMyApplication().selectedLesson() == null
				|| getMyApplication().selectedLesson().getChildrenList()
						.size() == 0) {
			m.findItem(R.id.history_show).setEnabled(false);
			m.findItem(R.id.history_deletelast).setEnabled(false);
			m.findItem(R.id.history_datetimechg).setEnabled(false);						
			m.findItem(R.id.history_deletesingle).setEnabled(false);
		} else {
			m.findItem(R.id.history_show).setEnabled(true); 
			// Deleting and changing the date of history entries is offered only when the first
			// child's property string contains "cid=".
			if (!getMyApplication().selectedLesson().getChildrenList()
				.get(0).getPropertyString().contains("cid=")) {
			m.findItem(R.id.history_deletesingle).setEnabled(false);
			m.findItem(R.id.history_deletelast).setEnabled(false);
			m.findItem(R.id.history_datetimechg).setEnabled(false);						
		} else {
			m.findItem(R.id.history_deletesingle).setEnabled(true);
			m.findItem(R.id.history_deletelast).setEnabled(true);
			m.findItem(R.id.history_datetimechg).setEnabled(true);						
		}
		
		}

		if (!getMyApplication().selectedProgram().hasHistory(0)) {
			m.findItem(R.id.history_delete_all).setVisible(false);
		} else {
			m.findItem(R.id.history_delete_all).setVisible(false);
		}

		// With input disabled, the delete and date-change items are turned off regardless of the
		// checks above.
		if (!getMyApplication().isInputEnabled()) {
			m.findItem(R.id.history_delete_all).setVisible(false);
			m.findItem(R.id.history_deletelast).setEnabled(false);
			m.findItem(R.id.history_deletesingle).setEnabled(false);
			m.findItem(R.id.history_datetimechg).setEnabled(false);						

		}

		if (getMyApplication().selectedLesson() != null && getMyApplication().selectedLesson().getProperties().getStringProperty("info", null) != null) {
			m.findItem(R.id.show_info).setVisible(true);
		} else {
			m.findItem(R.id.show_info).setVisible(false);
		}

	}

	/**
	 * On success all eight fields turn green and OK is enabled. On failure they turn red, and OK
	 * is disabled only when onlyValidValues is set. getButton returns null until the dialog is
	 * shown.
	 */
	private void updateSuccessColor(Dialog dialog, DialogInfo di) {
	    boolean erfolgreich = checkSuccess(di);		
		if (erfolgreich) {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i])).setTextColor(
						Color.GREEN);
			}

			Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null) {
				button.setEnabled(true);
			}
		} else {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i]))
						.setTextColor(Color.RED);
			}

			Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null && di.onlyValidValues) {
				button.setEnabled(false);
			}
		}
	}

	private int[] textView = { R.id.textView1, R.id.textView2, R.id.textView3,
			R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7,
			R.id.textView8 };
	private boolean lessonMode = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the person selected here so it does not carry over to a later screen.
		getMyApplication().examLocSelectedPerson = null;
	}
	
	
	private void startExaminerOverview() {
		Intent i = new Intent(ExaminerLessonsActivity.this,
				ExaminerOverviewActivity.class);

		// Without a selected person the overview opens with age 30 and male.
		if (getExemSelectedPerson() == null) {
			i.putExtra("age", 30);
			i.putExtra("male", true);
		} else {
			i.putExtra("age", getExemSelectedPerson().getAge(
					getMyApplication().selectedProgram()
							.getAgeMode(),
					getMyApplication().getToday()));
			i.putExtra("male",
					getExemSelectedPerson().isMale());
		}

		startActivity(i);

	}
	
	public void addToStopWatch() {

		// Needs both a person and a lesson. Examiner abbreviation and location name may be passed
		// as null.
		if (getExemSelectedPerson() == null) {
			return;
		}

		if (getMyApplication().selectedLesson() == null) {
			return;
		}

		String ex = null;
		Examiner e = findExaminer((String) examinerSpinner
				.getSelectedItem());
		if (e != null) {
			ex = e.getKuerzel();
		}

		String loc = null;
		Location l = (Location) locationSpinner.getSelectedItem();
		if (l != null) {
			loc = l.getName();
		}

		getMyApplication().addToStopWatch(getExemSelectedPerson(),
				getMyApplication().selectedLesson(),
				getMyApplication().selectedProgram(), mCfmt,
				mLmd, mLnv, mLtc, loc, ex, mCid);
	}
	
	public void updateStoptWatchXProperty () {
		
		// Each field is described by prefix, index and .n/.t/.v/.i entries separated by ";". The
		// default length comes from mLnv.
		final Property repProp = new Property("sw0.n=Länge einer Runde in Metern eingeben (Strecke: " + mLnv + "m,)"+";sw0.t="+"T"+";sw0.v="+mLnv+";sw0.i=0;"+
							"sw1.n=Teilstecke am Anfang"+";sw1s.t="+"B"+";sw1.v="+"T"+";sw1.i=0;");
	
		LayoutInflater inflater = LayoutInflater.from(ExaminerLessonsActivity.this);
		View view = inflater.inflate(R.layout.emptydialog, null);
		
		enterValueDialog = new AlertDialog.Builder(ExaminerLessonsActivity.this)
		.setView(view)
		.setTitle(R.string.print_options)
		.setNegativeButton(getString(R.string.dia_cancel), null)
		.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {								
				
				// OK reads the fields back into globalProperty and saves lap length and first-leg
				// flag ("T" means true) to preferences before adding to the stopwatch.
				SportyApplication.handlePropertyFields("sw", enterValueDialog, getMyApplication().
				selectedProgram(), repProp, SportyApplication.globalProperty,
				false, true);
				
				SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ExaminerLessonsActivity.this);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("sw_pref_XXX_length", SportyApplication.globalProperty.getStringProperty("sw"+"0.v",mLnv));
				edit.putBoolean("sw_pref_XXX_first","T".equals(SportyApplication.globalProperty.getStringProperty("sw"+"1.v","T")));
							
				edit.commit();

				
				addToStopWatch();		
				initEVDSW();
				showStopWatch(false);
			
		}}).setNeutralButton("ohne Zwischenzeiten", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {					
				
				SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ExaminerLessonsActivity.this);
				
				SharedPreferences.Editor edit = prefs.edit();
				// Removing both keys makes the stopwatch run without split times.
				edit.remove("sw_pref_XXX_length");
				edit.remove("sw_pref_XXX_first");
				edit.commit();
				addToStopWatch();				
				
				initEVDSW();
				showStopWatch(false);
				
			}
			
			
		}).create();		
		
		enterValueDialog.show();
		// Fields are added after show(), once the dialog's views exist.
		SportyApplication.addPropertyFields("sw", enterValueDialog, getMyApplication().
			selectedProgram(), repProp, SportyApplication.globalProperty,
			null, null, true, "", 0);
	
	}
	
	public void showStopWatch(boolean withCondition) {

		getMyApplication().stopWatch = getMyApplication().loadStopWatch(getMyApplication().selectedProgram());
		
		if (getMyApplication().stopWatch.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.stopwatch_empty);
			builder.setPositiveButton(getString(R.string.dia_ok), null);
			builder.show();
			return;
		}

		// When called without a condition and "showstopwatchonadd" is off, adding only shows a
		// toast.
		if (!withCondition && !PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("showstopwatchonadd", true)) {
			Toast.makeText(this, R.string.stopwatch_itemadded, Toast.LENGTH_SHORT)
						.show();
			return;
		}

		Intent i = new Intent(this, StopWatchActivity.class);
		// The result for request 300 is handled in onActivityResult.
		startActivityForResult(i, 300);
	}

	public void importFromFile19aPrim() {
		String a = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");

		importFromFile19a(new String[]{a}, "Öffne Sportplatzdatei ...",
				2, null);
	}
	
	public void importFromFile19a(String suffix, String text,
			int requestCode, String filename) {
		importFromFile19a(new String[]{suffix}, text, requestCode, filename);
	}
	
	public void importFromFile19a(String[] suffix, String text,
			int requestCode, String filename) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, suffix);		
		
		intent.putExtra(Intent.EXTRA_TITLE, text); 								
		Bundle launchParams = new Bundle();	

		// Cleared on every call so a previous file name does not carry over.
		actionResultFileName = null;
		if (filename != null) {
			actionResultFileName  = filename;
		}
		
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		startActivityForResult(Intent.createChooser(intent, "Choose file"), requestCode, launchParams);			
		return;
	}
	
	private String actionResultFileName;			
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request 100 redraws the main view. Request 444 refreshes persons on OK, and 13 needs no
		// action.
		if (requestCode == 100) {
			mainview.updateScreen();
		} else if (requestCode == 444) {		
			if (resultCode == RESULT_OK) {
				updatePersonList((String) ageSpinner.getSelectedItem());
			}
		} else if (requestCode == 300) {
			
			// Returning from the stopwatch always refreshes the entry dialog's stopwatch state.
			// The view is refreshed only on OK.
			this.initEVDSW();
			
			if (resultCode == RESULT_OK) {
				refreshView();

			}
		} else if (requestCode == 13) {
		
		} else if (requestCode == 2) {						
			// Requests 2 and 3 look only at whether data is present, not at resultCode.
			if (data != null) {
				final Uri i2 = data.getData();
				
				AsyncResponse fu = new AsyncResponse() {
					@Override
					public void fileLoadFinish(final String fileName) {
						
						String[] ss = fileName.split("/");
						// The display name is the part after the last "/".
						String dispName = ss[ss.length - 1];
						LayoutInflater inflater = LayoutInflater.from(ExaminerLessonsActivity.this);
						View view = inflater.inflate(R.layout.emptydialog, null);
							
						enterValueDialog = new AlertDialog.Builder(ExaminerLessonsActivity.this)																   
								   .setMessage(Html.fromHtml(ExaminerLessonsActivity.this.getString(R.string.exam_import) + " <b>"  + dispName+"</b>?"))															 
								   .setView(view)
								   .setPositiveButton(getString(R.string.dia_ok),
								   new DialogInterface.OnClickListener() {						
				    		  
									    @Override
									    public void onClick(DialogInterface dialog, int which) {

											Property propAction = new Property(
													"impres0.n=Ergebnisse importieren;impres0.t=B;impres0.v=T;impres0.i=1;");
											String key = getMyApplication()
													.selectedProgram().getProperty().getStringProperty("key","???");
														
											// Reads the confirmation checkbox into globalProperty
											// before the import starts.
											SportyApplication.handlePropertyFields("impres", enterValueDialog, 
													getMyApplication().selectedProgram(), propAction, 
													SportyApplication.globalProperty, true, true);		
											
											LongOperationImport lop = new LongOperationImport(ExaminerLessonsActivity.this, false, 
													fileName);
										
											lop.execute(ExaminerLessonsActivity.this);
	
									    }
									})
								   .setNegativeButton(getString(R.string.dia_cancel), null)
								   .create();
								
								enterValueDialog.show();
								
								// Same field description as inside the OK handler. The fields are
								// added after show() so they exist when OK reads them.
								Property propAction = new Property(
										"impres0.n=Ergebnisse importieren;impres0.t=B;impres0.v=T;impres0.i=1;");
								
								SportyApplication.
								addPropertyFields("impres", enterValueDialog, 
										getMyApplication().selectedProgram(), propAction, 
										SportyApplication.globalProperty, 
										null, null, true, "", 0);
	
										
						}};
					
						FileLoader fl = new FileLoader(this, null, fu);
						fl.execute(i2);										
			}
		
		}  else if (requestCode == 3) {
			if (data != null) {
				final Uri i2 = data.getData();
				// Exports to the document URI the user picked.
				new LongOperationExport(this, false, i2+"").execute(ExaminerLessonsActivity.this);				
			}			
		}
	}
		
	
	private void initEVDSW () {
		// No entry dialog is open yet, so there is nothing to update.
		if (evd == null) {
			return;
		}
		
		evd.updateStopWatch();
		
	}
	
	
	public void stopKeyPadMode() {
		// Redraws only when keypad mode was actually on.
		if (!keypadmode) {
			return;
		}
		
		keypadmode = false;
		mainview.updateScreen();
		
	}

}
