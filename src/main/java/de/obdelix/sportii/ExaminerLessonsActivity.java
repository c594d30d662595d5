package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Examiner screen: picks persons and lessons, opens value entry (dialog or keypad) and the person
 * menu.
 */
public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener,
    View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {
  private static final String[] EXAMINER_DB_COLUMN_NAME = new String[] {
      "lessongroup", "lessonsubgroup", "lesson"};
  /**
   * One level per entry of EXAMINER_DB_COLUMN_NAME, in the same order.
   */
  private static final int[] EXAMINER_HIERARCHY_LEVEL = new int[] {1, 2, 3};
  private String actionResultFileName;
  private AlertDialog addUser;
  private Spinner ageSpinner;
  private AlertDialog alterUser;
  private EnterValueDialog evd;
  private Spinner examinerSpinner;
  private Spinner groupsSpinner;
  private Spinner lessonsSpinner;
  private Spinner locationSpinner;
  private MainView mainview;
  private Button modifyperson;
  private Spinner naumGrp2Spinner;
  private Spinner naumGrpSpinner;
  private Spinner naumSpartSpinner;
  private Button ownvalue;
  private boolean personAgeAdult;
  private boolean personAgeChild;
  private int[] personAgeList;
  private int[] personSexList;
  private int[] personSucList;
  private Spinner personsSpinner;
  protected int selItemPath;
  private boolean[] select_age_map;
  private ArrayList<String> select_ages;
  private String select_group;
  private String select_lesson;
  private String select_mapped_lesson;
  boolean select_notok;
  boolean select_ok;
  private String select_person;
  private ArrayList<Lesson> select_person_lessons;
  private Spinner sexSpinner;
  private boolean showNewPersons;
  private float spinnerTextHeight;
  private Spinner successSpinner;
  private Hashtable<String, String> translateGroupMap;
  private Hashtable<String, String> translateLessonMap;
  private Dialog dateTimeDialog;
  public boolean inputEnabled;
  
  private int[] buttonsd = { R.id.button1d, R.id.button2d, R.id.button3d, R.id.button4d,
      R.id.button5d, R.id.button6d, R.id.button7d, R.id.button8d};
  private int[] buttonsi = { R.id.empty, R.id.iv_chg, R.id.iv_del, R.id.button4, R.id.button5,
      R.id.button6, R.id.button7, R.id.button8};
  private ArrayList<DialogInfo> enterInfo = new ArrayList<DialogInfo>();
  private ArrayList<Dialog> enterValue = new ArrayList<Dialog>();

  private Dialog enterValueDialog;

  private String lessonFailed = "Übung nicht bestanden!";
  private String lessonMetPassed = ": bestanden!";
  private String lessonPassed = "Übung bestanden!";
  private CharSequence lessonPassedShort = "bestanden!";

  private boolean noExaminerFlag = false;

  private boolean noPersonsFlag = false;

  private Person localSelectedPerson;
  private boolean select_female = true;
  private boolean select_male = true;

  private int[] textView = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
      R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8};

  private ArrayList<Person> displayPersonList;
  private String mCccc;
  private String mCfmt;
  private String mCid;
  private String mLmd;
  private String mLnv;
  private String mLtc;
  private boolean keypadmode;

  private int lineHeightOwnValue;
  private int lineHeightHistory;
  private int lineHeightModifyPerson;

  private TextView program;
  private TextView history;

  private Hashtable<String, String> lessonMap;

  private boolean lessonMode = true;

  /**
   * Everything the value-entry dialog needs for one lesson; result is the calcValue() mode 0 ADD,
   * 1 AVG, 2 MIN, 3 MAX.
   */
  private class DialogInfo {
    public boolean multiDialog;
    public Targetting target; // only set when points are to be shown
    public String[] dialogTarget;
    public String[] dialogValue;
    public boolean[] editMarker;
    public int dialogTargetPos;
    public String dialogTitle;
    public int dialogCheckType = 0;
    public String targetting;
    public int result;
    public int[] points;
    public Property properties;
    public boolean onlyValidValues;
    public int w;
    public String dialogProps;

    public DialogInfo() {}
  }

  public class MainView extends View {
    private int height;
    private int orientation;
    private int width;

    public MainView(Context context) {
      super(context);
    }

    public void updateScreen() {
      initChildren(width, height, orientation);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      int orientation = getResources().getConfiguration().orientation;
      this.orientation = orientation;
      // Zero sizes are ignored, so the last valid size stays in use.
      if (width != 0 && height != 0) {
        this.width = width;
        this.height = height;
        // keep width and height matching the current orientation
        if (orientation == 1) {
          if (height < width) {
            this.height = width;
            this.width = height;
          }
        } else if (height > width) {
          this.height = width;
          this.width = height;
        }
        initChildren(this.width, this.height, orientation);
      }
    }
  }
  
  /**
   * Loads the status list off the UI thread, then opens StatusOverviewActivity.
   */
  class LongOperationStatus extends LongOperation {
    public LongOperationStatus(ExaminerLessonsActivity a, String... strings) {
      super(a, strings);
      stringId = R.string.showstatus_title;
    }

    @Override
    protected String doInBackground(Context... params) {
      getMyApplication().loadStatusList(myProgressDialog);
      // startActivity runs on the UI thread, not on the background thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Intent intent = new Intent(ExaminerLessonsActivity.this, StatusOverviewActivity.class);
          startActivity(intent);
        }
      });
      return "";
    }
  }

  /**
   * Combines the entered values into one score. Works on a sorted copy, so the caller's array
   * keeps its order. Example: ok = {5, 9, 3}, pointcnt 2, pointmode MAX gives sorted {3, 5, 9} and
   * uses 5 and 9, so ADD 14, AVG 7, MIN 5, MAX 9.
   */
  public int calcValue(int[] ok, DialogInfo entry) {
    int[] sorted = new int[ok.length];
    System.arraycopy(ok, 0, sorted, 0, ok.length);

    // sort array
    int[] ds = sorted;
    // Ascending order is required: the MAX point mode takes its values from the end of the array
    // and every other mode from the start.
    for (int i = 0; i < ds.length - 1; i++) {
      for (int j = 0; j < ds.length - 1; j++) {
        if (ds[j] > ds[j + 1]) {
          int tmp = ds[j];
          ds[j] = ds[j + 1];
          ds[j + 1] = tmp;
        }
      }
    }

    // check point count
    int pointCount = entry.properties.getIntProperty("pointcnt", -1);
    String pointMode = entry.properties.getStringProperty("pointmode", "");
    // A missing or non-positive pointcnt means every entered value is used.
    if (pointCount <= 0) {
      pointCount = ok.length;
    }
    int startIdx = 0;
    // Any other point mode keeps startIdx at 0, so the lowest pointCount values are used.
    if (pointMode.equalsIgnoreCase("MAX")) {
      startIdx = ok.length - pointCount;
    }

    // build result
    int result = 0;
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int i = startIdx; i < startIdx + pointCount; i++) {
      int value = ds[i];
      switch (entry.result) {
        // ADD: add values
        case 0:
          result += value;
          break;
        // AVG: average of values
        case 1:
          result += value;
          break;
        // MIN: use only min value
        case 2:
          if (value < min) {
            min = value;
          }
          result = min;
          break;
        // MAX: use only max value
        case 3:
          if (value > max) {
            max = value;
          }
          result = max;
          break;
      }
    }
    switch (entry.result) {
      case 1:
        // Integer division, so the average is truncated toward zero, e.g. 7 + 8 over 2 gives 7.
        result /= pointCount;
        break;
    }
    return result;
  }

  /**
   * @param point
   *          the value to check
   * @param person
   *          the person the value belongs to
   * @return true if the value gives points or false if not
   */
  public boolean checkValue(String point, Person person) {
    int ok = 0;
    try {
      ok =
          getMyApplication().selectedLesson().getTargetting()
              .getPoints(point, person, getMyApplication().getToday(), person.isMale());
    } catch (Throwable t) {}
    // Only a strictly positive point count counts as scoring.
    if (ok > 0) {
      return true;
    }
    return false;
  }

  public void displayEnterValue() {
    // The keypad is only considered when getScreenSize() is below 2; larger screens always get the
    // dialog, whatever the usekeypad preference says.
    boolean useKeypad =
        getMyApplication().getScreenSize() < 2 ? PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("usekeypad", true) : false;
    
    // With input disabled nothing is shown at all.
    if (getMyApplication().isInputEnabled()) {
      if (useKeypad) {
        keypadmode = true;
        mainview.updateScreen();
      } else {
        // Fresh lists on each call, so entries from an earlier dialog are not carried over.
        enterValue = new ArrayList<Dialog>();
        enterInfo = new ArrayList<DialogInfo>();

        DialogInfo ei = new DialogInfo();
          ei.onlyValidValues =
              PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onlyValidValues", false);
          // only set the targetting if points are to be shown
          if (getMyApplication().selectedProgram().getProperty()
              .getIntProperty("hasPoints", 0) == 1 && getMyApplication().selectedLesson().getProperties().getIntProperty("nopoints", 0) == 0) {
            ei.target = getMyApplication().getSelectedLesson().getTargetting();
          }


          // One slot per repetition in each of these three arrays, so dialogTargetPos walks all of
          // them in step.
          ei.dialogTarget = new String[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.dialogValue = new String[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.editMarker = new boolean[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.properties = getMyApplication().getSelectedLesson().getProperties();
          for (int dsc = 0; dsc < ei.dialogTarget.length; dsc++) {
            ei.dialogValue[dsc] = getMyApplication().getSelectedLesson().getInitTargetValue();
            // Only the part before the first space is kept, and a leading space is then added,
            // e.g. "12 m" becomes " 12".
            if (ei.dialogValue[dsc].contains(" ")) {
              ei.dialogValue[dsc] =
                  ei.dialogValue[dsc].substring(0, ei.dialogValue[dsc].indexOf(" "));
            }
            ei.dialogValue[dsc] = " " + ei.dialogValue[dsc];
            getMyApplication().getSelectedLesson().getTargetValue(false, SportyApplication.globalProperty, getExemSelectedPerson())
                          .trim();
            
            String target =
                getMyApplication().getSelectedLesson().getTarget()
                    .trim();
            // The target is cut at its first space and prefixed with a space, matching the format
            // of dialogValue.
            if (target.contains(" ")) {
              target = target.substring(0, target.indexOf(" "));
            }
            ei.dialogTarget[dsc] = " " + target;
          }
          ei.dialogTargetPos = 0;
          ei.dialogTitle = getMyApplication().getSelectedLesson().toString();
          ei.dialogCheckType = getMyApplication().getSelectedLesson().getTargetType();
          String calcProp =
              getMyApplication().getSelectedLesson().getProperties()
                  .getStringProperty("calc", null);
          // A "calc" property switches to the multi-value dialog and keeps the property text in
          // targetting.
          if (calcProp == null) {
            ei.multiDialog = false;
          } else {
            ei.multiDialog = true;
            ei.targetting = calcProp;
          }

          // result of calculation calcValue(): 0 = ADD, 1 = AVG, 2 = MIN, 3 = MAX
          ei.result = 0;
          String props =
              getMyApplication().getSelectedLesson().getProperties()
                  .getStringProperty("points", null);
          // A missing or unrecognised "points" property leaves the result at 0 (ADD).
          if (props != null) {
            if ("ADD".equals(props)) {
              ei.result = 0;
            }
            if ("AVG".equals(props)) {
              ei.result = 1;
            }
            if ("MIN".equals(props)) {
              ei.result = 2;
            }
            if ("MAX".equals(props)) {
              ei.result = 3;
            }
          }

          displayEnterValueDialog(ei);
      }
    }
  }

  @Override
  public void onClick(View tv) {
    // found is true when the selected lesson is already listed for the selected person; it decides
    // whether the first menu item adds to or shows the stopwatch.
    int selIndex =
        getMyApplication().containsSelectedLesson(getMyApplication().selectedLesson(),getExemSelectedPerson());
    boolean found = selIndex >= 0;
    if (tv == ownvalue) {
      if (getMyApplication().selectedLesson() != null) {
        // Without mLtc the stopwatch menu is skipped and value entry opens at once.
        if (mLtc != null) {
          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Menu items are matched by their text, so the labels here must stay identical to
              // the ones put into items below.
              ListView lw = ((AlertDialog) dialog).getListView();
              String selItem = (String) lw.getAdapter().getItem(which);
              if (selItem.contains("Zur Stoppuhr hinzufügen")) {
                if ("X".equals(mLmd)) {
                  updateStoptWatchXProperty();
                } else {
                  addToStopWatch();
                  initEVDSW();
                  showStopWatch(false);
                }
              } else if (selItem.contains("Werteingabe")) {
                displayEnterValue();
              } else if (selItem.contains("Stoppuhr anzeigen")) {
                showStopWatch(true);
              }
            }
          };

          AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
          String[] items = new String[2];
          if (!found) {
            items[0] = "Zur Stoppuhr hinzufügen";
          } else {
            items[0] = "Stoppuhr anzeigen";
          }
          items[1] = "Werteingabe";
          builder1.setItems(items, dialogClickListener);
          builder1.create().show();

        } else {
          displayEnterValue();
        }
      }
    } else if (tv == lessonsSpinner) {
      // Clicks on the lessons spinner only update ages and sexes while the lessons view is active.
      if (lessonMode) {
        updateAgesAndSexList();
      }
    } else if (tv == modifyperson) {
      DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ListView lw = ((AlertDialog) dialog).getListView();
          String selItem = (String) lw.getAdapter().getItem(which);

          if (selItem.contains(ExaminerLessonsActivity.this.getString(R.string.person_add))) {
            addEditPerson();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_delete))) {
            deletePerson();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_change_props))) {
            changePerson();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_change))) {
            changePerson();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_show_new_off))) {
            toggleSelectNew();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_show_new_on))) {
            toggleSelectNew();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_show_lessons_view_on))) {
            toggleLessonView();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_show_lessons_view_off))) {
            toggleLessonView();
          } else if (selItem.contains(ExaminerLessonsActivity.this
              .getString(R.string.person_properties))) {
            showPersonProperties();
          } else if (selItem.contains(ExaminerLessonsActivity.this
                  .getString(R.string.showstatus_title))) {
            showStatusLessons();
          } else if (selItem.startsWith(ExaminerLessonsActivity.this
              .getString(R.string.print_param))) {
            // Items are built as print_param + " " + report name, so the report name is only found
            // after ": " if the print_param text ends in a colon.
            String printXml = selItem.substring(selItem.indexOf(": ") + 2);
            printReport(printXml, false);
          }
        }

      };

      // Read from the global properties under "fileVersion." plus the program key; 0 when absent,
      // which disables person properties below.
      int fileVersion =
          SportyApplication.globalProperty.getIntProperty(
              "fileVersion." + getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""),
              0);

      Property props = null;
      if (getExemSelectedPerson() != null) {
        props = new Property(getExemSelectedPerson().getProperties()); 
      }

      ArrayList<String> printXMLList;
      // Reports tagged ".LZ." are offered only when a person is selected; ".LLZ." reports always
      // are.
      if (getExemSelectedPerson() != null) {
        printXMLList = getMyApplication().selectedProgram().getReports(".LZ.");
      } else {
        printXMLList = new ArrayList<String>();
      }
      ArrayList<String> printXMLListNew = getMyApplication().selectedProgram().getReports(".LLZ.");

      // Persons whose "new" property is "true" get the full menu with delete and change.
      if ((props != null && "true".equals(props.getStringProperty("new", null)))) {
        String name = getExemSelectedPerson().getName();
        // Names of new persons must contain "(9"; everything from there on is cut off the
        // displayed name.
        name = name.substring(0, name.indexOf("(9"));
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Seven fixed items followed by both report lists; the report loops start at index 7 to
        // match.
        String[] items =
            new String[7 + printXMLList.size() + printXMLListNew.size()];
        items[0] = getString(R.string.person_add);
        items[1] = name + ": " + getString(R.string.person_delete);
        items[2] = name + ": " + getString(R.string.person_change);
        items[3] =
            getString(showNewPersons ? R.string.person_show_new_off : R.string.person_show_new_on);
        items[4] =
            getString(lessonMode ? R.string.person_show_lessons_view_off
                : R.string.person_show_lessons_view_on);
        items[5] = getString(R.string.person_properties);
        items[6] = getString(R.string.showstatus_title);
        for (int i = 0; i < printXMLList.size(); i++) {
          items[7 + i] = getString(R.string.print_param) + " " + printXMLList.get(i);
        }
        for (int i = 0; i < printXMLListNew.size(); i++) {
          items[7 + printXMLList.size() + i] =
              getString(R.string.print_param) + " " + printXMLListNew.get(i);
        }
        builder1.setItems(items, dialogClickListener);
        builder1.create().show();
      } else {
        boolean personpropflag =
            getMyApplication().selectedProgram().getProperty().getStringProperty("uprop0.t", null) != null;
        // The change-properties item needs a uprop0.t property, chgExPers not "0", a file version
        // above 1, the chgexpers feature and a selected person.
        if (personpropflag
            && "0".equals(getMyApplication().selectedProgram().getProperty()
                .getStringProperty("chgExPers", "0"))) {
          personpropflag = false;
        }
        if (fileVersion <= 1) {
          personpropflag = false;
        }
        if (!hasFeature("chgexpers")) {
          personpropflag = false;
        }
        String name = null;
        if (getExemSelectedPerson() != null) {
          name = getExemSelectedPerson().getName();
          // The displayed name stops before the first "(".
          name = name.substring(0, name.indexOf("("));
        }
        // without a selected person there is nothing to change
        if (name == null) {
          personpropflag = false;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Five fixed items plus the optional change-properties item, then the report lists.
        String[] items =
            new String[5 + (personpropflag ? 1 : 0) + printXMLList.size()
                + printXMLListNew.size()];
        items[0] = getString(R.string.person_add);
        int i = 1;
        if (name != null && personpropflag) {
          items[i++] = name + ": " + getString(R.string.person_change_props);
        }
        items[i++] =
            getString(showNewPersons ? R.string.person_show_new_off : R.string.person_show_new_on);
        items[i++] =
            getString(lessonMode ? R.string.person_show_lessons_view_off
                : R.string.person_show_lessons_view_on);
        items[i++] = getString(R.string.person_properties);
        items[i++] = getString(R.string.showstatus_title);
        // i is reused here; the fixed offset 5 plus the optional item makes the report entries
        // follow the fixed ones.
        for (i = 0; i < printXMLList.size(); i++) {
          items[5 + i + (personpropflag ? 1 : 0)] =
              getString(R.string.print_param) + " " + printXMLList.get(i);
        }
        for (i = 0; i < printXMLListNew.size(); i++) {
          items[5 + i + printXMLList.size() + (personpropflag ? 1 : 0)] =
              getString(R.string.print_param) + " " + printXMLListNew.get(i);
        }
        builder1.setItems(items, dialogClickListener);
        builder1.create().show();
      }
    }
  }
  
  protected void showStatusLessons() {
    new LongOperationStatus(this).execute(this);
  }

}
