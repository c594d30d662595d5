/*
 * Runs an examiner screen for recording exercise results of persons in the selected program.
 * Spinners pick location, examiner, lesson group, lesson, filter criteria and a person, and the
 * chosen lesson's target and history appear beside an entry keypad or a value dialog. Each
 * selection is stored as a shared preference under a gui_exam_* key, and fillSpinner reads these
 * back whenever it refills the spinners. Entered values flow through storeHistory and storeValue
 * into the application's history, success map and activity log. The same screen also adds, edits
 * and deletes rows in the ATHLETICS table, prints reports, and runs imports and exports on
 * background tasks whose results refill the spinners.
 */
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
import android.content.SharedPreferences;
import android.print.PrintManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import de.obdelix.report.Report;
import java.util.Calendar;
import java.util.Date;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import java.text.ParseException;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashSet;
import android.app.ProgressDialog;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;
import de.obdelix.tabcalc.TableEditActivity;
import android.annotation.SuppressLint;
import android.os.Environment;
import java.io.File;
import java.util.Comparator;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import java.util.Iterator;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.util.Log;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener,
    View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {
  private static final String[] EXAMINER_DB_COLUMN_NAME = new String[] {
      "lessongroup", "lessonsubgroup", "lesson"};
  private static final int[] EXAMINER_HIERARCHY_LEVEL = new int[] {1, 2, 3};
  /**
   * Set by importFromFile19a from its filename argument before the document picker starts, and
   * reset to null when that argument is null.
   */
  private String actionResultFileName;
  private AlertDialog addUser;
  private Spinner ageSpinner;
  private AlertDialog alterUser;
  /**
   * Keypad entry panel, rebuilt by initEVD on every layout pass. The helpers updateEVD,
   * updateEVDflags, updateEVDenableInput and initEVDSW all test it for null first, so they are
   * harmless if no layout has been built yet.
   */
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
  /**
   * Set by updateAgesAndSexList: the adult flag becomes true when any loaded age category covers
   * an age of 18 or more, and the child flag when one covers an age below 18. Together they decide
   * which summary categories ("18-100", "6-17", "6-100") are added to the age spinner.
   */
  private boolean personAgeAdult;
  private boolean personAgeChild;
  /**
   * Per-age person counts for ages 0 to 100, filled by calculateFilterArrays. Only ages 0 to 99
   * are counted there, so index 100 stays zero. updateAgesAndSexList uses the counts to drop age
   * categories that contain nobody.
   */
  private int[] personAgeList;
  private int[] personSexList;
  private int[] personSucList;
  private Spinner personsSpinner;
  /**
   * Index of the list entry passed in when the import/export selection dialog was last opened; -1
   * when it opens without a chosen entry.
   */
  protected int selItemPath;
  /**
   * Indexed by age 0..100; true where some loaded age category covers that age. updatePersonList
   * caps a person's age at 100 before indexing, so the 101 slots are enough.
   */
  private boolean[] select_age_map;
  /**
   * Age category strings of the form "from-to", for example "6-17", in the order they appear in
   * the age spinner.
   */
  private ArrayList<String> select_ages;
  /**
   * Untranslated group name. It is looked up through translateGroupMap from the displayed text, or
   * taken as displayed when no mapping exists.
   */
  private String select_group;
  private String select_lesson;
  /**
   * Examiner code of the lesson in use, taken from lessonMap. storeValue writes it as cid= into
   * each stored result.
   */
  private String select_mapped_lesson;
  /**
   * Success filter flags set from the success spinner: yes keeps only select_ok, no keeps only
   * select_notok, and yes/no sets both.
   */
  boolean select_notok;
  boolean select_ok;
  private String select_person;
  /**
   * Lessons loaded for the selected person; null when no person maps to the chosen spinner entry.
   * In person-first mode the groups and lessons spinners are built from it.
   */
  private ArrayList<Lesson> select_person_lessons;
  private Spinner sexSpinner;
  /**
   * When true, updatePersonList lists only persons whose properties hold new=true. The section and
   * group filters are then ignored and their spinners are disabled.
   */
  private boolean showNewPersons;
  /**
   * Pixel text height handed to every TextHeightAdapter. initChildren computes it from the height
   * of the main selection area.
   */
  private float spinnerTextHeight;
  private Spinner successSpinner;
  /**
   * Both translate maps go from the translated display text back to the raw name, so selections
   * can be stored and compared in untranslated form.
   */
  private Hashtable<String, String> translateGroupMap;
  private Hashtable<String, String> translateLessonMap;
  /**
   * Date/time edit dialog for a history entry. Its positive button reads the pickers back through
   * this field.
   */
  private Dialog dateTimeDialog;
  /**
   * Read from the inputEnabled preference in onCreate, with default true.
   */
  public boolean inputEnabled;
  
  /**
   * Decrement buttons for the eight digit positions of the value dialog, indexed in step with
   * buttonsi and textView, so position i always uses buttonsd[i], buttonsi[i] and textView[i].
   */
  private int[] buttonsd = { R.id.button1d, R.id.button2d, R.id.button3d, R.id.button4d,
      R.id.button5d, R.id.button6d, R.id.button7d, R.id.button8d};
  /**
   * Increment buttons for the eight digit positions; incDecButtonClicked finds the pressed
   * position by comparing view ids against this array.
   */
  private int[] buttonsi = { R.id.empty, R.id.iv_chg, R.id.iv_del, R.id.button4, R.id.button5,
      R.id.button6, R.id.button7, R.id.button8};
  /**
   * enterInfo and enterValue are parallel stacks. The last element of each is the active value
   * dialog and its state, openMultiDialog pushes a nested pair on top, and the OK and cancel
   * buttons pop one pair.
   */
  private ArrayList<DialogInfo> enterInfo = new ArrayList<DialogInfo>();
  private ArrayList<Dialog> enterValue = new ArrayList<Dialog>();

  /**
   * Shared holder for several option dialogs (print options, stopwatch lap setup, import
   * confirmation). Their positive buttons read property fields back through this field, so only
   * one of these dialogs can be pending at a time.
   */
  private Dialog enterValueDialog;

  /**
   * Built-in pass/fail texts. initChildren replaces them with resource strings. incText, decText,
   * checkSuccess and storeHistoryPrim compare dialog text against them.
   */
  private String lessonFailed = "Übung nicht bestanden!";
  private String lessonMetPassed = ": bestanden!";
  private String lessonPassed = "Übung bestanden!";
  private CharSequence lessonPassedShort = "bestanden!";

  private boolean noExaminerFlag = false;

  /**
   * Ensures the "no persons" dialog in calculateFilterArrays appears only once per activity
   * instance when the loaded person list is empty.
   */
  private boolean noPersonsFlag = false;

  /**
   * Person chosen in the persons spinner. It is read and written only through
   * getExemSelectedPerson and setExemSelectedPerson.
   */
  private Person localSelectedPerson;
  /**
   * Gender filter flags. Both true keeps everyone; updatePersonList also keeps everyone when both
   * are false.
   */
  private boolean select_female = true;
  private boolean select_male = true;

  /**
   * Eight single-character fields of the value dialog, read left to right to build the entered
   * value.
   */
  private int[] textView = { R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
      R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8};

  /**
   * Persons who fit at least one age/sex category of the selected lesson, built by
   * updateAgesAndSexList. In lesson mode updatePersonList uses it as its source list.
   */
  private ArrayList<Person> displayPersonList;
  /**
   * These values are read from the examiner codes under the lesson's code plus the suffixes _m,
   * _f, _d, _v and _c; mCid holds the code itself. They feed the keypad flags and input mask, the
   * stopwatch entry, and the choice menu on the own-value button.
   */
  private String mCmap;
  private String mCfmt;
  private String mCid;
  private String mLmd;
  private String mLnv;
  private String mLtc;
  /**
   * When true, initChildren shows only the keypad across the whole screen. The back button or
   * stopKeyPadMode clears the flag and rebuilds the layout.
   */
  private boolean keypadmode;

  /**
   * Image heights for the ImageTool getters used when HTML with images is rendered into the
   * own-value button, the history view and the modify-person button. initChildren sets them from
   * the text sizes after positioning.
   */
  private int lineHeightOwnValue;
  private int lineHeightHistory;
  private int lineHeightModifyPerson;

  private TextView program;
  private TextView history;

  /**
   * Maps a raw lesson name to its examiner code within the current group. It is rebuilt each time
   * a lessons spinner is filled.
   */
  private Hashtable<String, String> lessonMap;

  /**
   * True means lesson first: pick a lesson, then the persons who fit it. False means person first:
   * groups and lessons come from that person's loaded lessons. The value is saved as
   * examlessonmode.
   */
  private boolean lessonMode = true;

  /**
   * State of one value-entry dialog, kept at the same stack position in enterInfo as its Dialog in
   * enterValue.
   */
  private class DialogInfo {
    public boolean multiDialog;
    public Targetting target; // only set when points are to be shown
    /**
     * One target per repetition. A leading space marks a target that incDecButtonClicked
     * recomputes from the current property fields.
     */
    public String[] dialogTarget;
    public String[] dialogValue;
    /**
     * One flag per repetition, set once a digit button edits that slot. Its length also sets how
     * many point columns bildTitle prints.
     */
    public boolean[] editMarker;
    /**
     * Repetition slot currently shown in the digit fields. The left and right arrow buttons wrap
     * it around both ends.
     */
    public int dialogTargetPos;
    public String dialogTitle;
    /**
     * Chooses the test in checkSuccess: 3 always passes, 2 passes when the text holds a pass
     * phrase, 0 passes when the value is at most the target, and 1 when it is at least the target.
     */
    public int dialogCheckType = 0;
    /**
     * Name of a program targetting, taken from the lesson's calc property. openMultiDialog opens a
     * nested dialog for it.
     */
    public String targetting;
    /**
     * One of the RESULT_* constants. It tells calcValue whether to add, average, or take the
     * minimum or maximum of the points.
     */
    public int result;
    /**
     * Points per repetition slot, reallocated and refilled by each bildTitle call.
     */
    public int[] points;
    public Property properties;
    /**
     * Copied from the onlyValidValues preference. When true, updateSuccessColor disables OK while
     * the check fails.
     */
    public boolean onlyValidValues;
    /**
     * Combined points of all slots as last computed by calcValue in bildTitle.
     */
    public int w;
    /**
     * Serialized property-field values of the dialog. bildTitle appends them after "|" to each
     * value before asking for points.
     */
    public String dialogProps;

    public DialogInfo() {}
  }

  /**
   * Sizing view added in onCreate. onSizeChanged supplies the screen size, and initChildren builds
   * the whole layout from it; updateScreen repeats that build with the last stored size and
   * orientation.
   */
  public class MainView extends View {
    private int height;
    private int orientation;
    private int width;

    public MainView(Context context) {
      super(context);
    }

    /**
     * Rebuilds with the stored values, for example after keypad mode or lesson mode changes,
     * without waiting for a new size event.
     */
    public void updateScreen() {
      initChildren(width, height, orientation);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
      super.onSizeChanged(width, height, oldWidth, oldHeight);
      int orientation = getResources().getConfiguration().orientation;
      this.orientation = orientation;
      // Zero sizes can arrive before a real layout, and building the screen into an empty
      // rectangle would give zero-sized controls.
      if (width != 0 && height != 0) {
        this.width = width;
        this.height = height;
        // keep width and height matching the current orientation
        if (orientation == 1) {
          // Portrait is orientation 1. For example, a size reported as 1280 wide by 800 high in
          // portrait is stored as width 800, height 1280. The landscape branch swaps the other
          // way.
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
   * Background task that loads the status list while showing a progress dialog titled
   * showstatus_title, then opens StatusOverviewActivity.
   */
  class LongOperationStatus extends LongOperation {
    public LongOperationStatus(ExaminerLessonsActivity a, String... strings) {
      super(a, strings);
      stringId = R.string.showstatus_title;
    }

    @Override
    protected String doInBackground(Context... params) {
      // Runs on the worker thread; the progress dialog is passed so the loader can report progress
      // into it.
      getMyApplication().loadStatusList(myProgressDialog);
      // Starting an activity is a UI operation, so it is posted to the main thread after loading
      // completes.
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
   * Combines per-slot points into one number. It sorts a copy ascending, takes a window of
   * pointcnt values (the lowest, or the highest when pointmode is MAX), and folds them by
   * entry.result. Example: ok {3,9,5}, pointcnt 2, pointmode MAX gives sorted {3,5,9} and startIdx
   * 1; ADD returns 5+9=14, AVG returns 14/2=7, MIN returns 5 and MAX returns 9.
   */
  public int calcValue(int[] ok, DialogInfo entry) {
    // The input is copied so that the caller's per-slot order (bildTitle's dia.points) stays as
    // entered.
    int[] sorted = new int[ok.length];
    System.arraycopy(ok, 0, sorted, 0, ok.length);

    // sort array
    int[] ds = sorted;
    // Bubble sort ascending with n-1 passes over the whole array. That is enough for the short
    // repetition arrays used here.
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
    // A missing or non-positive pointcnt, or one above the number of values, means every entered
    // value is used.
    if (pointCount <= 0 || pointCount > ok.length) {
      pointCount = ok.length;
    }
    int startIdx = 0;
    // Only MAX moves the window to the top values; any other pointmode, including an empty one,
    // starts at index 0 and uses the lowest values.
    if (pointMode.equalsIgnoreCase("MAX")) {
      startIdx = ok.length - pointCount;
    }

    // build result
    int result = 0;
    // MIN and MAX track a running extreme over the window. Because the window is sorted ascending,
    // MIN ends at its first value and MAX at its last.
    int min = Integer.MAX_VALUE;
    int max = Integer.MIN_VALUE;
    for (int i = startIdx; i < startIdx + pointCount; i++) {
      int value = ds[i];
      switch (entry.result) {
        // ADD: add values
        case RESULT_ADD:
          result += value;
          break;
        // AVG: average of values
        case RESULT_AVG:
          result += value;
          break;
        // MIN: use only min value
        case RESULT_MIN:
          if (value < min) {
            min = value;
          }
          result = min;
          break;
        // MAX: use only max value
        case RESULT_MAX:
          if (value > max) {
            max = value;
          }
          result = max;
          break;
      }
    }
    // AVG divides after the loop by the number of values used, with integer division, so a sum of
    // 15 over 2 values gives 7.
    switch (entry.result) {
      case RESULT_AVG:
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
    // Any Throwable from the lookup leaves ok at 0, so a missing lesson or targetting, or an
    // unreadable value, counts as no points and returns false.
    int ok = 0;
    try {
      ok =
          getMyApplication().selectedLesson().getTargetting()
              .getPoints(point, person, getMyApplication().getToday(), person.isMale());
    } catch (Throwable t) {}
    if (ok > 0) {
      return true;
    }
    return false;
  }

  /**
   * Starts value entry for the selected lesson and person, either by switching the screen into
   * keypad mode or by opening the multi-digit dialog prepared here from the lesson's repetitions,
   * targets and properties.
   */
  public void displayEnterValue() {
    // Keypad entry is considered only when getScreenSize() is below 2, and then follows the
    // usekeypad preference (default true). Larger screens always take the dialog route.
    boolean useKeypad =
        getMyApplication().getScreenSize() < 2 ? PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean("usekeypad", true) : false;
    
    // With input disabled nothing happens, so neither keypad nor dialog can be opened.
    if (getMyApplication().isInputEnabled()) {
      if (useKeypad) {
        // Keypad route: set the flag, then rebuild so initChildren lays out only the keypad.
        keypadmode = true;
        mainview.updateScreen();
      } else {
        // Fresh stacks make the dialog built below the bottom and only entry; any nested multi
        // dialog adds on top of it later.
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


          // One slot per repetition of the lesson in each of the three parallel arrays.
          ei.dialogTarget = new String[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.dialogValue = new String[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.editMarker = new boolean[getMyApplication().getSelectedLesson().getRepetitions()];
          ei.properties = getMyApplication().getSelectedLesson().getProperties();
          for (int dsc = 0; dsc < ei.dialogTarget.length; dsc++) {
            // The initial value is cut at its first space and given a leading space. For example,
            // "12,50 m" becomes " 12,50", which displayFields then spreads over the digit
            // positions.
            ei.dialogValue[dsc] = getMyApplication().getSelectedLesson().getInitTargetValue();
            if (ei.dialogValue[dsc].contains(" ")) {
              ei.dialogValue[dsc] =
                  ei.dialogValue[dsc].substring(0, ei.dialogValue[dsc].indexOf(" "));
            }
            ei.dialogValue[dsc] = " " + ei.dialogValue[dsc];
            getMyApplication().getSelectedLesson().getTargetValue(false, SportyApplication.globalProperty, getExemSelectedPerson())
                          .trim();
            
            // The target gets the same treatment, first word plus leading space. The space is the
            // marker incDecButtonClicked tests before recomputing a target from property fields.
            String target =
                getMyApplication().getSelectedLesson().getTarget()
                    .trim();
            if (target.contains(" ")) {
              target = target.substring(0, target.indexOf(" "));
            }
            ei.dialogTarget[dsc] = " " + target;
          }
          ei.dialogTargetPos = 0;
          ei.dialogTitle = getMyApplication().getSelectedLesson().toString();
          ei.dialogCheckType = getMyApplication().getSelectedLesson().getTargetType();
          // A calc property turns on the multi button, whose nested dialog uses the targetting
          // named by that property.
          String calcProp =
              getMyApplication().getSelectedLesson().getProperties()
                  .getStringProperty("calc", null);
          if (calcProp == null) {
            ei.multiDialog = false;
          } else {
            ei.multiDialog = true;
            ei.targetting = calcProp;
          }

          // result of calculation calcValue(): 0 = ADD, 1 = AVG, 2 = MIN, 3 = MAX
          ei.result = RESULT_ADD;
          // The points property chooses how calcValue combines slots; any text other than ADD,
          // AVG, MIN or MAX leaves the ADD default.
          String props =
              getMyApplication().getSelectedLesson().getProperties()
                  .getStringProperty("points", null);
          if (props != null) {
            if ("ADD".equals(props)) {
              ei.result = RESULT_ADD;
            }
            if ("AVG".equals(props)) {
              ei.result = RESULT_AVG;
            }
            if ("MIN".equals(props)) {
              ei.result = RESULT_MIN;
            }
            if ("MAX".equals(props)) {
              ei.result = RESULT_MAX;
            }
          }

          // Opens the dialog and pushes it with ei onto the enterValue/enterInfo stacks.
          displayEnterValueDialog(ei);
      }
    }
  }

  /**
   * Click handler for the own-value button, the lessons spinner and the modify-person button. The
   * first two lead to value entry or an age/sex refresh; the last builds a context list of person,
   * view and print actions.
   */
  @Override
  public void onClick(View tv) {
    // A non-negative index means the lesson for this person was found by containsSelectedLesson.
    // The own-value menu then offers to show the stopwatch instead of adding to it.
    int selIndex =
        getMyApplication().containsSelectedLesson(getMyApplication().selectedLesson(),getExemSelectedPerson());
    boolean found = selIndex >= 0;
    if (tv == ownvalue) {
      if (getMyApplication().selectedLesson() != null) {
        // Lessons with a _c code value get a choice menu between the stopwatch and direct value
        // entry; all others go straight to value entry.
        if (mLtc != null) {
          DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ListView lw = ((AlertDialog) dialog).getListView();
              String selItem = (String) lw.getAdapter().getItem(which);
              // Menu items are matched by their text, so these labels must stay identical to the
              // ones placed in the items array below.
              if (selItem.contains("Zur Stoppuhr hinzufügen")) {
                // For mLmd "X", updateStoptWatchXProperty first asks for lap settings and then
                // adds to the stopwatch itself.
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
      // Only lesson-first mode depends on the lesson for its age/sex categories, so other modes
      // ignore this click.
      if (lessonMode) {
        updateAgesAndSexList();
      }
    } else if (tv == modifyperson) {
      // Actions are chosen by searching the label for resource strings. Several labels lead to the
      // same action (both change entries call changePerson, both show-new entries toggle, both
      // view entries toggle).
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
            // Print labels are built as print_param, a space and the report name. The name is
            // taken as everything after the first ": " in the label.
            String printXml = selItem.substring(selItem.indexOf(": ") + 2);
            printReport(printXml, false);
          }
        }

      };

      // File version stored in the global properties per program key. Versions up to 1 have no
      // person property fields, so editing them is turned off below.
      int fileVersion =
          SportyApplication.globalProperty.getIntProperty(
              "fileVersion." + getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""),
              0);

      // Copy of the selected person's properties, used to test the new=true flag.
      Property props = null;
      if (getExemSelectedPerson() != null) {
        props = new Property(getExemSelectedPerson().getProperties()); 
      }

      // Per-person reports (".LZ.") are offered only with a person selected; list reports
      // (".LLZ.") are always offered.
      ArrayList<String> printXMLList;
      if (getExemSelectedPerson() != null) {
        printXMLList = getMyApplication().selectedProgram().getReports(".LZ.");
      } else {
        printXMLList = new ArrayList<String>();
      }
      ArrayList<String> printXMLListNew = getMyApplication().selectedProgram().getReports(".LLZ.");

      // Persons created on this device carry new=true and get the full menu with delete and
      // change; others get the reduced menu below.
      if ((props != null && "true".equals(props.getStringProperty("new", null)))) {
        String name = getExemSelectedPerson().getName();
        // Names written by addEditPerson end in " (fpid)", where fpid counts down from the default
        // 9999. Cutting at "(9" leaves the plain name for the labels.
        name = name.substring(0, name.indexOf("(9"));
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Seven fixed entries followed by the two report lists in order; print entries start at
        // index 7.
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
        // Property editing for other persons needs all of these: a uprop0.t definition, chgExPers
        // not "0", a file version above 1, the chgexpers feature, and a selected person.
        boolean personpropflag =
            getMyApplication().selectedProgram().getProperty().getStringProperty("uprop0.t", null) != null;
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
        // The plain name is everything before the first "(", and is null without a selected
        // person.
        String name = null;
        if (getExemSelectedPerson() != null) {
          name = getExemSelectedPerson().getName();
          name = name.substring(0, name.indexOf("("));
        }
        // without a selected person there is nothing to change
        if (name == null) {
          personpropflag = false;
        }

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        // Five fixed entries (add, show new, lesson view, properties, status) plus one when
        // property editing is offered, then the reports. Example: editing offered, two .LZ. and
        // one .LLZ. reports gives 9 entries, with reports at indexes 6, 7 and 8.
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
        // i restarts at 0 for the report loops; the offset 5, plus one when the change entry is
        // present, places reports right after the fixed entries.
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
  
  /**
   * Runs LongOperationStatus, which loads the status list in the background and then opens the
   * status overview.
   */
  protected void showStatusLessons() {
    new LongOperationStatus(this).execute(this);
  }


	// *****************************************************************************
	// 		Support methods
	// *****************************************************************************

	private void printReport(final String reportName, boolean allStatusPersons) {
		// Prints the named report. Its first definition's dialog and propName properties choose
		// between printing for the selected person at once, asking for an age and sex to print for
		// a made-up person, or asking for property fields first.
		ArrayList<Person> personList = new ArrayList<Person>();
		
		String reportDef = null;
		try{
			// A missing report, or a program without reports, throws here. The throw is swallowed
			// and reportDef stays null, so nothing is printed.
			reportDef = getMyApplication().selectedProgram().getReports().get(reportName).get(0);
		}catch(Throwable t){}
		
		if(reportDef != null){
			final Property repProp = new Property(reportDef);
			String dialogName = repProp.getStringProperty("dialog", null);
			
			final String propName = repProp.getStringProperty("propName", null);
			
			enterValueDialog = null;
			// Without a dialog and without property fields, the prepared report is printed for the
			// selected person only.
			if(dialogName == null && propName == null){
				// print prepared report
				// ********************
				personList.add(getExemSelectedPerson());
				
				printReportPrim(reportName, personList);

			}else if("ageSexDialog".equals(dialogName)){
				// print special report based on sex and age
				// *****************************************
				LayoutInflater factory = LayoutInflater.from(this);
				View ensureConfigurationView = factory.inflate( R.layout.spinner2, null);
				
				// After OK, the dialog's property fields are stored first (when propName is set),
				// then the age and sex spinners are read.
				enterValueDialog = new AlertDialog.Builder(this)
				.setTitle("Daten ausw\u00e4hlen")
				.setView(ensureConfigurationView)
				.setPositiveButton(getString(R.string.dia_select),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if(propName != null){
									SportyApplication.handlePropertyFields( propName, 
											enterValueDialog, 
											getMyApplication().selectedProgram(), 
											repProp,
											SportyApplication.globalProperty,
											true,
											true);
								}
								Spinner age = (Spinner) enterValueDialog.findViewById( R.id.spinner1);
								
								// Spinner entries are the strings "0" to "100", so parsing the
								// selection always yields an int in that range.
								int selAge = Integer.parseInt((String)age.getSelectedItem());
								
								Spinner sexSpinner = (Spinner) enterValueDialog.findViewById( R.id.spinner2);
								String sexName = (String)sexSpinner.getSelectedItem();
								boolean isMale = getString( R.string.male).equals(sexName);
								
								// Calendar.YEAR already gives the full year; the adjustment only
								// applies to values below 1900.
								Calendar cal = Calendar.getInstance();
								int yearToBeUsed = cal.get(Calendar.YEAR);
								if (yearToBeUsed < 1900){
									yearToBeUsed = yearToBeUsed+1900;
								}
								// The made-up person is born on day 2 of month index 2 (March) of
								// the year selAge years back, with id 0 and an empty name, so the
								// report computes age-specific targets for that age and sex.
								Person person = new Person(0, "", 
										new Date( (yearToBeUsed-selAge-1900), 2, 2), isMale, 
										SportyApplication.getInstance().selectedProgram().getId(),
										1, "", SportyApplication.getInstance());
								personList.add(person);
								
								printReportPrim(reportName, personList);
							}

						}) 
						.setNegativeButton(getString(R.string.dia_cancel), null)
						.create();

				// The dialog is shown before filling its spinners, because an AlertDialog's views
				// can be found by id only after it has been created.
				enterValueDialog.show();
			
				// Fill age spinner
				// ****************
				Spinner age = (Spinner) enterValueDialog.findViewById( R.id.spinner1);

				ArrayAdapter<CharSequence> aadapter = 
						new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				// Ages 0 through 100 as strings; index 40 preselects age 40.
				for ( int i = 0; i <= 100; i++){
					aadapter.add(""+i);
				}		
				age.setAdapter(aadapter);
				age.setSelection(40);
				
				// Fill sex spinner
				// ****************
				Spinner sex = (Spinner) enterValueDialog.findViewById( R.id.spinner2);

				ArrayAdapter<CharSequence> asadapter = 
						new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				asadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				asadapter.add(getString(R.string.male));
				asadapter.add(getString(R.string.female));

				sex.setAdapter(asadapter);
				sex.setSelection(0);
				
				// Adds the report's property input fields to the dialog; handlePropertyFields in
				// the OK button reads them back.
				if(propName != null){
					SportyApplication.addPropertyFields( propName, enterValueDialog, getMyApplication().selectedProgram(), 
							repProp ,
							SportyApplication.globalProperty, 
							null,
							null,		
							true,
							"",
							0);
				}
				
			}else{
				// Any other combination with property fields opens a print options dialog made
				// only of those fields.
				if(propName != null){
					LayoutInflater factory = LayoutInflater.from(this);
					View ensureConfigurationView = factory.inflate( R.layout.emptydialog, null);
					enterValueDialog = new AlertDialog.Builder(this).setView(ensureConfigurationView)
							.setTitle(R.string.print_options)									
							.setNegativeButton(getString(R.string.dia_cancel), null)
							.setPositiveButton(getString(R.string.dia_ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											SportyApplication.handlePropertyFields( propName, 
													enterValueDialog, 
													getMyApplication().selectedProgram(), 
													repProp,
													SportyApplication.globalProperty,
													true,
													true);
											// allPersonsSelector names a global property (suffixed
											// with "." and the program key). Its value "T", which
											// is also the default, prints for the selected person;
											// any other value prints for all persons of the
											// current status list.
											String allPersonsValue = repProp.getStringProperty("allPersonsSelector", "???");
											if(!"???".equals(allPersonsValue)){
												String testSelectKey = "."+getMyApplication().selectedProgram().getProperty().getStringProperty("key",  "");
												String selectValue = SportyApplication.globalProperty.getStringProperty(repProp.getStringProperty("allPersonsSelector", "???")+testSelectKey, "T");
												if ("T".equals(selectValue)){
													personList.add(getExemSelectedPerson());
												}else{
													personList.addAll(getMyApplication().getStatusPersons());
												}
											}else{
												personList.add(getExemSelectedPerson());
											}
											
											printReportPrim(reportName, personList);
										}

									}) 
									.create();

					enterValueDialog.show();
					
					SportyApplication.addPropertyFields( propName, enterValueDialog, getMyApplication().selectedProgram(), 
							repProp ,
							SportyApplication.globalProperty, 
							null,
							null,		
							true,
							"",
							0);					
				}else{
					// Without property fields or dialog, allStatusPersons decides between the
					// whole status list and the selected person.
					if ( allStatusPersons){
						personList.addAll(getMyApplication().getStatusPersons());
					}else{
						personList.add(getExemSelectedPerson());
					}
					printReportPrim(reportName, personList);

				}
			}
		}
	}

	/**
	 * Builds a Report for the selected program, attaches the person list as helper data, and hands
	 * it to the system print service under the app name plus report name as job name.
	 */
	private void printReportPrim(final String reportName,	ArrayList<Person> personList) {
		PrintManager printManager= (PrintManager)
			    getSystemService(Context.PRINT_SERVICE);
		
		String jobName = getString(R.string.app_name) + " " + reportName;
        
        Report report = new Report(getApplicationContext(), getMyApplication().selectedProgram(), reportName);
        report.addReporthelper(getMyApplication().selectedProgram(), personList);
					
		printManager.print(jobName, new SportyPrintDocumentAdapter(this, report), null);
	}

	

	// *****************************************************************************
	// 		Properties dialog for persons with loaded data
	// *****************************************************************************

	protected void showPersonProperties() {

		// Shows an HTML summary of the selected person: birthday, the age that applies under the
		// program's age mode, and the values of a fixed set of property keys, each only when
		// present.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dia_ok, null);
		if (getExemSelectedPerson() == null){
			builder.setMessage(Html.fromHtml("keine Person ausgewählt!"));
		}else{
			builder.setTitle(Html.fromHtml(getString(R.string.person_properties)+": <b>"
					+ getExemSelectedPerson().getName()+"</b>"));


			Property property = new Property( getExemSelectedPerson().getProperties());

			String info = "";

			// The variable named date is reused for every entry. The age line is built by string
			// concatenation and so is never null, which means it is always shown.
			String date = SportyApplication.dDateOnly4.format( getExemSelectedPerson().getBirthday());
			if ( date != null){
				info += "<br>"+"<u>Geburtsdatum</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
			date = ""+getExemSelectedPerson().getAge( getMyApplication().selectedProgram().getAgeMode(), getMyApplication().getToday());
			if ( date != null){
				info += "<br>"+"<u>anwendbares Alter dieses Jahr</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			// Each property key below adds its section only when the person's properties contain
			// it.
			date = property.getStringProperty("payed",  null);
			if ( date != null){
				info += "<br>"+"<u>Beitrag bezahlt</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
			date = property.getStringProperty("bk",  null);
			if ( date != null){
				info += "<br>"+"<u>Behindertenklasse</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("dsas",  null);
			if ( date != null){
				info += "<br>"+"<u>Anzahl Wiederholungen</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("schnw",  null);
			if ( date != null){
				info += "<br>"+"<u>Schwimmnachweis bis einschließlich</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("spr",  null);
			if ( date != null){
				info += "<br>"+"<u>Sparte</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("grp",  null);
			if ( date != null){
				info += "<br>"+"<u>Gruppe</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("grp2",  null);
			if ( date != null){
				info += "<br>"+"<u>Gruppe2</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
			date = property.getStringProperty("eds",  null);
			if ( date != null){
				info += "<br>"+"<u>ID</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}


			builder.setMessage(Html.fromHtml(info));

		}
		builder.create().show();		

	}

	
	// ****************************************************************************
	// 
	// 		  M E N U - C A L L S
	// 
	// ****************************************************************************

	protected void toggleLessonView() {
		
		// Flips between lesson-first and person-first selection, saves the choice as
		// examlessonmode, and rebuilds the layout so the spinners are refilled for the new mode.
		lessonMode = !lessonMode;
		
		// Save selection for next start
		// *****************************
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		edit.putBoolean("examlessonmode", lessonMode);
		edit.commit();
		
		mainview.updateScreen();
	}

	/**
	 * Switches the new-persons-only view. It swaps the modify button image, enables or disables
	 * the section and group spinners, and rebuilds the person list with the current age range.
	 */
	protected void toggleSelectNew() {

		showNewPersons = !showNewPersons;

		// The section and group filters are disabled because updatePersonList clears them while
		// showNewPersons is true.
		if ( showNewPersons){

			modifyperson.setText(Html.fromHtml("<img src='modify_persons_sel.png'>",
					new ImageTool(this, getMyApplication().getScreenSize(), lineHeightModifyPerson), null));

			naumGrpSpinner.setEnabled(false);
			naumGrp2Spinner.setEnabled(false);
			naumSpartSpinner.setEnabled(false);
		}else{
			modifyperson.setText(Html.fromHtml("<img src='modify_persons.png'>",
					new ImageTool(this, getMyApplication().getScreenSize(), lineHeightModifyPerson), null));

			naumGrpSpinner.setEnabled(true);
			naumGrp2Spinner.setEnabled(true);
			naumSpartSpinner.setEnabled(true);
		}

		// Select
		// ******
		updatePersonList((String)ageSpinner.getSelectedItem());
	}

	// ****************************************************************************
	// 
	// 		  D E L E T E - P E R S O N
	// 
	// ****************************************************************************
	protected void deletePerson() {
		// Asks for confirmation before deleting the selected person. The message shows the name
		// without its " (9…)" id suffix, which only names from addEditPerson carry; this action is
		// offered only for persons with new=true.
		String textWithQuotes = getExemSelectedPerson().getName();
		String textWithoutQuotes = textWithQuotes.substring(0, textWithQuotes.indexOf("(9")).trim();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.spa_info7)+textWithoutQuotes+getString(R.string.spa_info8));
		
		// On confirmation: log, delete the row, reload the examiner data and success map, refill
		// all spinners, then log again.
		builder.setPositiveButton(getString(R.string.dia_delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		    	// The log entry is written before the delete, while the selected person's id and
		    	// name are still in place.
		    	getMyApplication().logExamActivity( getMyApplication().selectedProgram(), "Person löschen", 
		    			""+getExemSelectedPerson().getId(), getExemSelectedPerson().getName());
				
				// Remove from list
				// ****************
				String sql = "DELETE from ATHLETICS where _id = "+getExemSelectedPerson().getId()+"; ";
				getMyApplication().getDB().execSQL(sql);
					
				// The spinners read the cached examiner data, so it must be reloaded before
				// fillSpinner for the deleted person to disappear.
				getMyApplication().loadExaminerData();
				getMyApplication().getSuccessMap( getMyApplication().selectedProgram(), null, null);
				
				fillSpinner();
				
		    	getMyApplication().logExamActivity( getMyApplication().selectedProgram(), "Person löschen", 
		    			""+getExemSelectedPerson().getId(), getExemSelectedPerson().getName());				
			}
		});
    	
    	builder.setNegativeButton(getString(R.string.dia_cancel), null).create();
		builder.show();		

	}



	/**
	 * Edits the selected person in a form built from the program's uprop<n> definitions (.t key,
	 * .dn label, .dt type, .n property name, .dv values) below the fixed name, birthday and sex
	 * fields. On OK, one UPDATE writes name, birthday, sex and properties. Name, birthday and sex
	 * stay editable only for persons with new=true.
	 */
	private void changePerson() {

ViewGroup vg = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.person_create_dialog, null);
    	
    	Program selP = getMyApplication().selectedProgram();
    	ArrayList<String> uKeys = new ArrayList<String>(); 
    	ArrayList<String> uName = new ArrayList<String>();
    	ArrayList<String> uTranslations = new ArrayList<String>();
    	ArrayList<String> uDisplayType = new ArrayList<String>();
    	ArrayList<Object> uView = new ArrayList<Object>();
    	int count=0;
    	// Definitions are read for count 0, 1, 2 and so on until a .t entry is missing; a file
    	// version of 1 or lower hides them all.
    	String uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
    	// Keine Personenspeicherfelder bis Dateiversion 1
    	if (SportyApplication.globalProperty.getIntProperty("fileVersion."+getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""), 0)<=1) {
    		uprop = null;
		}
    	
    	// set textviews for each property value as defined
    	// special case name, birthday and male not done here 
    	Property eps;
    	// A person without stored properties starts from an empty Property, so the lookups below
    	// return their defaults.
    	if (getExemSelectedPerson().getProperties() == null)
  		  eps = new Property("");
    	else
  		  eps = new Property(getExemSelectedPerson().getProperties());
    	// new=true marks persons created here; only they may change name, birthday and sex below.
    	boolean neu = "true".equals(eps.getStringProperty("new", null));
    	
    	// Each loop pass adds a label, then, depending on the .dt type, a spinner ("l") or a
    	// checkbox ("b"). Other types get only the label.
    	while (uprop != null) {
    		uKeys.add(uprop);
    		String uprVal = selP.getTranslation(selP.getProperty().getStringProperty("uprop"+count+".dn", "?"));
    		uTranslations.add(uprVal);
    		String pDType = selP.getProperty().getStringProperty("uprop"+count+".dt", "?");
    		uDisplayType.add(pDType);
    		String pN = selP.getProperty().getStringProperty("uprop"+count+".n", "?");
    		uName.add(pN);
    		String pDV = selP.getProperty().getStringProperty("uprop"+count+".dv", "---");
    		TextView tv1 = (TextView) LayoutInflater.from(this).inflate(R.layout.textview1, null);
    		     tv1.setText(uprVal+":");
    			 MarginLayoutParams lp1 = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			 lp1.leftMargin = dpToPx(10);
    			 lp1.topMargin = dpToPx(4);
    			 vg.addView(tv1, lp1);
     	  // count moves on before the widgets are built. pDType, pN and pDV were already read for
     	  // the current index, so the widgets still belong to this entry.
     	  count++;
    		uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
    	
    	if ("l".equals(pDType)) {
    				Spinner sp = new Spinner(this);
    			    MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    			    lp.leftMargin = dpToPx(10);
   			        lp.rightMargin = dpToPx(10);
    			    sp.setLayoutParams(lp);
    			    // The .dv value is a comma-separated list. For example "---,A,B" with stored
    			    // value "B" preselects index 2.
    			    String[] sl = pDV.split(",");
    			    /* Vorbelegen */
    			    String val = eps.getStringProperty(pN, "---");
    			    int dsN = 0;
    			    // The search stops at the first match after index 0. A value missing from the
    			    // list, or equal to the first entry, leaves index 0 selected.
    			    for (int i=0; i<sl.length && dsN == 0; i++)
    			      if (sl[i].equals(val))
    			        dsN = i;
    			    ArrayAdapter<CharSequence> arrayTypes = new ArrayAdapter<CharSequence>(this,R.layout.startspinnerlayout,sl);
    			    sp.setAdapter(arrayTypes);
    			    sp.setSelection(dsN);
    			    vg.addView(sp, lp);

    			    uView.add(sp);
    			  }
          	  	  
    	// Checkboxes are checked unless the stored value is "f". The default "f" leaves them
    	// unchecked when the property is missing.
    	if ("b".equals(pDType)) {
          	  CheckBox cb = new CheckBox(this);
          	MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    lp.leftMargin = dpToPx(10);
		    lp.rightMargin = dpToPx(10);
          	cb.setLayoutParams(lp);
          	cb.setText(uprVal);
          	cb.setChecked(!"f".equals(eps.getStringProperty(pN, "f"))) ;
          	vg.addView(cb,lp);
		    uView.add(cb);
          	  }
    	}    	
    	    	// The positive button rebuilds the row from the form and the stored properties and
    	    	// reloads all data.
    	    	alterUser = new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.spa_info6))
    	.setView(vg)
    	.setPositiveButton(getString(R.string.dia_change), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			// The id suffix of the name comes from the eds property, default "9999", and is
    			// kept when the name is rewritten.
    			String fpid = new Property(getExemSelectedPerson().getProperties()).getStringProperty("eds","9999");
    			
    			EditText nn = (EditText) alterUser.findViewById(R.id.editText1);
    			EditText nb = (EditText) alterUser.findViewById(R.id.editText2);
    			RadioButton nm = (RadioButton) ((RadioGroup) alterUser.findViewById(R.id.radioGroup1)).findViewById(R.id.radio0);
      			// Apostrophes are removed, and an empty name becomes "Test, Tester".
      			String newName = nn.getText().toString().trim().replace("'", "");
      			if (newName.length()==0)
      				newName="Test, Tester";
      			// Spacing around the first comma is normalized: "abc ,def" becomes "abc, def". The
      			// name watcher disables OK while the text lacks a comma or ends with one.
      			newName=newName.substring(0,newName.indexOf(",")).trim()+", "+newName.substring(newName.indexOf(",")+1).trim();
    			// in Datenbank korrigieren und anzeigen

    			// now check for local storage fields and write to database
    			String sql = "UPDATE ATHLETICS set"; 
    			// sqlEscapeString quotes and escapes the value; the stored name is the plain name
    			// plus " (fpid)".
    			sql += " name="+DatabaseUtils.sqlEscapeString(newName+" ("+fpid+")")+", ";
    			
    			sql += " birthday=date('";
    			Date bday;
				try {
					// Text that does not parse with dDateOnly4 falls back to the fixed date built
					// from Date(80,0,1) instead of failing the update.
					bday = SportyApplication.dDateOnly4.parse(nb.getText().toString().trim());
				} catch (ParseException e) {
					bday = new Date(80,0,1);
				}
				String bDayStr = Person.fromDateSQL(bday);
    			sql += bDayStr + "'), ";
    			if (nm.isChecked())
    				sql += " male=1, ";
    			else 
    				sql += " male=0, ";
    			/* local properties  */
    			for (int i = 0; i < uDisplayType.size(); i++ ) { 
    				// Widgets are read back by position i. Spinner choices are stored, and "---"
    				// stores an empty string.
    				String uDT = uDisplayType.get(i);
    				if ("l".equals(uDT) ) {
    					String uV = (String) ((Spinner)uView.get(i)).getSelectedItem();
    					if ("---".equals(uV)) {
    						eps.setStringProperty(uName.get(i), "");
    					} else 
    					eps.setStringProperty(uName.get(i), uV);
    				}
    				if ("b".equals(uDT)) {
    					boolean uV = ((CheckBox)uView.get(i)).isChecked();
    					// Of the checkbox fields, only one named payed is written. Checked stores
    					// today's date; unchecked removes it. Both cases set npayed=true and
    					// payedchanged to today.
    					if ("payed".equals(uName.get(i)))
    						if (uV) {
    							eps.setStringProperty(uName.get(i), SportyApplication.dDateOnly4.format(new Date()));
    							eps.setStringProperty("npayed", "true");
    						    eps.setStringProperty("payedchanged", SportyApplication.dDateOnly4.format(new Date()));
    						}
    						    else 
    						{ eps.removeProperty(uName.get(i));
    						    eps.setStringProperty("npayed", "true");
   						        eps.setStringProperty("payedchanged",SportyApplication.dDateOnly4.format(new Date()));
    						}
    				}

    			}
    			// The updated properties go both into the statement and into the in-memory person,
    			// so later reads see them before the reload.
    			String personProperty = eps.getProperty();
    			sql += " properties="+DatabaseUtils.sqlEscapeString(personProperty)+" ";
    			getExemSelectedPerson().setProperties(personProperty);

    			sql += " WHERE _id=" + getExemSelectedPerson().getId() + "; ";
    			// Executed before logging and before the reload, so the log and the refilled
    			// spinners reflect the stored row.
    			getMyApplication().getDB().execSQL(sql);
        		getMyApplication().logExamActivity(getMyApplication().selectedProgram(), "Personenänderung", fpid, newName,Person.fromDateSQL(bday),(nm.isChecked()?"M":"W"));

    			
    			getMyApplication().loadExaminerData();
    			getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
    			fillSpinner();
    		
    		}})
    	.setNegativeButton(getString(R.string.dia_cancel), null)
    	.create();
    	// The dialog is shown before its fields are filled, because its views can be found only
    	// after creation.
    	alterUser.show();
    	
    	((EditText)alterUser.findViewById(R.id.editText1)).setText(getExemSelectedPerson().getName().substring(0,getExemSelectedPerson().getName().indexOf(" (")));
    	((EditText)alterUser.findViewById(R.id.editText1)).setHint(R.string.person_post_pre_name);
    	((EditText)alterUser.findViewById(R.id.editText1)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// OK is enabled only for non-empty text that contains a comma and does not end
				// with one; otherwise the field turns red and OK is disabled.
				String c3 = (""+s).trim();
				try {
					if (c3.length()==0) throw new ParseException(c3, c3.length());
					// check for , 
					if (c3.indexOf(",")<0) throw new ParseException(c3, c3.length());
					if (c3.endsWith(",")) throw new ParseException(c3, c3.length());
					
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					alterUser.findViewById(R.id.editText1).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					alterUser.findViewById(R.id.editText1).setBackgroundColor(Color.RED);
				}
			}});
    	// The birthday is prefilled in dDateOnly4 format, so an unchanged field parses back to the
    	// same date.
    	Date bday = getExemSelectedPerson().getBirthday();
    	((EditText)alterUser.findViewById(R.id.editText2)).setText(SportyApplication.dDateOnly4.format(bday));
    	((EditText)alterUser.findViewById(R.id.editText2)).setHint(getString(R.string.dDateOnly4));
    	((EditText)alterUser.findViewById(R.id.editText2)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// A birthday must be exactly 10 characters and parse with dDateOnly4 to enable OK.
				String c3 = ""+s;
				try {
					if (c3.length()!=10) throw new ParseException(c3, c3.length());
					SportyApplication.dDateOnly4.parse(c3);
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					alterUser.findViewById(R.id.editText2).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					alterUser.findViewById(R.id.editText2).setBackgroundColor(Color.RED);
				}
			}});
    	
    	// The person's sex is preselected.
    	RadioGroup rs = (RadioGroup)alterUser.findViewById(R.id.radioGroup1);
    	RadioButton rb = (RadioButton) rs.findViewById(getExemSelectedPerson().isMale()?R.id.radio0:R.id.radio1);
    	rb.setChecked(true);
    	// For persons not created here, name, birthday and sex are locked, so only the property
    	// fields can be changed.
    	if (!neu) {
    		rs.setEnabled(false);
    		rs.findViewById(R.id.radio0).setEnabled(false);
    		rs.findViewById(R.id.radio1).setEnabled(false);
    		alterUser.findViewById(R.id.editText1).setEnabled(false);
    		alterUser.findViewById(R.id.editText2).setEnabled(false);
    	}


	}

	/**
	 * Converts with the system display density and truncates. For example, density 2.0 turns 10 dp
	 * into 20 px, and density 1.5 turns 7 dp into 10 px.
	 */
	public static int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    return (int) (dp * displayMetrics.density);
	}
    /**
     * Creates a person from a form like the one in changePerson. On OK, all persons are set
     * inactive and one INSERT adds the new row as active, with a new fpid and new=true.
     */
    private void addEditPerson() {
    	// erstelle das Erstellen Dialog Fenster mit AlertDialog.builder
    	ViewGroup vg = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.person_create_dialog, null);
    	Program selP = getMyApplication().selectedProgram();
    	ArrayList<String> uKeys = new ArrayList<String>(); 
    	ArrayList<String> uName = new ArrayList<String>();
    	ArrayList<String> uTranslations = new ArrayList<String>();
    	ArrayList<String> uDisplayType = new ArrayList<String>();
    	ArrayList<Object> uView = new ArrayList<Object>();
    	int count=0;
    	// The definitions are read like in changePerson, but without the file version check.
    	String uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
    	// set textviews for each property value as defined
    	// special case name, birthday and male not done here 
    	while (uprop != null) {
    		uKeys.add(uprop);
    		String uprVal = selP.getTranslation(selP.getProperty().getStringProperty("uprop"+count+".dn", "?"));
    		uTranslations.add(uprVal);
    		String pDType = selP.getProperty().getStringProperty("uprop"+count+".dt", "?");
    		uDisplayType.add(pDType);
    		uName.add(selP.getProperty().getStringProperty("uprop"+count+".n", "?"));
    		String pDV = selP.getProperty().getStringProperty("uprop"+count+".dv", "---");
    		TextView tv1 = (TextView) LayoutInflater.from(this).inflate(R.layout.textview1, null);
    		     tv1.setText(uprVal+":");
    			 MarginLayoutParams lp1 = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    			 lp1.leftMargin = dpToPx(10);
    			 lp1.topMargin = dpToPx(4);
    			 vg.addView(tv1, lp1);
     	  count++;
    		uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
          // List fields offer the comma-separated .dv values, starting at the first one.
          if ("l".equals(pDType)) {
    				Spinner sp = new Spinner(this);
    			    MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  			        lp.leftMargin = dpToPx(10);
 			        lp.rightMargin = dpToPx(10);
    			    sp.setLayoutParams(lp);
    			    String[] sl = pDV.split(",");
    			    ArrayAdapter<CharSequence> arrayTypes = new ArrayAdapter<CharSequence>(this,R.layout.startspinnerlayout,sl);
    			    sp.setAdapter(arrayTypes);
    			    vg.addView(sp, lp);
    			    uView.add(sp);
    			  }
          // Checkboxes start checked unless .dv is "f".
          if ("b".equals(pDType)) {
        	  CheckBox cb = new CheckBox(this);
        	    MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			    lp.leftMargin = dpToPx(10);
			    lp.rightMargin = dpToPx(10);
        	  cb.setLayoutParams(lp);
        	  cb.setText(uprVal);
        	  cb.setChecked(!"f".equals(pDV)) ;
        	  vg.addView(cb,lp);
			  uView.add(cb);
          	  }
    		}
    	    	// The positive button numbers, inserts and logs the new person, then reloads.
    	    	addUser = new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.spa_info11))
    	.setView(vg)
    	.setPositiveButton(getString(R.string.dia_create), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			Program selP = getMyApplication().selectedProgram();
    			String key = selP.getProperty().getStringProperty("key", "");

    			// The next id comes from the fpid preference, defaulting to the program's fpid and
    			// then to "9999".
    			String fpid = getStringPreference("fpid", getMyApplication().selectedProgram().getProperty().getStringProperty("fpid", "9999"));
    			int fp = Integer.parseInt(fpid);
    			// The preference is decremented right away, so successive persons get 9999, 9998,
    			// and so on, and the "(9" suffix test in the menus finds their ids.
    			setStringPreference("fpid", ""+(fp-1));

    			// deactivate all Persons
    			String sqlCommand = "UPDATE ATHLETICS set activeperson=0;";
    			getMyApplication().getDB().execSQL(sqlCommand);
    			
    			EditText nn = (EditText) addUser.findViewById(R.id.editText1);
    			EditText nb = (EditText) addUser.findViewById(R.id.editText2);
    			RadioButton nm = (RadioButton) ((RadioGroup) addUser.findViewById(R.id.radioGroup1)).findViewById(R.id.radio0);
      			String newName = nn.getText().toString().trim().replace("'", "");
      			if (newName.length()==0)
      				newName="Test, Tester";
      			// Same comma normalization as in changePerson; the name watcher guarantees a comma
      			// that is not at the end.
      			newName=newName.substring(0,newName.indexOf(",")).trim()+", "+newName.substring(newName.indexOf(",")+1).trim();
    			// in Datenbank korrigieren und anzeigen

    			// now check for local storage fields and write to database
    			String sql = "INSERT into ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES ("; 
    			// The stored name carries the id suffix " (fpid)", which personsSpinner parsing
    			// and the menus depend on.
    			sql += DatabaseUtils.sqlEscapeString(newName+" ("+fpid+")");
    			sql += ", date('";
    			Date bday;
				try {
					bday = SportyApplication.dDateOnly4.parse(nb.getText().toString().trim());
				} catch (ParseException e) {
					bday = new Date(80,0,1);
				}
				String bDayStr = Person.fromDateSQL(bday);
    			sql += bDayStr + "'), ";
    			// Values for the columns male, defaultsports and activeperson: male is 1 or 0,
    			// followed by 0 and 1.
    			if (nm.isChecked())
    				sql += "1, 0, 1, ";
    			else 
    				sql += "0, 0, 1, ";
    			// New persons get eds (their id), the program key and new=true; the flag unlocks
    			// delete and full editing later.
    			String personProperty = "eds="+fpid+";key="+key+";new=true;";
    			/* local properties  */
    			for (int i = 0; i < uDisplayType.size(); i++ ) { 
    				String uDT = uDisplayType.get(i);
    				// Only list fields are written, and "---" choices are left out; checkbox
    				// values are not stored at creation.
    				if ("l".equals(uDT) ) {
    					String uV = (String) ((Spinner)uView.get(i)).getSelectedItem();
    					if (!"---".equals(uV))
    					personProperty += uName.get(i)+"="+uV+";";
    				}
    			}

    			sql += DatabaseUtils.sqlEscapeString(personProperty)+");";
    			// Data is reloaded and spinners refilled before logging, so the new person is
    			// listed right away.
    			getMyApplication().getDB().execSQL(sql);
    			getMyApplication().loadExaminerData();
    			getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
    			fillSpinner();
    			getMyApplication().logExamActivity(getMyApplication().selectedProgram(), "neue Person", ""+fpid, newName,Person.fromDateSQL(bday),(nm.isChecked()?"M":"W"));

    		}})
    	.setNegativeButton(getString(R.string.dia_cancel), null)
    	.create();
    	// Shown before its fields are filled; the birthday starts at the same fixed fallback date
    	// used when parsing fails.
    	addUser.show();
    	((EditText)addUser.findViewById(R.id.editText2)).setHint(getString(R.string.dDateOnly4));
    	((EditText)addUser.findViewById(R.id.editText2)).setText(SportyApplication.dDateOnly4.format(new Date(80,0,1)));
    	((EditText)addUser.findViewById(R.id.editText2)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Stricter than in changePerson: 10 characters, only digits and dots, a parseable
				// date, not in the future, and not before Date(0,0,1).
				String c3 = (""+s).trim();
				try {
					if (c3.length()!=10) throw new ParseException(c3, c3.length());
					for (int i = 0; i < c3.length(); i++) {
						char car = c3.charAt(i);
						if (Character.isDigit(car));
						else if (car=='.') ;
						else throw new ParseException(c3, c3.length());
					}
					// Parsing rejects malformed text, and the two comparisons bound the range.
					Date d = SportyApplication.dDateOnly4.parse(c3);
					if (d.after(new Date())) {
						throw new ParseException(c3, c3.length());
					}
					// Date(0,0,1) is the lower bound for accepted birthdays.
					if (d.before(new Date(0,0,1))) {
						throw new ParseException(c3, c3.length());
					}
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					addUser.findViewById(R.id.editText2).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					addUser.findViewById(R.id.editText2).setBackgroundColor(Color.RED);
				}
			}});
    	((EditText)addUser.findViewById(R.id.editText2)).setSelection(0,10);
    	((EditText)addUser.findViewById(R.id.editText1)).setHint(R.string.person_post_pre_name);
    	((EditText)addUser.findViewById(R.id.editText1)).setText("Test, Tester");
    	((EditText)addUser.findViewById(R.id.editText1)).setSelection(0,12);
    	// The name starts as "Test, Tester" with its 12 characters selected and focused, so typing
    	// replaces it.
    	addUser.findViewById(R.id.editText1).requestFocus();
    	((EditText)addUser.findViewById(R.id.editText1)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// OK needs non-empty text with a comma that is not at the end; otherwise the field
				// turns red.
				String c3 = (""+s).trim();
				try {
					if (c3.length()==0) throw new ParseException(c3, c3.length());
					// check for , 
					if (c3.indexOf(",")<0) throw new ParseException(c3, c3.length());
					if (c3.endsWith(",")) throw new ParseException(c3, c3.length());
					
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					addUser.findViewById(R.id.editText1).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					addUser.findViewById(R.id.editText1).setBackgroundColor(Color.RED);
				}
			}});

	}

    /**
     * Context menu choices take the same path as options menu choices.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	return onOptionsItemSelected(item);
    }


    /**
     * Reads preferences and loads examiner data, then adds the sizing MainView whose first size
     * event builds the screen. Any exception becomes a toast with the logged text instead of a
     * crash.
     */
    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);
            // The inputEnabled preference is read before anything else in setup.
            inputEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("inputEnabled", true);
            setContentView(R.layout.empty_layout);
            getMyApplication().setLanguage(this);
            // Examiner data and the success map must be loaded before MainView is added, because
            // its first onSizeChanged fills the spinners from them.
            getMyApplication().loadExaminerData();
            getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
            lessonMode = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("examlessonmode", true);
            // The view only reports its size; all visible controls come from initChildren.
            mainview = new MainView(this);
            mainview.invalidate();
            RelativeLayout rela = (RelativeLayout) findViewById(R.id.main);
            rela.addView(mainview);

            // Without the examinermode feature, a random tip is shown on every start.
            if (!hasFeature("examinermode")) {
                int id = (int) (Math.random() * TIP_TEXT.length);
                // The tip pro_tip_14 is replaced by the next one when input is disabled.
                if (TIP_TEXT[id] == R.string.pro_tip_14)
                    if (getMyApplication().isInputEnabled() == false)
                        id++;

                AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                dlg.setTitle("Sport-ii Lite/Spec "
                        + getString(R.string.ovv_hint) + "!");
                dlg.setMessage(Html.fromHtml(getString(TIP_TEXT[id])
                        + getString(R.string.pro_tip_0)));
                dlg.setNeutralButton(getString(R.string.dia_ok), null);
                dlg.show();
            }

        } catch (Exception ex) {
            // The exception text comes back from logException, so the toast shows what was logged.
            Toast.makeText(
                    this,
                    "ERROR occurred: "
                            + getMyApplication().logException("ELA:onCreate",
                            ex), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called during the initialization of the activity instance, for creating
     * all children.
     *
     * @param width         Width of the screen
     * @param height        Height of the screen
     * @param orientation   Orientation of the screen
     */

    public void initChildren(int width, int height, int orientation) {
        // Rebuilds the whole layout on each call. It removes all views, inflates do_examiner,
        // rebinds the menu, spinners and buttons, refills the spinners, then sizes everything as
        // percentages of one or two rectangles. Exceptions are logged and shown as a toast.
        try {

            // In person-first mode the person block moves up by 22 percent and the lesson block
            // down by 31 percent. For example, the person header moves from 41 to 19 and the
            // lesson header from 19 to 50; small landscape screens use 16 and 28.
            int offset = 0;
            int lessonoffset = 0;

            // if you need to position above controls on smaller screens
            if (!lessonMode) {
                if ((getMyApplication().getScreenSize() < 2)
                        && (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
                    offset = -22 + 6;
                    lessonoffset = 31 - 3;
                } else {
                    offset = -22;
                    lessonoffset = 31;
                }

            }

            RelativeLayout rela = (RelativeLayout) findViewById(R.id.main);
            // Views from any earlier build are dropped, so the findViewById calls below return the
            // freshly inflated controls.
            rela.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            rela.addView(inflater.inflate(R.layout.do_examiner, null));
            findViewById(R.id.backmain).setBackgroundDrawable(
                    getMyApplication().getBackgroundDrawable());
            setTitle(Html.fromHtml(getMyApplication().getAppTitle(
                    R.string.examiner_start)));

            // Bottom menu slots 0 to 7 and the menu ids they trigger.
            setMenu(0, null, R.drawable.menu_unselected, 0);
            setMenu(1, null, R.drawable.iimport, R.id.import_exam);
            setMenu(2, null, R.drawable.export, R.id.export_exam);
            setMenu(3, null, R.drawable.examiner, R.id.examiner);
            setMenu(4, null, R.drawable.lessons, R.id.lesson_overview);
            setMenu(5, null, R.drawable.stopwatch, R.id.show_stopwatch);
            setMenu(6, null, R.drawable.lesson_status, R.id.show_lesson_status);
            setMenu(7, null, R.drawable.help, R.id.help);
            registerForContextMenu(R.menu.lessons_exam_menu);
            Rect evdRect = null;
            Rect mainVRect = null;

            // Three arrangements. Without keypad on a large screen, the selection area and the
            // keypad each take half. On a small screen the selection area takes everything and the
            // keypad is not laid out. In keypad mode the keypad takes the whole screen and no
            // selection area is built.
            if (!keypadmode) {
                if (getMyApplication().getScreenSize() >= 2) {
                    initEVD(true);

                    // Example for portrait 800x1280: the selection area runs from 0 to 703
                    // ((int)(1.1*1280)/2 - 1) and the keypad from 640 down, so the two overlap by
                    // 64 pixels.
                    if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                        mainVRect = new Rect(0, 0, width - 1,
                                (int) (1.1f * height) / 2 - 1);
                        evdRect = new Rect(0, height / 2, width - 1,
                                height - 1);
                    } else {
                        mainVRect = new Rect(0, 0, width / 2 - 1, height - 1);
                        evdRect = new Rect(width / 2, 0, width - 1,
                                height - 1);
                    }
                } else {
                    mainVRect = new Rect(0, 0, width - 1, height - 1);
                    initEVD(false);
                }
            } else {
                initEVD(true);
                evdRect = new Rect(0, 0, width - 1, height - 1);
            }

            // Location and examiner spinners only store their choice; the filter spinners below
            // also rebuild the person list.
            locationSpinner = (Spinner) findViewById(R.id.location);
            locationSpinner.setSoundEffectsEnabled(true);
            locationSpinner.setOnItemSelectedListener(this);
            examinerSpinner = (Spinner) findViewById(R.id.examiner);
            examinerSpinner.setSoundEffectsEnabled(true);
            examinerSpinner.setOnItemSelectedListener(this);

            groupsSpinner = (Spinner) findViewById(R.id.groups);
            groupsSpinner.setSoundEffectsEnabled(false);
            lessonsSpinner = (Spinner) findViewById(R.id.lessons);
            lessonsSpinner.setSoundEffectsEnabled(false);
            personsSpinner = (Spinner) findViewById(R.id.persons);
            personsSpinner.setSoundEffectsEnabled(false);
            // Registering the persons spinner for a context menu is what lets onCreateContextMenu
            // offer the history actions there.
            registerForContextMenu(personsSpinner);
            personsSpinner.setOnItemSelectedListener(this);

            naumGrpSpinner = (Spinner) findViewById(R.id.naumGrp_select);
            naumGrpSpinner.setSoundEffectsEnabled(false);
            naumGrpSpinner.setOnItemSelectedListener(this);
            naumGrp2Spinner = (Spinner) findViewById(R.id.naumGrp2_select);
            naumGrp2Spinner.setSoundEffectsEnabled(false);
            naumGrp2Spinner.setOnItemSelectedListener(this);
            naumSpartSpinner = (Spinner) findViewById(R.id.naumSpart_select);
            naumSpartSpinner.setSoundEffectsEnabled(false);
            naumSpartSpinner.setOnItemSelectedListener(this);
            sexSpinner = (Spinner) findViewById(R.id.sex_select);
            sexSpinner.setSoundEffectsEnabled(false);
            sexSpinner.setOnItemSelectedListener(this);
            sexSpinner = (Spinner) findViewById(R.id.sex_select);
            sexSpinner.setSoundEffectsEnabled(false);
            sexSpinner.setOnItemSelectedListener(this);
            successSpinner = (Spinner) findViewById(R.id.success_select);
            successSpinner.setSoundEffectsEnabled(false);
            successSpinner.setOnItemSelectedListener(this);

            ageSpinner = (Spinner) findViewById(R.id.age_select);
            ageSpinner.setSoundEffectsEnabled(true);
            ageSpinner.setOnItemSelectedListener(this);

            modifyperson = (Button) findViewById(R.id.modifyperson);
            modifyperson.setOnClickListener(this);
            // With input disabled, neither persons nor values can be changed from these buttons.
            if (getMyApplication().isInputEnabled() == false)
                modifyperson.setEnabled(false);
            ownvalue = (Button) findViewById(R.id.ownvalue);
            ownvalue.setOnClickListener(this);
            if (getMyApplication().isInputEnabled() == false)
                ownvalue.setEnabled(false);

            history = (TextView) findViewById(R.id.history);
            // 17 is the value of Gravity.CENTER.
            history.setGravity(17);
            history.setTextColor(Color.BLACK);
            program = (TextView) findViewById(R.id.program);
            program.setGravity(17);
            program.setTextColor(Color.BLACK);

            updateHeadline();
            // The pass/fail texts are taken from resources here; incText, decText and checkSuccess
            // compare against them.
            lessonPassedShort = getString(R.string.dol_lesson_short);
            lessonMetPassed = getString(R.string.dol_lesson_met_passed);
            lessonPassed = getString(R.string.dol_lesson_passed);
            lessonFailed = getString(R.string.dol_lesson_failed);
            // The own-value button starts disabled; updatePersonList enables it once at least one
            // person is listed.
            findViewById(R.id.ownvalue).setEnabled(false);
            // Refills every spinner from the loaded data and restores the saved selections.
            fillSpinner();

            // The program headline takes the top 6 percent of the screen, or of the top half in
            // portrait.
            if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                setPosition(findViewById(R.id.program), 0, 0, 100, 6,
                        new Rect(0, 0, width - 1, height / 2 - 1), 1);

            } else {
                setPosition(findViewById(R.id.program), 0, 0, 100, 6, new Rect(
                                0, 0, width - 1, height - 1), 1);
            }
            getMyApplication().getScreenSize();
            if (mainVRect != null) {

                // Small landscape screens put two or more controls on each row; other screens
                // stack controls more. Example: a selection area 400 pixels high gives spinner
                // text of 400*9/100/2 = 18 pixels here, and 16 pixels in the other branch.
                if ((getMyApplication().getScreenSize() < 2)
                        && (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {

                    spinnerTextHeight = mainVRect.height() * 9f / 100f / 2f;
                    setPosition(findViewById(R.id.location_head), 4, 6, 48, 10,
                            mainVRect, 1);
                    setPosition(findViewById(R.id.examiner_head), 48, 6, 96,
                            10,
                            mainVRect, 1);
                    setPosition(locationSpinner, 5, 10, 48, 23, mainVRect, 1);
                    setPosition(examinerSpinner, 49, 10, 95, 23, mainVRect, 1);

                    setPosition(findViewById(R.id.lesson_head), 4, 22
                                    + lessonoffset, 96, 26 + lessonoffset, mainVRect,
                            1);
                    setPosition(groupsSpinner, 5, 26 + lessonoffset, 48,
                            39 + lessonoffset, mainVRect,
                            1);
                    setPosition(lessonsSpinner, 49, 26 + lessonoffset, 95,
                            39 + lessonoffset, mainVRect,
                            1);

                    setPosition(findViewById(R.id.person_head), 4, 38 + offset, 96,
                            42 + offset, mainVRect, 1);
                    setPosition(naumSpartSpinner, 5, 42 + offset, 17,
                            55 + offset, mainVRect, 1);
                    setPosition(naumGrpSpinner, 17, 42 + offset, 29,
                            55 + offset, mainVRect, 1);
                    setPosition(naumGrp2Spinner, 29, 42 + offset, 41,
                            55 + offset, mainVRect, 1);
                    setPosition(sexSpinner, 41, 42 + offset, 59,
                            55 + offset, mainVRect, 1);
                    setPosition(successSpinner, 59, 42 + offset, 77,
                            55 + offset, mainVRect, 1);
                    setPosition(ageSpinner, 77, 42 + offset, 95, 55 + offset,
                            mainVRect, 1);

                    // The aap property, default 1, places the modify button beside the persons
                    // spinner; otherwise the spinner fills the row and the button is hidden with a
                    // line height of 0.
                    if (getMyApplication().selectedProgram().getProperty()
                            .getIntProperty("aap", 1) == 1) {
                        setPosition(personsSpinner, 5, 54 + offset, 85,
                                67 + offset, mainVRect, 1);
                        setPosition(modifyperson, 85, 54 + offset, 95,
                                67 + offset, mainVRect, 1);
                        lineHeightModifyPerson = (int) (modifyperson
                                .getTextSize() * 1.5);
                        modifyperson
                                .setText(
                                        Html.fromHtml(
                                                "<img src='modify_persons.png'>",
                                                new ImageTool(this, getMyApplication()
                                                        .getScreenSize(),
                                                        lineHeightModifyPerson),
                                                null));
                    } else {
                        setPosition(personsSpinner, 5, 54 + offset, 95,
                                67 + offset, mainVRect, 1);
                        modifyperson.setVisibility(View.GONE);
                        lineHeightModifyPerson = 0;
                    }
                    // The own-value button spans two text lines and the history view five, so
                    // setPosition shrinks their text to fit.
                    setPosition(ownvalue, 5, 66, 95, 82, mainVRect, 2);
                    lineHeightOwnValue = (int) (ownvalue.getTextSize() * 1.0);
                    setPosition(findViewById(R.id.history), 10, 81, 90, 100,
                            mainVRect, 5);
                    lineHeightHistory = (int) history.getTextSize();
                } else {

                    spinnerTextHeight = mainVRect.height() * 8f / 100f / 2f;
                    setPosition(findViewById(R.id.location_head), 4, 6, 48, 10,
                            mainVRect, 1);
                    setPosition(findViewById(R.id.examiner_head), 48, 6, 96,
                            10,
                            mainVRect, 1);
                    setPosition(locationSpinner, 5, 10, 48, 19, mainVRect, 1);
                    setPosition(examinerSpinner, 49, 10, 95, 19, mainVRect, 1);

                    setPosition(findViewById(R.id.lesson_head), 4, 19
                                    + lessonoffset, 96, 23 + lessonoffset, mainVRect,
                            1);
                    setPosition(groupsSpinner, 5, 23 + lessonoffset, 95,
                            32 + lessonoffset, mainVRect,
                            1);
                    setPosition(lessonsSpinner, 5, 32 + lessonoffset, 95,
                            41 + lessonoffset, mainVRect,
                            1);

                    setPosition(findViewById(R.id.person_head), 4, 41 + offset, 96,
                            45 + offset, mainVRect, 1);
                    setPosition(naumSpartSpinner, 5, 45 + offset, 35,
                            54 + offset, mainVRect, 1);
                    setPosition(naumGrpSpinner, 35, 45 + offset, 65,
                            54 + offset, mainVRect, 1);
                    setPosition(naumGrp2Spinner, 65, 45 + offset, 95,
                            54 + offset, mainVRect, 1);
                    setPosition(sexSpinner, 5, 54 + offset, 35, 63
                            + offset, mainVRect, 1);
                    setPosition(successSpinner, 35, 54 + offset, 65,
                            63 + offset, mainVRect, 1);
                    setPosition(ageSpinner, 65, 54 + offset, 95, 63 + offset,
                            mainVRect, 1);

                    if (getMyApplication().selectedProgram().getProperty()
                            .getIntProperty("aap", 1) == 1) {
                        setPosition(personsSpinner, 5, 63 + offset, 85,
                                72 + offset, mainVRect, 1);
                        setPosition(modifyperson, 85, 63 + offset, 95,
                                72 + offset, mainVRect, 1);
                        lineHeightModifyPerson = (int) (modifyperson
                                .getTextSize() * 1.5);
                        modifyperson
                                .setText(
                                        Html.fromHtml(
                                                "<img src='modify_persons.png'>",
                                                new ImageTool(this, getMyApplication()
                                                        .getScreenSize(),
                                                        lineHeightModifyPerson),
                                                null));
                    } else {
                        setPosition(personsSpinner, 5, 63 + offset, 95,
                                72 + offset, mainVRect, 1);
                        modifyperson.setVisibility(View.GONE);
                        lineHeightModifyPerson = 0;
                    }
                    setPosition(ownvalue, 5, 72, 95, 84, mainVRect, 2);
                    lineHeightOwnValue = (int) (ownvalue.getTextSize() * 1.0);
                    setPosition(findViewById(R.id.history), 10, 84, 90, 100,
                            mainVRect, 5);
                    lineHeightHistory = (int) history.getTextSize();
                }
            } else {
                // With no selection area, as in keypad mode, all selection controls are hidden and
                // only the keypad remains.
                findViewById(R.id.location_head).setVisibility(View.GONE);
                locationSpinner.setVisibility(View.GONE);
                findViewById(R.id.examiner_head).setVisibility(View.GONE);
                examinerSpinner.setVisibility(View.GONE);

                findViewById(R.id.lesson_head).setVisibility(View.GONE);
                groupsSpinner.setVisibility(View.GONE);
                lessonsSpinner.setVisibility(View.GONE);

                findViewById(R.id.person_head).setVisibility(View.GONE);
                naumSpartSpinner.setVisibility(View.GONE);
                naumGrpSpinner.setVisibility(View.GONE);
                naumGrp2Spinner.setVisibility(View.GONE);
                sexSpinner.setVisibility(View.GONE);
                successSpinner.setVisibility(View.GONE);
                ageSpinner.setVisibility(View.GONE);

                personsSpinner.setVisibility(View.GONE);
                modifyperson.setVisibility(View.GONE);
                ownvalue.setVisibility(View.GONE);

            }

            // Keypad cells are placed as percentages of the keypad rectangle. buttonSW and
            // buttonCancel share one cell, and only one of them is visible at a time.
            if (evdRect != null) {

                setPosition(findViewById(R.id.textView1), 20, 12, 80, 25, evdRect,
                        2);
                setPosition(findViewById(R.id.textView2), 20, 12, 80, 25, evdRect,
                        2);
                setPosition(findViewById(R.id.button1), 20, 28, 40, 38, evdRect, 1);
                setPosition(findViewById(R.id.buttonAC), 40, 28, 60, 38, evdRect,
                        1);
                setPosition(findViewById(R.id.button2), 60, 28, 80, 38, evdRect, 1);
                setPosition(findViewById(R.id.button3), 20, 40, 40, 50, evdRect, 1);
                setPosition(findViewById(R.id.button4), 40, 40, 60, 50, evdRect, 1);
                setPosition(findViewById(R.id.button5), 60, 40, 80, 50, evdRect, 1);
                setPosition(findViewById(R.id.button8), 20, 50, 40, 60, evdRect, 1);
                setPosition(findViewById(R.id.button7), 40, 50, 60, 60, evdRect, 1);
                setPosition(findViewById(R.id.button6), 60, 50, 80, 60, evdRect, 1);
                setPosition(findViewById(R.id.button9), 20, 60, 40, 70, evdRect, 1);
                setPosition(findViewById(R.id.button10), 40, 60, 60, 70, evdRect,
                        1);
                setPosition(findViewById(R.id.button11), 60, 60, 80, 70, evdRect,
                        1);

                setPosition(findViewById(R.id.button13), 20, 70, 40, 80, evdRect,
                        1);
                setPosition(findViewById(R.id.buttonSW), 40, 70, 60, 80, evdRect,
                        1);
                setPosition(findViewById(R.id.buttonCancel), 40, 70, 60, 80,
                        evdRect, 1);
                // In keypad mode the cell offers cancel; otherwise it shows the stopwatch image.
                if (keypadmode) {
                    findViewById(R.id.buttonSW).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.buttonCancel).setVisibility(View.GONE);
                    Button b = (Button) findViewById(R.id.buttonSW);
                    b.setText(
                            Html.fromHtml(
                                    "<img src='stopwatch.png'>",
                                    new ImageTool(this, getMyApplication().getScreenSize(),
                                            (int) (b.getTextSize() * 1.5)), null));
                }
                setPosition(findViewById(R.id.button12), 60, 70, 80, 80, evdRect,
                        1);
                setPosition(findViewById(R.id.history), 10, 80, 90, 99, evdRect, 5);
                lineHeightHistory = (int) history.getTextSize();
            } else {
                findViewById(R.id.textView1).setVisibility(View.GONE);
                findViewById(R.id.textView2).setVisibility(View.GONE);
                findViewById(R.id.button1).setVisibility(View.GONE);
                findViewById(R.id.buttonAC).setVisibility(View.GONE);
                findViewById(R.id.button2).setVisibility(View.GONE);
                findViewById(R.id.button3).setVisibility(View.GONE);
                findViewById(R.id.button4).setVisibility(View.GONE);
                findViewById(R.id.button5).setVisibility(View.GONE);
                findViewById(R.id.button8).setVisibility(View.GONE);
                findViewById(R.id.button7).setVisibility(View.GONE);
                findViewById(R.id.button6).setVisibility(View.GONE);
                findViewById(R.id.button9).setVisibility(View.GONE);
                findViewById(R.id.button10).setVisibility(View.GONE);
                findViewById(R.id.button11).setVisibility(View.GONE);
                findViewById(R.id.button13).setVisibility(View.GONE);
                findViewById(R.id.button12).setVisibility(View.GONE);
                findViewById(R.id.buttonSW).setVisibility(View.GONE);
                findViewById(R.id.buttonCancel).setVisibility(View.GONE);

            }
            // The new views need the current new-persons state applied again, the same way as in
            // toggleSelectNew.
            if (showNewPersons) {

                modifyperson
                        .setText(
                                Html.fromHtml(
                                        "<img src='modify_persons_sel.png'>",
                                        new ImageTool(this, getMyApplication().getScreenSize(),
                                                lineHeightModifyPerson), null));
                naumGrpSpinner.setEnabled(false);
                naumGrp2Spinner.setEnabled(false);
                naumSpartSpinner.setEnabled(false);
            } else {
                modifyperson
                        .setText(
                                Html.fromHtml(
                                        "<img src='modify_persons.png'>",
                                        new ImageTool(this, getMyApplication().getScreenSize(),
                                                lineHeightModifyPerson), null));
                naumGrpSpinner.setEnabled(true);
                naumGrp2Spinner.setEnabled(true);
                naumSpartSpinner.setEnabled(true);
            }

            // The success filter depends on a selected lesson, so it is usable only in
            // lesson-first mode.
            if (lessonMode == true) {
                successSpinner.setEnabled(true);
            } else {
                successSpinner.setEnabled(false);
            }

            // Sets the keypad mask for the selected lesson, or clears it when none is selected.
            if (getMyApplication().selectedLesson() == null) {
                updateEVD();
            } else {
                updateEVD(getMyApplication().selectedLesson());
            }

            // A long press on the modify button opens the cached persons list with a search entry.
            modifyperson
                    .setOnLongClickListener(new View.OnLongClickListener() {
                        public boolean onLongClick(View arg0) {
                            return openCachePersonDialog();
                        }
                    });

        } catch (Exception ex) {
            Toast.makeText(
                    this,
                    "ERROR occurred: "
                            + getMyApplication().logException("ELA:MainView:initChildren Global", ex),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * A new keypad is created on every layout pass, with "000:00" as its initial mask until a
     * lesson sets another.
     */
    private void initEVD(boolean mode) {
        evd = new EnterValueDialog(this, mode);
        evd.setText("000:00", null);

    }

    // places the view inside rect; the coordinates are percentages of rect
    private void setPosition(View v, int left, int top, int right, int bottom,
                             Rect rect, int lines) {

        // The view must carry RelativeLayout.LayoutParams. Example: a rectangle 800 wide at left 0
        // with left 5 and right 95 gives width 720 and a left margin of 40.
        RelativeLayout.LayoutParams t = (RelativeLayout.LayoutParams) v.getLayoutParams();
        t.width = rect.width() * (right - left) / 100;
        t.height = rect.height() * (bottom - top) / 100;
        t.setMargins(rect.left + rect.width() * left / 100, rect.top
                + rect.height() * top / 100, 0, 0);
        // The exact class is compared, so a Button does not take this TextView branch. Text size
        // is the box height minus one percent, divided by the lines: rectangle height 1000, top
        // 10, bottom 23 and one line give 120 pixels.
        if (v.getClass() == TextView.class) {
            TextView b = (TextView) v;
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.height() * 1f
                    * (bottom - (top + 1)) / 100f / lines);

            b.setLines(lines);

            b.setPadding(0, 0, 0, 0);

        }
        // Buttons divide by lines plus one for some room: height 1000, top 72, bottom 84 and two
        // lines give about 36.7 pixels.
        if (v.getClass() == Button.class) {
            Button b = (Button) v;
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.height() * 1f
                    * (bottom - (top + 1)) / 100f / (lines + 1));

            b.setLines(lines);

            b.setPadding(1, 1, 1, 1);

        }
        // Spinners get their text height and line count through their TextHeightAdapter, if they
        // use one.
        if (v.getClass() == Spinner.class) {
            Spinner b = (Spinner) v;
            if (b.getAdapter() instanceof TextHeightAdapter) {
                ((TextHeightAdapter) b.getAdapter()).textHeight = spinnerTextHeight;
                ((TextHeightAdapter) b.getAdapter()).textLines = lines;
            }
        }
    }


    /**
     * Keypad mode shows person and lesson. Otherwise the headline shows the program name and the
     * import value, taken from the global property prop4.v.<key> with the program's own prop4.v as
     * fallback.
     */
    private void updateHeadline() {
        try {
            // Throws without a selected person or lesson; the catch below leaves the headline as
            // it is.
            if (keypadmode) {
                program.setText(getExemSelectedPerson().getName() + " " + getMyApplication().selectedLesson().toString());
            } else {
                String importValue = SportyApplication.globalProperty.getStringProperty("prop4.v."
                        + getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""),
                        getMyApplication().selectedProgram().getProperty().getStringProperty("prop4.v", null));
                program.setText(getMyApplication().selectedProgram().getName() + "; " + getString(R.string.exam_import)
                        + ":" + importValue);
            }
        } catch (Throwable e) {
            // headline stays unchanged if no person, lesson or program is available
        }
    }

    /**
     * Context menu variant keyed by one character of getDisplayMode(): index 0 for the examiner
     * spinner, 1 for lessons and 2 for persons. 'U' hides the date change item, 'G' hides the
     * per-lesson history items, and 'L' hides the whole-program items.
     */
    public void onCreateContextMenuXXX(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (!isTitleMenu(menu, view, info)) {
            MenuInflater inflater = getMenuInflater();
            char m='U';
            if (view == examinerSpinner) {  m = getMyApplication().getDisplayMode().charAt(0); }
            if (view == lessonsSpinner) {  m = getMyApplication().getDisplayMode().charAt(1); }
            if (view == personsSpinner) { m = getMyApplication().getDisplayMode().charAt(2); }
            inflater.inflate(R.menu.context_historymenu, menu);
            menu.findItem(R.id.history_show).setEnabled(true);
            menu.findItem(R.id.history_deletelast).setEnabled(true);
            menu.findItem(R.id.history_deletesingle).setEnabled(true);
            menu.findItem(R.id.history_show_all).setEnabled(true);
            menu.findItem(R.id.history_delete_all).setVisible(false);
            menu.findItem(R.id.history_datetimechg).setEnabled(true);
            updateMenu(menu);
            // Views other than these three spinners keep 'U'.
            switch (m) {
            case 'U':           
              menu.findItem(R.id.history_datetimechg).setVisible(false);
              break;
            case 'G':
              menu.findItem(R.id.history_show).setVisible(false);
              menu.findItem(R.id.history_deletelast).setVisible(false);
              menu.findItem(R.id.history_deletesingle).setVisible(false);
              menu.findItem(R.id.history_datetimechg).setVisible(false);
              break;
            case 'L':
              menu.findItem(R.id.history_show_all).setVisible(false);
              menu.findItem(R.id.history_delete_all).setVisible(false);
            }   
        }
    }
    
    /**
     * PopUp-Menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        // Title menus are left to the base class; everything else gets the history menu with its
        // items enabled by updateMenu.
        super.onCreateContextMenu(menu, view, info);
        if (!isTitleMenu(menu, view, info)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_historymenu, menu);
            updateMenu(menu);
        }
    }

    /**
     * Simple TitleMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Import and export are usable only while input is enabled.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lessons_exam_menu, menu);
        if (getMyApplication().isInputEnabled()) { 
            menu.findItem(R.id.import_exam).setEnabled(true);
            menu.findItem(R.id.export_exam).setEnabled(true);
        } else { 
            menu.findItem(R.id.import_exam).setEnabled(false);
            menu.findItem(R.id.export_exam).setEnabled(false);
        }
        updateMenu(menu);
        return true;
    }

    /**
     * Every registered spinner leads here. Each branch saves the choice under a gui_exam_*
     * preference, which the spinner builders and updatePersonList read back later.
     */
    @Override
    public void onItemSelected(AdapterView<?> spinner, View v, int index, long arg3) 
    {   
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showstatus", false);

        if (spinner == examinerSpinner) {
            setStringPreference("gui_exam_exam",(String)examinerSpinner.getSelectedItem());
          
        } else if (spinner == locationSpinner) {
            // Locations are stored by their toString text, which is also how displaySportstätten
            // finds the saved one again.
            setStringPreference("gui_exam_location", ((Location)locationSpinner.getSelectedItem()).toString());
          
        } else if (spinner == naumGrpSpinner) {
            setStringPreference("gui_exam_groups", (String)naumGrpSpinner.getSelectedItem());
            // Filter changes rebuild the person list for the currently selected age range.
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == naumGrp2Spinner) {  
            setStringPreference("gui_exam_groups2", (String)naumGrp2Spinner.getSelectedItem());
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == naumSpartSpinner) {
            setStringPreference("gui_exam_sect", (String)naumSpartSpinner.getSelectedItem());
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == sexSpinner) {
            // The combined entry "male/female" (joined with "/") selects both flags; a single
            // entry selects one.
            String s = (String)sexSpinner.getSelectedItem();
            setStringPreference("gui_exam_sex", s);
            if (s.equals(getString(R.string.person_male_short))) { 
                select_male = true; select_female = false; 
            } else if (s.equals(getString(R.string.person_female_short))) {
                select_male = false; select_female = true;
            } else if (s.equals(getString(R.string.person_male_short)+"/" +getString(R.string.person_female_short))) {
                select_male=true; select_female=true;
            }
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == successSpinner) {
            String s = (String)successSpinner.getSelectedItem();
            setStringPreference("gui_exam_succ", s);
            if (s.equals(getString(R.string.exam_yes))) {
                select_ok = true; select_notok = false;
            } else if (s.equals(getString(R.string.exam_no))) {
                select_ok = false; select_notok = true;
            } else if (s.equals(getString(R.string.exam_yesno))) {
                select_ok = true; select_notok = true;
            }
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == ageSpinner) {
            String s = (String)ageSpinner.getSelectedItem();
            setStringPreference("gui_exam_age", s);
            updatePersonList(s);     
        } else if (spinner == groupsSpinner) {
            String g = (String)groupsSpinner.getSelectedItem(); 
            // The displayed group text is translated back to the raw group name; unknown text is
            // used as it is.
            if (translateGroupMap == null) {
                select_group = g;
            } else {
                select_group = translateGroupMap.get(g);
                if (select_group == null) select_group = g;
            } 
            setStringPreference("gui_exam_group", select_group);
            // In lesson-first mode the lessons spinner is rebuilt for the group from the examiner
            // code keys of the form "x>>group>>lesson". For example, a key "a>>Run>>100m" adds
            // lesson "100m" to group "Run". lessonMap keeps the code value of each such lesson.
            if (lessonMode) {           
                translateLessonMap = new Hashtable<String, String>();
                TextHeightAdapter adapter = new TextHeightAdapter(this, R.layout.startspinnerlayout);
                adapter.textHeight = spinnerTextHeight;
                adapter.textLines = 1;
                adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
                ArrayList<String> set1 = new ArrayList<String>(getMyApplication().getExaminerCodes().keySet());
                ArrayList<String> set2 = new ArrayList<String>();
                lessonMap = new Hashtable<String, String>();
                for (String ex : set1) {
                    String[] k = ex.split(">>");
                    if (k.length == 3) {
                        if (select_group.equals(k[1])) {
                            String realName = getMyApplication().selectedProgram().getTranslation(k[2]);
                            translateLessonMap.put(realName, k[2]);
                            set2.add(realName);
                            lessonMap.put(k[2], getMyApplication().getExaminerCodes().get(ex)); 
                        }
                    }
                }
                Collections.sort(set2);
                for (String s2:set2) adapter.add(s2);
                lessonsSpinner.setAdapter(adapter);
                // The saved lesson is looked up by its translated name to restore the selection.
                lessonsSpinner.setSelection(adapter.getPosition(getMyApplication().selectedProgram().getTranslation(getStringPreference("gui_exam_lesson","????"))));
                updateAgesAndSexList();    
            } else { displayLessons(select_person_lessons,select_group); }           
        } else if (spinner == lessonsSpinner) {
            String g = (String)lessonsSpinner.getSelectedItem();
            // Same translation back to the raw name as for groups.
            if (translateLessonMap == null) {
                 select_lesson=g;
            } else {
                 select_lesson = translateLessonMap.get(g); 
                 if (select_lesson == null) select_lesson = g; 
            }
            setStringPreference("gui_exam_lesson", select_lesson);
            if (lessonMode) { 
                updateAgesAndSexList();
            } else {
                // In person-first mode the lesson's code selects the five code values used for the
                // keypad and stopwatch, and the lesson is looked up by name and group among the
                // person's lessons.
                String kra = lessonMap.get(select_lesson);
                mCfmt = getMyApplication().getExaminerCodes().get(kra +"_f");
                mCmap = getMyApplication().getExaminerCodes().get(kra +"_m");
                mLmd = getMyApplication().getExaminerCodes().get(kra +"_d");
                mLnv = getMyApplication().getExaminerCodes().get(kra +"_v");
                mLtc = getMyApplication().getExaminerCodes().get(kra +"_c");
                mCid = kra;
                updateEVDflags();
                select_mapped_lesson = kra;
                // The result is null when no person or group is selected, or when the person has
                // no such lesson.
                Lesson lesson = findLesson(select_person_lessons);
                displayOwnvalue(select_mapped_lesson, lesson);
                initEVDSW();
            }
        } else if ((spinner == personsSpinner)) {
            // Entries look like "name (id)" with an optional " (*birthday; age)" after them. The
            // id is the text inside the first pair of parentheses: "abc, def (9998) (*…; 40)"
            // gives "9998".
            String s = (String) personsSpinner.getSelectedItem();
            setStringPreference("gui_exam_person", s);
            Person person = null;
            // The person's lessons are loaded only when the entry text changed; reselecting the
            // same entry keeps the loaded list.
            if (!s.equals(select_person)){
                select_person = s;
                String x = s.substring(s.indexOf("("));
                String p = x.substring(1,x.indexOf(")"));
                person = getMyApplication().getExaminerPersonMap().get(p);
                setExemSelectedPerson(person);
                // An entry whose id is not in the person map clears the selection and its lessons.
                if (person == null) {
                    select_person = null; select_person_lessons = null;
                } else {
                    select_person_lessons = getMyApplication().loadLessonsForSelectedPerson(getExemSelectedPerson(),false);
                    getMyApplication().updatePersonCache(person);
                }
            }
            // In lesson mode the lesson is found by id among the person's lessons, and the code
            // values are reloaded for it. In person-first mode the groups spinner is rebuilt from
            // the person's lessons.
            if (lessonMode) {
                if (select_person_lessons != null) {
                    String kra = lessonMap.get(select_lesson);
                    mCfmt = getMyApplication().getExaminerCodes().get(kra +"_f");
                    mCmap = getMyApplication().getExaminerCodes().get(kra +"_m");
                    mLmd = getMyApplication().getExaminerCodes().get(kra +"_d");
                    mLnv = getMyApplication().getExaminerCodes().get(kra +"_v");
                    mLtc = getMyApplication().getExaminerCodes().get(kra +"_c");
                    mCid = kra;
                    updateEVDflags();
                    select_mapped_lesson = kra;
                    // getExaminerIds maps the code to a string of lesson ids. A trailing space is
                    // appended so that an id at the end of that string can match the " id "
                    // pattern in findLesson.
                    String extId = getMyApplication().getExaminerIds().get(kra);
                    extId+=" ";
                    Lesson lesson = findLesson(select_person_lessons, extId);
                    displayOwnvalue(select_mapped_lesson, lesson);
                    initEVDSW();
                } 
            } else { displayGroups(select_person_lessons); }
        }
    } 

    /**
     * Passes the current code values to the keypad, if one exists.
     */
    private void updateEVDflags() {
        if (evd != null) evd.setFlags(mCfmt, mLmd, mLnv, mLtc);        
    }

    /**
     * Lists the distinct translated parent names of the person's lessons, sorted, and tries to
     * restore the saved group.
     */
    private void displayGroups(ArrayList<Lesson> select_person_lessons) {
        translateGroupMap = new Hashtable<String, String>();
        TextHeightAdapter adapter = new TextHeightAdapter(this, R.layout.startspinnerlayout);
        adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
        adapter.textHeight = spinnerTextHeight;
        adapter.textLines = 1;
        HashSet<String> set = new HashSet<String>();
        for (Lesson lesson:select_person_lessons) {
            String realName = lesson.getParent().getName();
            String tName = getMyApplication().selectedProgram().getTranslation(realName);
            translateGroupMap.put(tName,realName);
            set.add(tName);
        }
        ArrayList<String> names = new ArrayList<String>(set) ;
        Collections.sort(names);
        // select_group starts as the first sorted group, so it has a value even when the saved
        // group is not in the list.
        select_group = translateGroupMap.get(names.get(0));
        for (String n:names) adapter.add(n);
        groupsSpinner.setAdapter(adapter);
        // The saved group is matched by its translated name.
        groupsSpinner.setSelection(adapter.getPosition(getMyApplication().selectedProgram().getTranslation(getStringPreference("gui_exam_group","????"))));
    }

    /**
     * Lists the person's lessons in the given group that also appear among the examiner codes,
     * sorted by translated name.
     */
    private void displayLessons(ArrayList<Lesson> select_person_lessons, String group) {
        translateLessonMap = new Hashtable<String, String>();
        TextHeightAdapter adapter = new TextHeightAdapter(this, R.layout.startspinnerlayout);
        adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
        adapter.textHeight = spinnerTextHeight;
        adapter.textLines = 1;
        // lessonMap is rebuilt for the current group first, so the filter below keeps only lessons
        // that have a code.
        ArrayList<String> set1 = new ArrayList<String>(getMyApplication().getExaminerCodes().keySet());
        lessonMap = new Hashtable<String, String>();
        for (String ex : set1) {
            String[] k = ex.split(">>");
            if (k.length == 3) {
                if (select_group.equals(k[1])) {
                    lessonMap.put(k[2], getMyApplication().getExaminerCodes().get(ex)); 
                }
            }
        }
        HashSet<String> set = new HashSet<String>();
        // A HashSet drops lessons that share a translated name.
        for (Lesson lesson:select_person_lessons) {
            if (group.equals(lesson.getParent().getName())) {
                if (lessonMap.get(lesson.getRealName()) != null) {
                    String tName = lesson.getRealName();
                    set.add(getMyApplication().selectedProgram().getTranslation(tName));
                    translateLessonMap.put(getMyApplication().selectedProgram().getTranslation(tName),tName);
                }
            }
        }
        ArrayList<String> names = new ArrayList<String>(set); 
        Collections.sort(names);
        for (String n:names) adapter.add(n);
        lessonsSpinner.setAdapter(adapter);
        lessonsSpinner.setSelection(adapter.getPosition(getMyApplication().selectedProgram().getTranslation(getStringPreference("gui_exam_lesson","????"))));
   }  

    /**
     * With a lesson: select it in the application, show its history, and put its target
     * description and value (with images) on the own-value button. Without one: clear history,
     * button and keypad, and unselect.
     */
    private void displayOwnvalue(String realName, Lesson lesson) {
        if (lesson != null) {
            getMyApplication().setSelectedLesson(lesson);
            updateHistory(lesson);
            // The target value is computed for the selected person, so age- or sex-dependent
            // targets show correctly.
            String display = lesson.getTargetTypeDescription(true) + " " + lesson.getTargetValue(true, SportyApplication.globalProperty, this.getExemSelectedPerson());
            String displayK = ImageTool.insertImageTag(display); 
            ownvalue.setText(Html.fromHtml(displayK, new ImageTool(this, getMyApplication().getScreenSize(),lineHeightOwnValue ), null));
            if (getMyApplication().isInputEnabled()) ownvalue.setEnabled(true);
            else ownvalue.setEnabled(false);
            updateEVD(lesson);
        } else {
            // Without a lesson the keypad is cleared too, so no stale mask remains.
            updateEVD();
            history.setText("");
            ownvalue.setText("");
            ownvalue.setEnabled(false);
            getMyApplication().setSelectedLesson(null);
        }
    }

    /**
     * Clears the keypad mask and value map.
     */
    private void updateEVD() {    
        if (evd!= null) {
            evd.setText("", null);
            evd.setMap(null, null);    
        }
    }

    /**
     * Sets the keypad mask for the lesson. Target types below 2 get a digit mask; other types get
     * the lesson's first target text together with its list of targets as a value map.
     */
    private void updateEVD(Lesson lesson) {
        if (evd!= null) {
            // For numeric types, mCmap (when set) overrides the mask built from the initial target
            // values.
            if (lesson.getTargetType() < 2 ) {
                // Each ";"-separated initial value becomes a mask where digits are 0 and ",", ":"
                // and "." are kept; the longest one wins. Example: "12,50;1:05,3" gives "00,00"
                // and "0:00,3"→"0:00,0", so "0:00,0" is used.
                if (mCmap == null) {
                    String s=mCfmt;
                    String v = getMyApplication().getSelectedLesson().getInitTargetValue();
                    String ff = "";
                    // build the longest input mask from the initial target values: digits become 0, separators stay
                    for (String st:v.split(";")) {
                        StringWriter sw = new StringWriter();
                        for (int i=0; i<st.length();i++) {
                            char c = st.charAt(i);
                            if (Character.isDigit(c)) sw.append("0");
                            if (",:.".indexOf(c)>=0) sw.append(c);
                        }
                        String f = sw.toString();
                        if (f.length()>ff.length()) ff=f;
                    }
                    // An initial value without digits or separators gives no mask at all.
                    if (ff.length() == 0) ff = null;
                    evd.setText(s,ff); evd.setMap(null,null);
                } else {
                    evd.setText(mCmap,null); evd.setMap(null,null);
                }
            } else {
                // Lessons with nopoints=1 pass an empty map key instead of mCmap.
                if (lesson.getProperties().getIntProperty("nopoints",0) == 1) {
                    evd.setText(lesson.getTargetting().getTargets().get(0), null);
                    evd.setMap("",lesson.getTargetting().getTargets());
                } else {
                    evd.setText(lesson.getTargetting().getTargets().get(0), null);
                    evd.setMap(mCmap,lesson.getTargetting().getTargets());
                }
            } 
        }     
       
    }


	/**
	 * Dispatches menu and context menu ids and returns true for every id, including unknown ones.
	 */
	public boolean onOptionsItemIdSelected(int id) {
		switch (id) {
		case R.id.examiner:
			startExaminerOverview();
			break;
		case R.id.export_exam:
			exportToFile19();
			break;
		case R.id.import_exam:
			importFromFileDialog();
			break;
		case R.id.share_exam:
			// Share exports with a generated file name, with "SHARE" as the path argument.
			new LongOperationExport(this, true, "SHARE").execute(this);
			break;
		case R.id.lesson_overview:
			// The overview is opened only with a selected person, passing name, age under the
			// program's age mode, and sex.
			if (getExemSelectedPerson() != null) {
				Intent intentShowLessonsOverview = new Intent(this,
						LessonsOverviewActivity.class);
				intentShowLessonsOverview.putExtra("name", getExemSelectedPerson().getName());
				intentShowLessonsOverview.putExtra("age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowLessonsOverview.putExtra("male",
						getExemSelectedPerson().isMale());
				intentShowLessonsOverview.putExtra("extern", true);
				startActivity(intentShowLessonsOverview);
			}
			break;
		// Edits the date and time, and optionally the raw value, of the first history entry of the
		// selected lesson.
		case R.id.history_datetimechg: {
			final History hist = (History) getMyApplication()
					.selectedLesson().getChildrenList().get(0);
			LayoutInflater lI = LayoutInflater.from(this);
			final View tT = lI.inflate(R.layout.datetimevalue, null);
			final ExaminerLessonsActivity dla = this;
			dateTimeDialog = new AlertDialog.Builder(this)
					.setView(tT)
					.setTitle(
							hist.getPathName(3, false)
									+ hist.getResult() + "; "
									+ SportyApplication.dDateAndTime.format(hist.getDate()))
					.setPositiveButton(getString(R.string.dia_change),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									TimePicker tp = (TimePicker) dateTimeDialog
											.findViewById(R.id.timePicker1);
									DatePicker gp = (DatePicker) dateTimeDialog
											.findViewById(R.id.datePicker1);
									// The date picker gives full years, and the deprecated Date
									// constructor expects years counted from 1900.
									Date d = new Date(gp.getYear() - 1900,
											gp.getMonth(),
											gp.getDayOfMonth(),
											tp.getCurrentHour(),
											tp.getCurrentMinute());
									EditText ov = (EditText) dateTimeDialog
											.findViewById(R.id.ownvalue);
									String rawResult = ov
											.getText()
											.toString()
											.trim();
									// An empty value field changes only the timestamp; otherwise
									// the raw value is parsed through the history entry and stored
									// with the new timestamp.
									if (rawResult.length() > 0) {
										String notationResult;
										hist.setRawResult(rawResult);
										notationResult = hist
												.getPureResult();
										getMyApplication()
												.updateTimeStampValue(
														(Lesson) hist
																.getParent(),
														hist,
														d,
														notationResult,
														getExemSelectedPerson());
									} else {
										getMyApplication().updateTimeStamp(
												(Lesson) hist.getParent(),
												hist, d, getExemSelectedPerson());
									}
									// The parent lesson is selected again before the history text
									// is rebuilt from it.
									getMyApplication()
											.setSelectedLesson(
													(Lesson) hist.getParent());
									String txt = getMyApplication()
											.getHistoryText(
													getMyApplication()
															.selectedLesson(),
													false,
													false,
													3,
													false,
													getMyApplication()
															.selectedProgram()
															.getProperty().getIntProperty("hasPoints", 0) == 1,
													getMyApplication()
															.selectedProgram());
									String html = ImageTool
											.insertImageTag(txt);
									history.setText(Html.fromHtml(
											html,
											new ImageTool(dla,
													getMyApplication()
															.getScreenSize(),
													lineHeightHistory), null));
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create();
			// The dialog is shown before its pickers and field are filled from the entry.
			dateTimeDialog.show();
			Calendar cal = Calendar.getInstance();
			cal.setTime(hist.getDate());
			TimePicker tp = (TimePicker) dateTimeDialog
					.findViewById(R.id.timePicker1);
			tp.setIs24HourView(DateFormat.is24HourFormat(this));
			tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
			tp.setCurrentMinute(cal.get(Calendar.MINUTE));
			DatePicker gp = (DatePicker) dateTimeDialog
					.findViewById(R.id.datePicker1);
			gp.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			EditText ov = (EditText) dateTimeDialog.findViewById(R.id.ownvalue);
			ov.setText(hist.getRawResult());
			break;
		}
		case R.id.history_deletelast:
			// Deleting the last result is offered only when the lesson has history.
			if (getMyApplication().getSelectedLesson().getChildrenList()
					.size() > 0) {
				final ExaminerLessonsActivity dla = this;
				new AlertDialog.Builder(this).setMessage(
						"'" + getMyApplication().getSelectedLesson() + "': "
								+ getString(R.string.dol_info2))
						.setPositiveButton(getString(R.string.dia_delete),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										getMyApplication().deleteLastHistory(
												getMyApplication()
														.getSelectedLesson(),
												getExemSelectedPerson(), true);
										Toast.makeText(getApplicationContext(),
												getString(R.string.dol_info3), Toast.LENGTH_SHORT)
												.show();
										String txt = getMyApplication()
												.getHistoryText(
														getMyApplication()
																.getSelectedLesson(),
														false,
														false,
														3,
														false,
														getMyApplication()
																.selectedProgram().getProperty().getIntProperty("hasPoints", 0) == 1,
														getMyApplication()
																.selectedProgram());
										String html = ImageTool
												.insertImageTag(txt);
										history.setText(Html
												.fromHtml(
														html,
														new ImageTool(
																dla,
																getMyApplication()
																		.getScreenSize(),
																lineHeightHistory),
														null));
										refreshView();
									}
								})
						.setNegativeButton(getString(R.string.dia_cancel),
								null).create().show();
			}
			break;
		case R.id.history_deletesingle:
			new AlertDialog.Builder(this).setMessage(
					"'" + getMyApplication().getSelectedLesson() + "': "
							+ getString(R.string.dol_info4))
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Deletes the history entry at index 0 of the selected lesson
									// for the selected person.
									getMyApplication().deleteHistory(
											getMyApplication().getSelectedLesson(),
											0, getExemSelectedPerson(), true);
									Toast.makeText(getApplicationContext(),
											getString(R.string.dol_info5), Toast.LENGTH_SHORT)
											.show();
									history.setText("");
									refreshView();
								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;
		case R.id.history_delete_all:
			new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.gui_delete_all_resultsfor_program1) + " '"
									+ getMyApplication().selectedProgram().getName()
									+ "' " + getString(R.string.gui_delete_all_resultsfor_program2) + "?")
					.setPositiveButton(getString(R.string.dia_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A null lesson deletes all results of the program for the
									// selected person.
									getMyApplication().deleteHistory(null, 0,
											getExemSelectedPerson(), true);
									Toast.makeText(getApplicationContext(),
											getString(R.string.gui_delete_all_resultsfor_program3) + "!", Toast.LENGTH_SHORT)
											.show();
									history.setText("");
									refreshView();

								}
							})
					.setNegativeButton(getString(R.string.dia_cancel), null)
					.create().show();
			break;
		case R.id.history_show_all:
			if (getExemSelectedPerson() != null) {
				// ShowHistoryActivity reads the person from the application; ShowAll "YES" covers
				// all lessons, while the history_show branch passes "NO".
				getMyApplication().examLocSelectedPerson = getExemSelectedPerson();
				getMyApplication().yearCorrector = 0;
				Intent intentShowHistory = new Intent(this,
						ShowHistoryActivity.class);
				intentShowHistory.putExtra("soso.sporty.ShowAll", "YES");
				intentShowHistory.putExtra("soso.sporty.Name",
						getExemSelectedPerson().getName());
				intentShowHistory.putExtra(
						"soso.sporty.Age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowHistory.putExtra("soso.sporty.Male", getExemSelectedPerson()
						.isMale());
				intentShowHistory.putExtra("importexport", false);
				startActivity(intentShowHistory);
			}
			break;
		case R.id.history_show:
			if (getExemSelectedPerson() != null) {
				getMyApplication().examLocSelectedPerson = getExemSelectedPerson();
				getMyApplication().yearCorrector = 0;
				Intent intentShowHistory2 = new Intent(this,
						ShowHistoryActivity.class);
				intentShowHistory2.putExtra("soso.sporty.ShowAll", "NO");
				intentShowHistory2.putExtra("soso.sporty.Name", getExemSelectedPerson()
						.getName());
				intentShowHistory2.putExtra(
						"soso.sporty.Age",
						getExemSelectedPerson().getAge(
								getMyApplication().selectedProgram()
										.getAgeMode(),
								getMyApplication().getToday()));
				intentShowHistory2.putExtra("soso.sporty.Male", getExemSelectedPerson()
						.isMale());
				intentShowHistory2.putExtra("importexport", false);
				startActivity(intentShowHistory2);
			}
			break;
		case R.id.show_stopwatch:
			showStopWatch(true);
			break;
		// The info text is looked up in the program by the lesson's info property; updateMenu
		// shows this item only when that property exists.
		case R.id.show_info:
			String txt = getMyApplication().selectedProgram().getInfo(
							getMyApplication().selectedLesson().getProperties()
									.getStringProperty("info", null));
			String html = ImageTool.insertImageTag(txt);
			new AlertDialog.Builder(this)
					.setTitle(
							getString(R.string.dol_info_about) + " "
									+ getMyApplication().selectedLesson()
											.getPathName(2, false))
					.setMessage(
							Html.fromHtml(
									html,
									new ImageTool(this,
											getMyApplication().getScreenSize()),
									null))
					.setPositiveButton(getString(R.string.dia_ok), null).create()
					.show();
			break;
		case R.id.help:
			// Shows the help text for this screen.
			getMyApplication().showHtmlDialog(this,
					getString(R.string.help_12_text));
			break;
		case R.id.show_lesson_status:
			showStatusLessons();
			break;
		case R.id.tableview:
			startActivity(new Intent(this, TableEditActivity.class));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Warns before importing the configured file. The positive button starts the document picker;
	 * the negative button exports first.
	 */
	private void importFromFileDialog() {
		Program pg = getMyApplication().selectedProgram();
		// The configured import name is the global prop2.v.<key>, with the program's prop2.v as
		// fallback.
		String fn = SportyApplication.globalProperty.getStringProperty("prop2.v." + pg.getProperty().getStringProperty("key", ""), pg.getProperty().getStringProperty("prop2.v", null));
		new AlertDialog.Builder(this)
		.setTitle(Html.fromHtml(getString(R.string.exam_warning)))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(Html.fromHtml(getString(R.string.exam_warn_info, fn)))
		.setPositiveButton(getString(R.string.exam_import),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Both actions are posted to the UI thread after the dialog click is
						// handled.
						runOnUiThread(new Runnable() { public void run () {  importFromFile19aPrim(); }});
					}

				}).setNegativeButton(getString(R.string.exam_export),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable() { public void run () {  exportToFile19(); }});
					}
        }).setNeutralButton(getString(R.string.dia_cancel), null).create().show();
	}

	public void onPause() {
		super.onPause();
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMenu(menu);
		return true;
	}

	/**
	 * Posts a new progress message to the UI thread; a null dialog is ignored.
	 */
	public void setText(final String message, final ProgressDialog pd) {
		if (pd != null)
			runOnUiThread(new Runnable() {
				public void run() {
					pd.setMessage(message);
				}
			});
	}

	/**
	 * Stores a value for the person and the selected lesson: computes points, adds code, points,
	 * examiner and location as properties, marks success, adds history, logs, and refreshes the
	 * history view.
	 */
	public void storeValue(String value, Person person) {
		int earnedPoints = getMyApplication().selectedLesson().getTargetting()
				.getPoints(value, person, getMyApplication().getToday(), person.isMale());
		Examiner examiner = findExaminer((String) examinerSpinner
				.getSelectedItem());
		String examinerId = null;
		if (examiner != null)
			examinerId = examiner.getKuerzel();
		Location location = (Location) locationSpinner.getSelectedItem();
		String locationId = null;
		if (location != null)
			locationId = location.getName();
		// Example: code K, 3 points, examiner abbreviation ab, no location gives
		// "cid=K;pts=3;exam=ab".
		String properties = "cid=" + select_mapped_lesson + ";pts="
				+ earnedPoints + (examinerId != null ? ";exam=" + examinerId : "")
				+ (locationId != null ? ";loc=" + locationId : "");

		String logtxt = value + "; " + select_mapped_lesson + "; " + earnedPoints
				+ (examinerId != null ? "; " + examinerId : "")
				+ (locationId != null ? "; " + locationId : "");

		// Properties join an existing "|" part with ";", otherwise start one: "12,5|x=1" becomes
		// "12,5|x=1;cid=K;pts=3".
		if (value.contains("|"))
			value += ";" + properties;
		else
			value += "|" + properties;
		Lesson lesson = getMyApplication().getSelectedLesson();
		// A success is recorded under "<lesson id>-1-<person id>", the key updatePersonList tests.
		if (earnedPoints > 0) {
			String x = getMyApplication().getExaminerIds().get("L"+lesson.getId()) + "-1-"
					+ person.getId();
			// Spinner position 2 is exam_no in the order set by displaySuccess, so the list is
			// rebuilt and the person who just passed drops out.
			getMyApplication().successMap.add(x);
			if (successSpinner.getSelectedItemPosition() == 2)
				updatePersonList((String) ageSpinner.getSelectedItem());
		}
		getMyApplication().addHistory(value, lesson, earnedPoints > 0, false, person);

		getMyApplication().logExamActivity(getMyApplication().selectedProgram(),
				"Ergebniseingabe", "" + person.getId(), person.getName(), logtxt);
		refreshView();
	}

	/**
	 * Renders the lesson's history text, with points when the program has hasPoints=1, as HTML
	 * with images into the history view.
	 */
	public void updateHistory(Lesson lesson) {
		String txt = getMyApplication().getHistoryText(lesson, false,
				false, 3, false,
				getMyApplication().selectedProgram().getProperty().getIntProperty("hasPoints", 0) == 1,
				getMyApplication().selectedProgram());
		String html = ImageTool.insertImageTag(txt);
		history.setText(Html.fromHtml(html, new ImageTool(this,
				getMyApplication().getScreenSize(),
				lineHeightHistory), null));
	}

	/**
	 * Rebuilds the persons spinner for an age range "from-to" such as "6-17". Persons are filtered
	 * by the age map, the range, sex, success for the selected lesson, and section/group/group2
	 * taken from the preferences, or only by the new flag. The listed persons also become the
	 * application's status list.
	 */
	private void updatePersonList(String list) {
		if (list == null)
			return;
		// The saved person is used to restore the selection after rebuilding.
		String pr = getStringPreference("gui_exam_person", "???");
		String sect = getStringPreference("gui_exam_sect", "---");
		String group = getStringPreference("gui_exam_groups", "---");
		String group2 = getStringPreference("gui_exam_groups2", "---");
		boolean bSec = !"---".equals(sect);
		boolean bGrp = !"---".equals(group);
		boolean bGr2 = !"---".equals(group2);
		boolean bRa = false;
		if (bSec || bGrp || bGr2)
			bRa = true;
		// In new-persons mode the three property filters are switched off, but bRa stays true so
		// the new flag is tested below.
		if (showNewPersons) {
			bSec = bGrp = bGr2 = false;
			bRa = true;
		}
		// The range text is split at "-"; for example " 6 - 17" gives 6 and 17 after trimming.
		int age1 = Integer.valueOf(list.substring(0, list.indexOf("-")).trim())
				.intValue();
		int age2 = Integer.valueOf(list.substring(list.indexOf("-") + 1).trim())
				.intValue();
		boolean bb = getMyApplication().getPreferenceShowBirthday();
		TextHeightAdapter<String> a = new TextHeightAdapter<String>(this,
				R.layout.startspinnerlayout);
		a.textHeight = spinnerTextHeight;
		a.textLines = 1;
		a.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		// Lesson-first mode starts from persons who fit the lesson's categories; otherwise from
		// all loaded persons.
		ArrayList<Person> personList;
		if (lessonMode)
			personList = displayPersonList;
		else
			personList = getMyApplication().getExaminerPerson();
		ArrayList<Person> statusList = new ArrayList<Person>();
		String succSelect = (String) successSpinner.getSelectedItem();
		setStringPreference("gui_exam_succ", succSelect);
		// succ is 1 for yes, 2 for no, 3 for both; 0 when the spinner text matches none.
		int succ = 0;
		if (getString(R.string.exam_yes).equals(succSelect))
			succ = 1;
		else if (getString(R.string.exam_no).equals(succSelect))
			succ = 2;
		else if (getString(R.string.exam_yesno).equals(succSelect))
			succ = 3;
		// Without a selected lesson there is no success key, so the success filter is skipped.
		String lessonId = null;
		if (getMyApplication().selectedLesson() != null)
			lessonId = getMyApplication().getExaminerIds().get("L" + getMyApplication().selectedLesson().getId()) + "-1-";
		for (Person p : personList) {
			int a0 = p.getAge(getMyApplication().selectedProgram().getAgeMode(),
					getMyApplication().getToday());
			// Ages above 100 are capped so they fit the 101-entry age map.
			if (a0 > 100)
				a0 = 100;
			// The age must be covered by a category and also lie in the chosen range.
			if (select_age_map[a0] && age1 <= a0 && a0 <= age2) {
				boolean inTheList;
				// A person passes the sex test when their sex is selected.
				if (p.isMale() && (select_male == true))
					inTheList = true;
				else
					inTheList = false;
				if (p.isMale() == false && (select_female == true))
					inTheList = true;
				// With both flags false, everyone passes the sex test.
				if (select_female == false && (select_male == false))
					inTheList = true;
				if (inTheList) {
					// Both branches apply the same property filters; this one first applies the
					// success filter for the selected lesson.
					if (lessonId != null) {
						if (succ == 1) {// Success
							String x = lessonId + p.getId();
							inTheList = getMyApplication().successMap.contains(x);
						} else if (succ == 2) {
							String x = lessonId + p.getId();
							inTheList = !getMyApplication().successMap.contains(x);
						}
						if (inTheList) {
							// Section sets the result; group and group2 are combined with AND, so
							// every active filter must match.
							if (bRa) {
								Property properties = new Property(
										p.getProperties());
								if (bSec)
									inTheList = sect.equals(properties
											.getStringProperty("spr", null));
								if (bGrp)
									inTheList = inTheList
											&& group.equals(properties
													.getStringProperty("grp", null));
								if (bGr2)
									inTheList = inTheList
											&& group2.equals(properties
													.getStringProperty("grp2", null));
								// In new-persons mode the new flag alone decides, replacing the
								// filter result.
								if (showNewPersons)
									inTheList = "true".equals(properties
											.getStringProperty("new", null));
							}
							if (inTheList) {
								// With birthdays enabled, the label appends " (*birthday; age)".
								// openCachePersonDialog builds labels the same way so they can be
								// matched.
								if (bb)
									a.add(p.getName()
											+ " (*"
											+ SportyApplication.dDateOnly.format(p
													.getBirthday()) + "; " + a0
											+ ")");
								else
									a.add(p.getName());
								statusList.add(p);
							}
						}
					} else {
						if (bRa) {
							Property properties = new Property(p.getProperties());
							if (bSec)
								inTheList = sect.equals(properties
										.getStringProperty("spr", null));
							if (bGrp)
								inTheList = inTheList
										&& group.equals(properties
												.getStringProperty("grp", null));
							if (bGr2)
								inTheList = inTheList
										&& group2.equals(properties
												.getStringProperty("grp2", null));
							if (showNewPersons)
								inTheList = "true".equals(properties
										.getStringProperty("new", null));
						}
						if (inTheList) {
							if (bb)
								a.add(p.getName()
										+ " (*"
										+ SportyApplication.dDateOnly.format(p
												.getBirthday()) + "; " + a0 + ")");
							else
								a.add(p.getName());
							statusList.add(p);
						}
					}
				}
			}
		}
		personsSpinner.setAdapter(a);
		// A saved person who is no longer listed gives position -1.
		personsSpinner.setSelection(a.getPosition(pr));
		// An empty list disables both keypad input and the own-value button.
		if (a.isEmpty()) {
			updateEVDdisableInput();
			findViewById(R.id.ownvalue).setEnabled(false);
		} else {
			updateEVDenableInput();
			findViewById(R.id.ownvalue).setEnabled(true);
		}

		// The listed persons become the status list, used for status printing.
		getMyApplication().setStatusPersons(statusList);
	}

	private void updateEVDenableInput() {
		if (evd != null)
			evd.enableInput();
	}
	private void updateEVDdisableInput() {
		if (evd != null)
			evd.disableInput();
	}


	/**
	 * Builds the dialog title: per-slot points with the current slot highlighted, and for several
	 * slots a line with the combined points. Type 2 dialogs get no title.
	 */
	private CharSequence bildTitle(DialogInfo dia) {
		if(dia.dialogCheckType==2)
			return null;

		// Points are recomputed for every slot on each call, so the title follows every digit
		// change.
		dia.points=new int[dia.editMarker.length];
		String t="<b>";
		t+=" ";
		for(int i=0;i<dia.editMarker.length;i++) {
			if (i==dia.dialogTargetPos)
				t+="<i><b><u>";
			if (dia.target!=null) {
				// The property fields are appended after "|" so targets that depend on them see
				// the current inputs.
				dia.points[i]=dia.target.getPoints(dia.dialogValue[i]+"|"+dia.dialogProps, getExemSelectedPerson(), getMyApplication().getToday(), getExemSelectedPerson().isMale());
				String cp=dia.points[i]+"";
				t+=cp+" "+getString(R.string.points_short);
			}
			if (i==dia.dialogTargetPos)
				t+="</u></b></i>";
			t+="&nbsp;";
		}
		t+="</b>";
		// Example: AVG with pointcnt 2 and pointmode MAX adds "(<AVG label> MAX 2)" followed by
		// the average of the two best slots.
		if (dia.editMarker.length>1) {
			int sub=dia.properties.getIntProperty("pointcnt",-1);
			String hs= dia.properties.getStringProperty("pointmode","");	
			String sm=(sub>=1) ? " "+hs+" "+sub : "";
			dia.w=calcValue(dia.points,dia);
			t+="<br>"+getString(R.string.ownvalue_shortxxx)+"("+RESULT_OPPS[dia.result]+sm+"): "+dia.w+getString(R.string.points_short);
		}
		return Html.fromHtml(t);
	}

	/**
	 * Lists files named ff under dir, as found by the application, dropping duplicates. Import
	 * lists (extended) show date, time and size; export lists start with the entry "SHARE".
	 */
	private String[] buildItemsList(String ff,String dir, boolean extended) {
		Hashtable<String,long[]> ht=getMyApplication().findFile(ff, dir);
		// remove duplicates
		Hashtable<String,long[]> vht=new Hashtable<String,long[]>();
		ArrayList<String> vhtnew=new ArrayList<String>();
		// Files with the same modification time and size count as duplicates; the first one seen
		// is kept, and Hashtable order is not defined.
		for(String fn : ht.keySet()) {
			long[] flp=ht.get(fn);
			String fa=flp[0]+","+flp[1];
			int ii=vhtnew.indexOf(fa);
			if (ii<0) {
				vhtnew.add(fa);
				vht.put(fn, flp);
			}
		}
		ht=vht;
		// Export lists reserve index 0 for "SHARE" and start file names at index 1.
		int pref=( !extended?1:0 );
		String[] lines=new String[ht.size()+pref];
		int ag=(!extended?-1:0);
		if (ag<0) {
			lines[0]="SHARE";
			ag=1;
		}
		for(String fn : ht.keySet()) {
			long[] flp=ht.get(fn);
			// The "/" plus file name is removed, leaving the folder path.
			fn=fn.replace("/"+ff,"");
			Date lm=new Date(flp[0]);
			if (extended)
				fn+="\n    "+ SportyApplication.dDateOnly4.format(lm) + "; "+ SportyApplication.dTimeOnlyPS.format(lm) + "\n    " +flp[1] + " Bytes";
			lines[ag++]=fn;
		}
		return lines;
	}

	/**
	 * Counts persons per age and per sex for the filter spinners, and shows the "no persons"
	 * dialog with an import shortcut when the list is empty.
	 */
	private void calculateFilterArrays() {
		personAgeList=new int[101];
		personSexList=new int[2];
		personSucList=new int[2];
		ArrayList<Person> p = getMyApplication().getExaminerPerson();
		// An empty list shows the dialog only once per activity instance; a null list shows it
		// every time.
		if (p == null || ( p.size() == 0 && !noPersonsFlag)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml(getString(R.string.no_persons_availabe)));
			builder.setNeutralButton(getString(R.string.dia_ok), null);
			builder.setPositiveButton(R.string.import1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int id) {
					importFromFileDialog();
				}
			});
			builder.show();
			noPersonsFlag=true;
		}
		if (p != null) {
			for (Person e : p) {
				int age=e.getAge(getMyApplication().selectedProgram().getAgeMode(),getMyApplication().getToday());
				// Only ages 0 to 99 are counted.
				if (age>=0 && age <100)
					personAgeList[age]++;
				if (e.isMale())
					personSexList[1]++;
				else
					personSexList[0]++;
			}
			// Both success entries are marked available once a list exists.
			personSucList[0]=1;
			personSucList[1]=1;
		}
	}
	
	/**
	 * Tests the current slot against its target following dialogCheckType and returns whether it
	 * passes.
	 */
	private boolean checkSuccess(DialogInfo dia) {
		// Type 3 passes without looking at the value.
		if (dia.dialogCheckType==3)
			return true;
		boolean result=false;
		String val=dia.dialogValue[dia.dialogTargetPos];
		// Type 2 passes when the text contains one of the pass phrases.
		if(dia.dialogCheckType==2) {
			if (val.indexOf(lessonMetPassed)>=0 || val.indexOf(lessonPassed)>=0) {
				result=true;
			}
		}
		else {
			// decimal values within target...evaluate length, target and position
			int len=val.length();
			String v=val;
			// Leading spaces and zeros are removed, and a leading separator gets a 0: " 00,50"
			// becomes "0,50".
			while(v.length()>0 && (v.charAt(0)==' ' || v.charAt(0)=='0'))
				v=v.substring(1);
			if (v.length()>0 && !Character.isLetterOrDigit(v.charAt(0)))
				v="0"+v;
			// The value is padded back to its original length with spaces, then compared by its
			// numeric value.
			v="                           ".substring(0,len-v.length())+v;
			int vi=v.compareTo(dia.dialogTarget[dia.dialogTargetPos]);
			Double val1=Targetting.calculateValue(v.trim());
			Double val2=Targetting.calculateValue(dia.dialogTarget[dia.dialogTargetPos].trim());
			// Example: value " 012,30" and target " 12,50" give 12.30 against 12.50, which passes
			// type 0 and fails type 1.
			int vi2=val1.compareTo(val2);
			if (vi2<=0 && dia.dialogCheckType==0) {
				result=true;
			}
			if (dia.dialogCheckType==1 && vi2>=0) {
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Steps one digit position down. "1" wraps to "0", "0" wraps to "9", and the first position
	 * can also be blank. After a ":" the digit wraps from 0 to 5, so minute and second tens stay
	 * in 0..5. Pass/fail texts are swapped; anything unknown becomes "0".
	 */
	private String decText(String text, int i) {
		Dialog dialog = enterValue.get(enterValue.size()-1);
		// Texts with the short pass word are stepped by the lesson itself.
		if (text.contains(lessonPassedShort)) {
			// pass/fail text is handled by the lesson
			return getMyApplication().getSelectedLesson().decText(text);
		}
		else if (lessonPassed.equals(text))
			return lessonFailed;
		else if (lessonFailed.equals(text))
			return lessonPassed;
		else if (" ".equals(text)) {
			text="9";
		}
		else if ("0".equals(text)) {
			// Example: the first position goes 0 to blank, a digit after ":" goes 0 to 5, any
			// other goes 0 to 9.
			if (i==0)
				text=" ";
			else if (i>0 && ((TextView) dialog.findViewById(textView[i-1])).getText().toString().equals(":"))
				text="5";
			else
				text="9";
		}
		else if ("1".equals(text)) {
			// At the first position "1" becomes blank instead of "0".
			if (i==0)
				text=" ";
			else
				text= "0";
		}
		else if ("2".equals(text))
			text="1";
		else if ("3".equals(text))
			text="2";
		else if ("4".equals(text))
			text="3";
		else if ("5".equals(text))
			text="4";
		else if ("6".equals(text))
			text="5";
		else if ("7".equals(text))
			text="6";
		else if ("8".equals(text))
			text="7";
		else if ("9".equals(text))
			text="8";
		else
			text= "0";
		return text;
	}
	

	/**
	 * Builds a value-entry dialog for dia, pushes it onto the stacks and wires its digit, arrow,
	 * multi and info buttons. OK stores the value through storeHistory, then pops; cancel only
	 * pops.
	 */
	private void displayEnterValueDialog(final DialogInfo dia) {
		View view = LayoutInflater.from(this).inflate(R.layout.entervaluemulti, null);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A title is shown only when there are points to show or more than one slot.
		if (dia.target!=null || dia.dialogTarget.length>1)
			builder.setTitle(bildTitle(dia));
		builder.setMessage(Html.fromHtml(ImageTool.insertImageTag(dia.dialogTitle),new ImageTool(ExaminerLessonsActivity.this,getMyApplication().getScreenSize()),null));
		builder.setView(view);
		// The dialog cannot be cancelled by back or outside touch, so the stacks are popped only
		// by the two buttons.
		builder.setCancelable(false);
		// storeHistory reads the top of the stacks, so the pop must come after it.
		builder.setPositiveButton(getString(R.string.dia_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				storeHistory(true,false);
				enterValue.remove(enterValue.size()-1);
				enterInfo.remove(enterInfo.size()-1);
			}	
		});
		builder.setNeutralButton(getString(R.string.dia_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enterValue.remove(enterValue.size()-1);
				enterInfo.remove(enterInfo.size()-1);
			}	
		});

		// The dialog and dia are pushed before show so every listener finds them on top.
		Dialog v = builder.create();
		enterValue.add(v);
		enterInfo.add(dia);
		// The title is set again after show, because an AlertDialog's views exist only once it is
		// shown.
		v.show();
		if (dia.target!=null || dia.dialogTarget.length>1) {
			v.setTitle(bildTitle(dia));
		}

		// Only the outermost dialog gets the lesson's property fields; a change to them calls
		// incDecButtonClicked with no view, which recomputes the target.
		if (enterValue.size()==1) {
			View.OnClickListener showProps=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// call for showing dialog
					incDecButtonClicked(null,true);
				}
			};
			// Property fields are added from the lesson's props property.
			SportyApplication.addPropertyFields(v, getMyApplication().selectedProgram(), SportyApplication.globalProperty, getMyApplication().getSelectedLesson().getProperties().getStringProperty("props",null), showProps,false);
			// The initial field values are recorded in dialogProps, and the title is rebuilt with
			// them.
			Property pn=new Property("");
			SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
			dia.dialogProps=pn.getProperty();
			if (dia.target!=null || dia.dialogTarget.length>1)
				v.setTitle(bildTitle(dia));
			}

		View.OnClickListener incList = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				incDecButtonClicked(view,true);
			}
		};
		View.OnClickListener decList = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				incDecButtonClicked(view,false);
			}
		};
		// All eight positions get increment and decrement listeners, and their text starts green.
		for(int i=0;i<=7;i++) {
			v.findViewById(buttonsi[i]).setOnClickListener(incList);
			v.findViewById(buttonsd[i]).setOnClickListener(decList);
			((TextView)v.findViewById(textView[i])).setTextColor(Color.GREEN);
		}
		// Arrow buttons appear only for several repetitions, and move between slots with
		// wrap-around.
		if (dia.dialogValue.length>1) {
			v.findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog dia1=enterValue.get(enterValue.size()-1);
					DialogInfo dinf=enterInfo.get(enterInfo.size()-1);
					// Moving left from slot 0 goes to the last slot; moving right from the last
					// goes to slot 0.
					dinf.dialogTargetPos--;
					if (dinf.dialogTargetPos==-1)
						dinf.dialogTargetPos=dinf.dialogTarget.length-1;
					dia1.findViewById(R.id.button9).setEnabled(true);
					displayFields(dia1,dinf,dinf.dialogTargetPos);
					Property pn=new Property("");
					SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
					dinf.dialogProps=pn.getProperty();
					updateSuccessColor(dia1,dinf);					
					((AlertDialog) dia1).setTitle(bildTitle(dinf));
				}
			});
			v.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog dia1=enterValue.get(enterValue.size()-1);
					DialogInfo dinf=enterInfo.get(enterInfo.size()-1);
					// After moving, fields, property values, color and title are refreshed for the
					// new slot.
					dinf.dialogTargetPos++;
					if (dinf.dialogTargetPos==dinf.dialogTarget.length)
						dinf.dialogTargetPos=0;
					dia1.findViewById(R.id.button0).setEnabled(true);
					displayFields(dia1,dinf,dinf.dialogTargetPos);
					Property pn=new Property("");
					SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
					dinf.dialogProps=pn.getProperty();
					updateSuccessColor(dia1,dinf);					
					((AlertDialog) dia1).setTitle(bildTitle(dinf));
				}
			});		
		}
		else {
			v.findViewById(R.id.button0).setVisibility(View.GONE);
			v.findViewById(R.id.button9).setVisibility(View.GONE);
		}

		// The multi button appears only when the lesson has a calc property.
		if (dia.multiDialog) {
			v.findViewById(R.id.button_multi).setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					openMultiDialog();}
			});	
		} else 
			v.findViewById(R.id.button_multi).setVisibility(View.GONE);

		// The info button appears only when points are shown.
		if (dia.target!=null) {
			v.findViewById(R.id.button9d).setVisibility(View.VISIBLE);
			v.findViewById(R.id.button9d).setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					openInfoDialog();}
			});
		}
		// The dialog starts on slot 0.
		displayFields(v,dia,0);
		}

	/**
	 * Shows slot newPos in the eight positions. Numeric types (0, 1, 3) with a leading digit show
	 * one character each; otherwise only the first position shows the lesson's first text.
	 */
	private void displayFields(Dialog v, DialogInfo dia, int newPos) {		
		// The trimmed value must start with a digit; a pass/fail text goes to the text branch.
		if ((dia.dialogCheckType<=1 || dia.dialogCheckType==3) && Character.isDigit(dia.dialogValue[newPos].trim().charAt(0))) {
			// Padding keeps charAt valid up to position 7 for short values.
			String val=dia.dialogValue[newPos]+"            ";
			for(int i=0;i<=7;i++) {
				char cc=val.charAt(i);
				// Digits, and the first position in any case, get both buttons. Separators are
				// shown without buttons, and other characters are hidden. Example " 12,50": blank,
				// 1, 2, "," without buttons, 5, 0, and positions 6 and 7 hidden.
				if (('0'<=cc && cc<='9') || i==0) {
					((TextView) v.findViewById(textView[i])).setText(dia.dialogValue[newPos].substring(i,i+1));
					v.findViewById(textView[i]).setVisibility(View.VISIBLE);
					v.findViewById(buttonsi[i]).setVisibility(View.VISIBLE);
					v.findViewById(buttonsd[i]).setVisibility(View.VISIBLE);
				}
				else if (".,:".indexOf(cc)>=0) {
					((TextView) v.findViewById(textView[i])).setText(dia.dialogValue[newPos].substring(i,i+1));
					v.findViewById(textView[i]).setVisibility(View.VISIBLE);
					v.findViewById(buttonsi[i]).setVisibility(View.INVISIBLE);
					v.findViewById(buttonsd[i]).setVisibility(View.INVISIBLE);
				}
				else {
					((TextView) v.findViewById(textView[i])).setText("");
					v.findViewById(textView[i]).setVisibility(View.GONE);
					v.findViewById(buttonsi[i]).setVisibility(View.GONE);
					v.findViewById(buttonsd[i]).setVisibility(View.GONE);
				}
			}
		}
		else {
			// Text mode: everything is hidden except the first field and its two buttons.
			for(int i=0;i<=7;i++) {
				v.findViewById(buttonsd[i]).setVisibility(View.GONE);
				v.findViewById(buttonsi[i]).setVisibility(View.GONE);
				v.findViewById(textView[i]).setVisibility(View.GONE);
			}
			
			v.findViewById(textView[0]).setVisibility(View.VISIBLE);
			v.findViewById(buttonsd[0]).setVisibility(View.VISIBLE);
			v.findViewById(buttonsi[0]).setVisibility(View.VISIBLE);
			// The first text is rendered as HTML with images sized to the field's line height.
			String etx=ImageTool.insertImageTag(getMyApplication().getSelectedLesson().getFirstText());
			((TextView) v.findViewById(textView[0])).setText(
					Html.fromHtml(etx,new ImageTool(this,getMyApplication().getScreenSize(),((TextView) v.findViewById(textView[0])).getLineHeight()),null));
		}
	}

	/**
	 * Exports to the configured name: an absolute path runs the export at once; a relative name
	 * opens the folder selection dialog.
	 */
	private void exportToFile() {
		File d=Environment.getExternalStoragePublicDirectory("Sport-Ii");
		d.mkdirs();
		
		Program prog=getMyApplication().selectedProgram();
		String ef=SportyApplication.globalProperty.getStringProperty("prop3.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop3.v", null));
		String efFolder=SportyApplication.globalProperty.getStringProperty("prop5.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop5.v", null));
		// The configured name comes from prop3.v.<key> and the folder from prop5.v.<key>, each
		// with the program's own value as fallback.
		if (ef.startsWith("/")) {
			new LongOperationExport(this,false,ef).execute(ExaminerLessonsActivity.this);
		} 
		else {
			// Export lists start with "SHARE".
			openSelectDialogImportExport(ef,efFolder,buildItemsList(ef,efFolder,false),getMyApplication().dirContent(efFolder),-1,efFolder,false);
		}
	}

	@SuppressLint("UseValueOf")
	private void findRelatedFiles() {
		Program prog=getMyApplication().selectedProgram();
		String ifx=SportyApplication.globalProperty.getStringProperty("prop2.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop2.v", null));
		String ef=SportyApplication.globalProperty.getStringProperty("prop3.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop3.v", null));

		// Each map goes from path to {last modified, size}.
		Hashtable<String,long[]> htImp=getMyApplication().findFileFromRoot(ifx);
		Hashtable<String,long[]> htExp=getMyApplication().findFileFromRoot(ef);
		StringWriter sw=new StringWriter();

		// A header for found files, or a notice that none were found, heads each section.
		String msg1=(htImp.size()>0)?"<font size='+1'><u><i><b>Import ("+ifx+")</b></i></u></font><br><br>":"<font size='+1'><u><i><b>Keine Import-Dateien mit Namen "+ifx+" gefunden!</b></i></u></font><br><br>";
		sw.append(msg1);
		ArrayList<String> vhtnew=new ArrayList<String>();
		vhtnew.addAll(htImp.keySet());
		// Sorted by modification time, newest first.
		Collections.sort(vhtnew, new Comparator<String>() {
			// descending=newest first
			@Override
			public int compare(String arg0, String arg1) {
				long[] flp1=htImp.get(arg0);
				long[] flp2=htImp.get(arg1);
				long na=flp1[0];
				long nb=flp2[0];	
				if(na>nb)
					return -1;
				if(na<nb)
					return 1;
				return 0;
			}});	
		int i=1;
		for(String fn : vhtnew) {
			long[] flp=htImp.get(fn);
			// Import entries drop "/name" and show the folder; export entries show the full path.
			fn=fn.replace("/"+ifx,"");
			sw.append("<b>("+i+")</b>&nbsp;"+fn+"<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+SportyApplication.dDateOnly4.format(flp[0])+"; "+SportyApplication.dTimeOnlyPS.format(flp[0]) + "<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+flp[1] + " Bytes<br><br>");
			i++;
		}
		
		// Export name patterns can contain "<" and ">", which are escaped for HTML.
		ef=ef.replace("<", "&lt;").replace(">", "&gt;");
		msg1=(htExp.size()>0)?"<font size='+1'><u><i><b>Export ("+ef+")</b></i></u></font><br><br>":"<font size='+1'><u><i><b>Keine Export-Dateien mit dem Namensmuster "+ef+" gefunden!</b></i></u></font><br><br>";
		sw.append(msg1);
		vhtnew=new ArrayList<String>();
		vhtnew.addAll(htExp.keySet());
		Collections.sort(vhtnew, new Comparator<String>() {
			// descending=newest first
			@Override
			public int compare(String arg0, String arg1) {
				long[] flp1=htExp.get(arg0);
				long[] flp2=htExp.get(arg1);
				long na=flp1[0];
				long nb=flp2[0];	
				if(na>nb)
					return -1;
				if(na<nb)
					return 1;
				return 0;
			}});	
		i=1;
		for(String fn : vhtnew) {
			long[] flp=htExp.get(fn);
			sw.append("<b>("+i+")</b>&nbsp;"+fn+"<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+SportyApplication.dDateOnly4.format(flp[0])+"; "+SportyApplication.dTimeOnlyPS.format(flp[0]) + "<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+flp[1] + " Bytes<br><br>");
			i++;
		}

		getMyApplication().showHtmlDialog(this, sw.toString());
	}


    /**
     * Redraws the history view for the selected lesson.
     */
    private void refreshView() {
	updateHistory(getMyApplication().selectedLesson());
    }

    /**
     * Refills all spinners from the loaded data and restores saved selections, then rebuilds
     * lessons (in lesson-first mode), ages, sexes and persons.
     */
    private void fillSpinner() {
	// Group and lesson listeners are detached during the refill and reattached at the end.
	groupsSpinner.setOnItemSelectedListener(null);
	lessonsSpinner.setOnItemSelectedListener(null);

	displaySportstätten();

	displaySparte();
	displayGruppen();
	displayGruppen2();
	displayExaminer();
	// The filter arrays must be computed before displayGender and updateAgesAndSexList, which read
	// them.
	calculateFilterArrays();
	displayGender();
	displaySuccess();
	// Only lesson-first mode fills groups and lessons from the codes here; person-first mode fills
	// them when a person is chosen.
	if (lessonMode) {
	    displayGroups();
	    displayLessons();
	    updateAgesAndSexList();
	    updatePersonList((String) ageSpinner.getSelectedItem());
	} else {
	    updateAgesAndSexList();
	    updatePersonList((String) ageSpinner.getSelectedItem());

	}
	// Listeners are reattached after the refill.
	groupsSpinner.setOnItemSelectedListener(this);
	lessonsSpinner.setOnItemSelectedListener(this);

    }

    /**
     * Fills the lessons spinner with the saved group's lessons from the examiner codes, sorted by
     * translated name, and rebuilds lessonMap.
     */
    private void displayLessons() {
	translateLessonMap = new Hashtable<String, String>();
	// The group comes from the preference, not from the groups spinner.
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
	    // Keys must have exactly three ">>" parts with the group in the middle.
	    if (parts.length == 3 && current_group.equals(parts[1])) {
		String tn = getMyApplication().selectedProgram().getTranslation(parts[2]);
		translateLessonMap.put(tn, parts[2]);
		items2.add(tn);
		lessonMap.put(parts[2], getMyApplication().getExaminerCodes().get(item));
	    }
	}
	Collections.sort(items2);
	// select_lesson falls back to the first sorted lesson, or "XXX" when the group has none.
	if (items2.size() > 0)
	    select_lesson = translateLessonMap.get(items2.get(0));
	else
	    select_lesson = "XXX";
	for (String item : items2) {

	    spinner_adapter2.add(item);
	}
	lessonsSpinner.setAdapter(spinner_adapter2);
	lessonsSpinner.setSelection(spinner_adapter2.getPosition(getMyApplication().selectedProgram().getTranslation(getStringPreference("gui_exam_lesson", "????"))));
    }

    /**
     * Fills the groups spinner with the distinct middle parts of all three-part examiner code
     * keys, sorted by translated name.
     */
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
	    // A HashSet drops groups with the same translated name.
	    if (parts.length == 3) {
		String tn = getMyApplication().selectedProgram().getTranslation(parts[1]);
		translateGroupMap.put(tn, parts[1]);
		les.add(tn);
	    }
	}
	items = new ArrayList<String>(les);
	Collections.sort(items);
	// select_group is empty without groups, otherwise the first sorted group.
	if (items.size() == 0)
	    select_group = "";
	else
	    select_group = translateGroupMap.get(items.get(0));

	for (String item : items) {
	    spinner_adapter1.add(item);
	}
	groupsSpinner.setAdapter(spinner_adapter1);
	groupsSpinner.setSelection(spinner_adapter1.getPosition(getMyApplication().selectedProgram().getTranslation(getStringPreference("gui_exam_group", "????"))));
    }

    /**
     * The order matters: storeValue treats position 2 as exam_no.
     */
    private void displaySuccess() {
	TextHeightAdapter<String> spinner_adapter3 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter3.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter3.textHeight = spinnerTextHeight;
	spinner_adapter3.textLines = 1;

	// Positions: 0 both, 1 yes, 2 no.
	spinner_adapter3.add(getString(R.string.exam_yesno));
	spinner_adapter3.add(getString(R.string.exam_yes));
	spinner_adapter3.add(getString(R.string.exam_no));
	successSpinner.setAdapter(spinner_adapter3);
	successSpinner.setSelection(spinner_adapter3.getPosition(getStringPreference("gui_exam_succ", "????")));
    }

    /**
     * Offers only the sexes present among persons, plus the combined entry when both are.
     */
    private void displayGender() {
	TextHeightAdapter<String> spinner_adapter = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter.textHeight = spinnerTextHeight;
	spinner_adapter.textLines = 1;
	spinner_adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	// Index 0 counts female persons and index 1 male persons, as filled by calculateFilterArrays.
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

    /**
     * Lists examiners sorted by name and selects the saved one; none matching gives -1.
     */
    private void displayExaminer() {
	TextHeightAdapter<String> spinner_adapter3 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter3.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter3.textHeight = spinnerTextHeight;
	spinner_adapter3.textLines = 1;
	ArrayList<Examiner> items = new ArrayList<Examiner>(getMyApplication().getExaminerExaminer().values());
	// Sorted by name, while matching uses toString.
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

    /**
     * Index 0 is "---", meaning no filter, so the items and the selection index start at 1.
     */
    private void displayGruppen() {
	TextHeightAdapter<String> spinner_adapter1 = new TextHeightAdapter<String>(this, R.layout.startspinnerlayout);
	spinner_adapter1.setDropDownViewResource(R.layout.startspinnerlayoutrow);
	spinner_adapter1.textHeight = spinnerTextHeight;
	spinner_adapter1.textLines = 1;
	// "---" is also the default that updatePersonList reads as no filter.
	spinner_adapter1.add("---");
	ArrayList<String> items = new ArrayList<String>(getMyApplication().getExaminerGroups());
	Collections.sort(items);

	// No match leaves -1.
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

    /**
     * Same scheme as displayGruppen for the second group set.
     */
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

    /**
     * Same scheme for sections, saved as gui_exam_sect.
     */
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

    /**
     * Lists locations sorted by name; the spinner holds Location objects, which onItemSelected and
     * storeValue cast back.
     */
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

    /**
     * Linear search by toString; null when none matches.
     */
    private Examiner findExaminer(String name) {
	for (Examiner ex : getMyApplication().getExaminerExaminer().values()) {
	    if (ex.toString().equals(name)) {
		return ex;
	    }
	}

	return null;
    }

    /**
     * Finds the lesson with the selected raw name whose parent has the selected group name; null
     * if any input is missing.
     */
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

    /**
     * Finds the first lesson whose id appears as " id " in the given id string; the group and
     * lesson checks only guard against missing selections.
     */
    private Lesson findLesson(ArrayList<Lesson> currentLessons, String all) {
	if (currentLessons == null)
	    return null;
	if (select_group == null)
	    return null;
	if (select_lesson == null)
	    return null;
	for (Lesson l : currentLessons) {
	    // The spaces on both sides keep id 1 from matching inside 12.
	    if (all.contains(" " + l.getId() + " ")) {
		return l;
	    }
	}

	return null;

    }

    /**
     * Reads a string from the default shared preferences.
     */
    private String getStringPreference(String pre, String def) {
	return PreferenceManager.getDefaultSharedPreferences(this).getString(pre, def);
    }

    /**
     * Writes one string and commits synchronously, so a following read sees it.
     */
    private void setStringPreference(String pre, String val) {
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	SharedPreferences.Editor ed = prefs.edit();

	ed.putString(pre, val);
	ed.commit();
    }

    /**
     * Handles a digit button, or a property-field change when v is null, in the dialog on top of
     * the stack, then refreshes title and color.
     */
    private void incDecButtonClicked(View v, boolean inc) {
	Dialog dia = enterValue.get(enterValue.size() - 1);
	DialogInfo dInfo = enterInfo.get(enterInfo.size() - 1);

	String txt;
	int pos;
	// A digit button steps its position and rebuilds the slot value from all eight fields, left to
	// right.
	if (v != null) {
	    String vString = "";
	    // The pressed position is found by comparing ids with the increment or decrement array.
	    for (pos = 0; pos <= 7; pos++) {
		int button = buttonsd[pos];
		if (inc)
		    button = buttonsi[pos];
		if (v.getId() == button) {
		    txt = ((TextView) dia.findViewById(textView[pos])).getText()
			    .toString();
		    // Multi-character text can hold an image tag, which is stripped before stepping.
		    if (txt.length() > 1) {
			// Filtere eine ggf. vorhandene Bildbeschreibung heraus:
			txt = ImageTool.removeImageTag(txt);
		    }
		    if (inc)
			txt = incText(txt, pos);
		    else
			txt = decText(txt, pos);

		    // Single characters are set plainly; longer texts are rendered as HTML with images.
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
		    // The slot is marked edited.
		    vString += txt;
		    // Setze "bearbeitet"-Marker
		    dInfo.editMarker[dInfo.dialogTargetPos] = true;

		} else {
		    txt = ((TextView) dia.findViewById(textView[pos]))
			    .getText().toString();
		    vString += txt;
		}// if
	    }

	    // The rebuilt string replaces the value of the current slot.
	    dInfo.dialogValue[dInfo.dialogTargetPos] = vString;

	} else {
	    // With no view, the property fields are re-read, and the target is recomputed when the
	    // lesson has a target format.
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
		    // Targets marked by a leading space keep the marker; the bare target is also put into
		    // the properties as "target".
		    String target = getMyApplication().selectedLesson()
			    .getTargetValue(false, tmpProps, getExemSelectedPerson()).trim();
		    dInfo.dialogTarget[dInfo.dialogTargetPos] = " " + target; // Setze Marker
		    tmpProps.setStringProperty("target", target);
		} else {
		    // Targets without the marker are replaced by the full computed value.
		    dInfo.dialogTarget[dInfo.dialogTargetPos] = getMyApplication()
			    .selectedLesson().getTargetValue(false, tmpProps, getExemSelectedPerson());
		}
		((AlertDialog) dia).setMessage(getMyApplication()
			.selectedLesson().toString(tmpProps));

	    }
	}
	((AlertDialog) dia).setTitle(bildTitle(dInfo));
	// The color follows the new value and target.
	updateSuccessColor(dia, dInfo);
    }

    /**
     * Steps one position up, mirroring decText. A blank goes to 1, "5" after ":" wraps to "0", "9"
     * at the first position becomes blank, and any other text becomes "0", so "9" elsewhere wraps
     * to "0". Pass/fail texts are swapped.
     */
    private String incText(String txt, int pos) {
	Dialog dia = enterValue.get(enterValue.size() - 1);
	// Texts with the short pass word are stepped by the lesson.
	if (txt.contains(lessonPassedShort)) {
	    return getMyApplication().getSelectedLesson().incText(txt);
	} else if (lessonPassed.equals(txt))
	    return lessonFailed;
	else if (lessonFailed.equals(txt))
	    return lessonPassed;
	// A blank first position steps to 1.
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
	// Example: "5" after ":" becomes "0", otherwise "6".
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
	// Only the first position can become blank.
	if ("9".equals(txt) && pos == 0)
	    return " ";
	// "9" at other positions, and unknown texts, become "0".
	return "0";
    }

    /**
     * Opens a nested value dialog for the targetting named by the current dialog's calc property.
     * On OK, storeHistory writes the combined points back into the parent dialog.
     */
    private void openMultiDialog() {
	DialogInfo dInfo = enterInfo.get(enterInfo.size() - 1);
	DialogInfo nInfo = new DialogInfo();
	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	nInfo.onlyValidValues = preferences.getBoolean("onlyValidValues", false);
	nInfo.result = dInfo.result;
	// An unknown targetting name falls back to a built-in one with check 1, one repetition, a
	// fixed title and initial value "0,00".
	if (dInfo.targetting != null) {
	    nInfo.target = getMyApplication().selectedProgram().getTargetting(
		    dInfo.targetting);
	    // With the fallback, dialogCheckType comes from its check property, so 1 means passing
	    // when the value is at least the target.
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

	// One slot per repeats value, default 1.
	nInfo.dialogTarget = new String[nInfo.properties.getIntProperty(
		"repeats", 1)];
	nInfo.dialogValue = new String[nInfo.properties.getIntProperty("repeats",
		1)];
	nInfo.editMarker = new boolean[nInfo.properties.getIntProperty("repeats",
		1)];
	// The initial value is the target's first word with the leading space marker; targets start
	// equal to the values.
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

	// The title is translated, and a unit property is added in brackets.
	nInfo.dialogTitle = getMyApplication()
		.selectedProgram()
		.getTranslation(
			nInfo.properties.getStringProperty("title", "Eingabehilfe"));
	String unit = nInfo.properties.getStringProperty("unit", null);
	if (unit != null) {
	    nInfo.dialogTitle += " [" + unit + "]";
	}

	// A calc property allows one more nested level.
	String calc = nInfo.properties.getStringProperty("calc", null);
	if (calc == null)
	    nInfo.multiDialog = false;
	else {
	    nInfo.multiDialog = true;
	    nInfo.targetting = calc;
	}

	// The new dialog goes on top of the stacks.
	displayEnterValueDialog(nInfo);
    }

    /**
     * Imports from the configured name: an absolute path imports at once; a relative name opens
     * the file selection in the configured folder.
     */
    private void importFromFile() {
	Environment.getExternalStoragePublicDirectory("Sport-Ii").mkdirs();
	Program prog = getMyApplication().selectedProgram();
	String path = SportyApplication.globalProperty.getStringProperty("prop2.v."
		+ prog.getProperty().getStringProperty("key", ""),
		prog.getProperty().getStringProperty("prop2.v", null));
	String home = SportyApplication.globalProperty.getStringProperty("prop5.v."
		+ prog.getProperty().getStringProperty("key", ""),
		prog.getProperty().getStringProperty("prop5.v", null));
	// An absolute path skips the dialog.
	if (path.startsWith("/")) {
	    // Absoluter Pfad: direkt importieren
	    new LongOperationImport(this, false, path).execute(new Context[] { this });
	} else {
	    openSelectDialogImportExport(path, home,
		    buildItemsList(path, home, true),
		    getMyApplication().dirContent(home), -1, home, true);
	}
    }

    /**
     * Shows matching files, then ".." unless at the root, then subfolders. Example: 2 files and 3
     * folders in "/x" give 6 entries with ".." at index 2. DiagList handles clicks.
     */
    private void openSelectDialogImportExport(String filename, String home,
	    String[] itemlist, String[] dirlist, int selItemPath, String path,
	    boolean imp) {
	// Root has no ".." entry, so the list is one shorter.
	String[] showlist = new String[itemlist.length + dirlist.length + (path
		.equals("/") ? 0 : 1)];
	System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
	System.arraycopy(dirlist, 0, showlist, itemlist.length + (path.equals("/") ? 0 : 1),
		dirlist.length);
	// ".." sits right after the files, where DiagList takes it as a folder.
	if (!path.equals("/"))
	    showlist[itemlist.length] = "..";
	// Remembers the entry index passed in.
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
	// The import title names the file and folder; the export title names the folder.
	if (imp)
	    builder.setTitle(Html.fromHtml(getString(R.string.exam_import) + " <b>"
		    + filename + "</b><br>" + "in " + path));
	else
	    builder.setTitle(Html.fromHtml(getString(R.string.exam_export) + " ("
		    + "<b>" + path + "</b>)"));
	builder.setItems(showlist, click);
	// The neutral button jumps to the default folder.
	builder.setNeutralButton(getString(R.string.directory_sportii), click);
	builder.setNegativeButton(getString(R.string.dia_cancel), null);
	// Only exports get OK, which exports to the shown folder.
	if (!imp) {
	    builder.setPositiveButton(getString(R.string.dia_ok), click);
	}
	// The dialog is kept in DiagList.
	click.diag = builder.create();
	builder.show();
    }

    /**
     * Shows the targetting's info text for the selected person, or an empty box without
     * targetting.
     */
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


    /**
     * Callback FileLoader uses to hand over the local copy's path.
     */
    public interface AsyncResponse {
        void fileLoadFinish(String s);
    }

	
	/**
	 * Stores the top dialog's value. A nested dialog with points, in a program with hasPoints=1,
	 * writes its combined points into the parent dialog instead.
	 */
	private void storeHistory(boolean fromStopWatch, boolean repeat) {
		Dialog dialog = enterValue.get(enterValue.size() - 1);
		DialogInfo dialogInfo = enterInfo.get(enterInfo.size() - 1);

		// Stack depth two or more means a parent exists.
		if (dialogInfo.target != null && enterValue.size() - 2 >= 0) {

			Property property = getMyApplication().selectedProgram().getProperty();
			int statusField = property.getIntProperty("hasPoints",0);

			// Points per slot go to updateDisplay, which writes their combination into the parent.
			if (statusField == 1) {

				int[] points = new int[dialogInfo.dialogValue.length];
				for (int i = 0; i < points.length; i++) {
					points[i] = dialogInfo.target.getPoints(dialogInfo.dialogValue[i], getExemSelectedPerson(),
				            getMyApplication().getToday(), getExemSelectedPerson().isMale());
				}
				
				// Nothing is stored yet; the parent's OK stores later.
				updateDisplay(dialogInfo.dialogValue, points);
				return;				
			} 
		}
		
	   storeHistoryPrim(fromStopWatch, repeat,dialog, dialogInfo);
	}

	/**
	 * Builds the value from the eight fields, normalizes it, appends the top dialog's property
	 * fields after "|" and stores it through storeValue.
	 */
	private void storeHistoryPrim(boolean fromStopWatch, boolean repeat,Dialog dialog, DialogInfo dialogInfo) {
		String value = "";

		// Hidden fields contribute empty text.
		for (int i = 0; i <= 7; i++) {
			value += ((TextView) dialog.findViewById(textView[i])).
			getText().toString();
		}

		// Type 2 becomes "ok", with a bracketed part of the lesson text in front, or "nicht ok".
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
			
			// Numbers lose leading zeros, and a leading separator gets "0": " 012,30" becomes
			// "12,30", and " 00,50" becomes "0,50".
			value = value.trim();
			while (value.length() > 0 && value.charAt(0) == '0') {
				value = value.substring(1);
			}
			
			// An empty result becomes "0".
			if (value.length() > 0) {
				if (!Character.isDigit(value.charAt(0))) {
					value = "0" + value;
				}
			} else {
				value = "0";
			}
		}

		// Property fields come from the top dialog.
		Property ss = new Property("");
		SportyApplication.handlePropertyFields(
				enterValue.get(enterValue.size() - 1),
				getMyApplication().selectedProgram(), ss, false, false);

		storeValue(value + "|" + ss.getProperty(),getExemSelectedPerson());
	}

	
	// Alterkategorien, erfüllt von die Menge all Teilnehmer
	private void updateAgesAndSexList() {

		// loadAges fills al with int[3] categories {min age, max age, sex}, where sex 2 is both, 1
		// male and 0 female. Lesson mode restricts them to the selected group and lesson.
		ArrayList<Object> al = new ArrayList<Object>();
		ArrayList<String> ages;

		// Lesson mode passes group and lesson; person-first mode loads the program's categories.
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

		// Persons in at least one category form displayPersonList.
		for (Person p : getMyApplication().
				getExaminerPerson()) {
			int age = p.getAge(abt, today);
			boolean display = false;
			Iterator<Object> iter = al.iterator();
			while (iter.hasNext() && !display) {
			    int[] ar = (int[]) iter.next();
				// && binds tighter, so this reads: both, or male for 1, or female for 0.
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

		// The age spinner is rebuilt with the saved category selected when it survives.
		select_ages = new ArrayList<String>();
		select_age_map = new boolean[101];
		personAgeChild = false;
		personAgeAdult = false;

		// The saved category selects its position in the new list.
		String lastKat = getStringPreference("gui_exam_age", "");
		int ss = 0;

		boolean has6to17 = false;
		boolean has18to100 = false;
		boolean has6to100 = false;

		// A category is kept when someone falls within it; its ages go into the age map either
		// way.
		for (String ll : ages) {
			if ("6-17".equals(ll)) {
				has6to17 = true;
			} else if ("6-100".equals(ll)) {
				has6to100 = true;
			} else if ("18-100".equals(ll)) {
				has18to100 = true;
			}

			// Each category is parsed as "from-to".
			int x = Integer.valueOf(ll.substring(0, ll.indexOf("-")).trim())
					.intValue();
			int y = Integer.valueOf(
					ll.substring(ll.indexOf("-") + 1).trim()).intValue();

			// Upper bounds above 100 are clipped to the counts array.
			if (y >= personAgeList.length) {
				y = personAgeList.length - 1;
			}

			boolean b = false;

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

			// The saved category's index is remembered.
			if (b) {
				select_ages.add(ll);

				if (ll.equals(lastKat)) {
					ss = select_ages.size() - 1;
				}
			}
		}

		// Summary categories are inserted at the front when missing: "6-100", then "6-17", then
		// "18-100" when all three are added.
		if (personAgeAdult && !has18to100) {
			select_ages.add(0, "18-100");
		}

		if (personAgeChild && !has6to17) {
			select_ages.add(0, "6-17");
		}

		if (personAgeChild && personAgeAdult && !has6to100) {
			select_ages.add(0, "6-100");
		}

		// The adapter is built from the final age list.
		TextHeightAdapter codeadapter = new TextHeightAdapter(this,
				R.layout.startspinnerlayout, select_ages);

		codeadapter.textHeight = spinnerTextHeight;
		codeadapter.textLines = 1;
		codeadapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
		Spinner ss2 = (Spinner) findViewById(R.id.age_select);
		ss2.setAdapter(codeadapter);
		ss2.setSelection(ss);

		// The sex spinner offers only the sexes named by the categories, plus the combined entry
		// when both are.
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

		// The saved sex entry is selected by its text.
		ArrayList<String> sexList = new ArrayList<String>();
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
	 * Writes the combined points of the nested dialog into the parent's current slot as digits
	 * padded to the slot's length, then refreshes the parent.
	 */
	private void updateDisplay(String[] values, int[] points) {

		// The parent is second from the top of the stacks.
		Dialog dialog = enterValue.get(enterValue.size() - 2);
		DialogInfo dinfo = enterInfo.get(enterInfo.size() - 2);
		int status = calcValue(points, dinfo);

		String templ = dinfo.dialogValue[dinfo.dialogTargetPos];
		String x = status + "";

		// Example: template " 0012" (length 5) and status 34 give "00034", then " 0034".
		if (x.length() < templ.length()) {
			x = "0000000000000000".substring(0, templ.length() - x.length())
					+ x;
		}

		// A leading zero becomes the space marker.
		if (x.charAt(0) == '0') {
			x = " " + x.substring(1);
		}

		dinfo.dialogValue[dinfo.dialogTargetPos] = x;

		// The parent's fields, properties, color and title are refreshed.
		displayFields(dialog, dinfo, dinfo.dialogTargetPos);
		// Property fields are read from the dialog on top.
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
	 * Enables or hides menu items by selection, history and input state.
	 */
	private void updateMenu(Menu m) {
		// Diagram is optional in some menus; a missing item is ignored.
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

		// Per-lesson actions need a selected lesson with history.
		if (getMyApplication().selectedLesson() == null
				|| getMyApplication().selectedLesson().getChildrenList()
						.size() == 0) {
			m.findItem(R.id.history_show).setEnabled(false);
			m.findItem(R.id.history_deletelast).setEnabled(false);
			m.findItem(R.id.history_datetimechg).setEnabled(false);						
			m.findItem(R.id.history_deletesingle).setEnabled(false);
		} else {
			m.findItem(R.id.history_show).setEnabled(true); 
			// Entries without "cid=" were not written by storeValue, so they cannot be deleted or
			// re-dated.
			if (!((History) getMyApplication().selectedLesson().getChildrenList()
				.get(0)).getPropertyString().contains("cid=")) {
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

		// With input disabled, no changing action is available.
		if (!getMyApplication().isInputEnabled()) {
			m.findItem(R.id.history_delete_all).setVisible(false);
			m.findItem(R.id.history_deletelast).setEnabled(false);
			m.findItem(R.id.history_deletesingle).setEnabled(false);
			m.findItem(R.id.history_datetimechg).setEnabled(false);						

		}

		// Info is shown only for lessons with an info property.
		if (getMyApplication().selectedLesson() != null && getMyApplication().selectedLesson().getProperties().getStringProperty("info", null) != null) {
			m.findItem(R.id.show_info).setVisible(true);
		} else {
			m.findItem(R.id.show_info).setVisible(false);
		}

	}

	/**
	 * Colors the digits green when the check passes and red otherwise. OK is enabled on pass and
	 * disabled on failure only when onlyValidValues is set.
	 */
	private void updateSuccessColor(Dialog dialog, DialogInfo di) {
	    boolean erfolgreich = checkSuccess(di);		
		if (erfolgreich) {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i])).setTextColor(
						Color.GREEN);
			}

			// The button can be null before the dialog is shown.
			Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null) {
				button.setEnabled(true);
			}
		} else {
			for (int i = 0; i <= 7; i++) {
				((TextView) dialog.findViewById(textView[i]))
						.setTextColor(Color.RED);
			}

			// Without onlyValidValues a failing value can still be stored.
			Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			if (button != null && di.onlyValidValues) {
				button.setEnabled(false);
			}
		}
	}

	/**
	 * Clears the person shared with the history screens.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getMyApplication().examLocSelectedPerson = null;
	}
	
	
	/**
	 * Opens the overview with the person's age and sex.
	 */
	private void startExaminerOverview() {
		Intent i = new Intent(ExaminerLessonsActivity.this,
				ExaminerOverviewActivity.class);

		// Without a person, age 30 and male are used.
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
	
	/**
	 * Queues the selected person and lesson in the stopwatch with examiner abbreviation, location
	 * name and code values; returns without a person or lesson.
	 */
	public void addToStopWatch() {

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

		// Examiner and location may be null when their spinners are empty.
		getMyApplication().addToStopWatch(getExemSelectedPerson(),
				getMyApplication().selectedLesson(),
				getMyApplication().selectedProgram(), mCfmt,
				mLmd, mLnv, mLtc, loc, ex, mCid);
	}
	
	/**
	 * Asks for lap length and a boolean start option before adding to the stopwatch. OK saves them
	 * as sw_pref_XXX_* preferences; the neutral button removes them.
	 */
	public void updateStoptWatchXProperty () {
		
		// Defines fields sw0 (lap length in metres, prefilled with mLnv) and sw1 (a boolean).
		final Property repProp = new Property("sw0.n=Länge einer Runde in Metern eingeben (Strecke: " + mLnv + "m,)"+";sw0.t="+"T"+";sw0.v="+mLnv+";sw0.i=0;"+
							"sw1.n=Teilstecke am Anfang"+";sw1s.t="+"B"+";sw1.v="+"T"+";sw1.i=0;");
	
		LayoutInflater inflater = LayoutInflater.from(ExaminerLessonsActivity.this);
		View view = inflater.inflate(R.layout.emptydialog, null);
		
		// The positive button reads the fields into the global properties before saving.
		enterValueDialog = new AlertDialog.Builder(ExaminerLessonsActivity.this)
		.setView(view)
		.setTitle(R.string.print_options)
		.setNegativeButton(getString(R.string.dia_cancel), null)
		.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {								
				
				// Fields are stored under the "sw" prefix.
				SportyApplication.handlePropertyFields("sw", enterValueDialog, getMyApplication().
				selectedProgram(), repProp, SportyApplication.globalProperty,
				false, true);
				
				SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ExaminerLessonsActivity.this);
				
				SharedPreferences.Editor edit = prefs.edit();
				// The length defaults to mLnv, and the boolean to "T".
				edit.putString("sw_pref_XXX_length", SportyApplication.globalProperty.getStringProperty("sw"+"0.v",mLnv));
				edit.putBoolean("sw_pref_XXX_first","T".equals(SportyApplication.globalProperty.getStringProperty("sw"+"1.v","T")));
							
				edit.commit();

				
				addToStopWatch();		
				initEVDSW();
				showStopWatch(false);
			
		}}).setNeutralButton("ohne Zwischenzeiten", new DialogInterface.OnClickListener() {
			// Adds without lap settings.
			@Override
			public void onClick(DialogInterface dialog, int id) {					
				
				SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ExaminerLessonsActivity.this);
				
				SharedPreferences.Editor edit = prefs.edit();
				edit.remove("sw_pref_XXX_length");
				edit.remove("sw_pref_XXX_first");
				edit.commit();
				addToStopWatch();				
				
				initEVDSW();
				showStopWatch(false);
				
			}
			
			
		}).create();		
		
		// Shown before its fields are added.
		enterValueDialog.show();
		SportyApplication.addPropertyFields("sw", enterValueDialog, getMyApplication().
			selectedProgram(), repProp, SportyApplication.globalProperty,
			null, null, true, "", 0);
	
	}
	
	/**
	 * Reloads the stopwatch list. An empty list shows a message. When withCondition is false and
	 * showstopwatchonadd is off, a toast replaces the screen. Request 300 refreshes on return.
	 */
	public void showStopWatch(boolean withCondition) {

		// The list is reloaded from storage first.
		getMyApplication().stopWatch = getMyApplication().loadStopWatch(getMyApplication().selectedProgram());
		
		if (getMyApplication().stopWatch.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.stopwatch_empty);
			builder.setPositiveButton(getString(R.string.dia_ok), null);
			builder.show();
			return;
		}

		// Adding with the preference off only confirms by toast.
		if (!withCondition && !PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("showstopwatchonadd", true)) {
			Toast.makeText(this, R.string.stopwatch_itemadded, Toast.LENGTH_SHORT)
						.show();
			return;
		}

		Intent i = new Intent(this, StopWatchActivity.class);
		// onActivityResult handles 300.
		startActivityForResult(i, 300);
	}

	/**
	 * Picks a CSV import file.
	 */
	public void importFromFile19aPrim() {
		// The MIME type comes from the extension csv.
		String a = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");

		importFromFile19a(new String[]{a}, "Öffne Sportplatzdatei ...",
				PICK_Sportplatzdatei, null);
	}
	
	public void importFromFile19a(String suffix, String text,
			int requestCode, String filename) {
		importFromFile19a(new String[]{suffix}, text, requestCode, filename);
	}
	
	/**
	 * Opens the system document picker for openable documents of the given MIME types, under the
	 * given request code.
	 */
	public void importFromFile19a(String[] suffix, String text,
			int requestCode, String filename) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, suffix);		
		
		intent.putExtra(Intent.EXTRA_TITLE, text); 								
		Bundle launchParams = new Bundle();	

		// The file name is remembered, or null.
		actionResultFileName = null;
		if (filename != null) {
			actionResultFileName  = filename;
		}
		
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		// The chooser returns through onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Choose file"), requestCode, launchParams);			
		return;
	}			
	
	/**
	 * Handles returns from child screens and pickers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 100 rebuilds the layout, 444 rebuilds the person list on success, and 300 refreshes
		// after the stopwatch.
		if (requestCode == 100) {
			mainview.updateScreen();
		} else if (requestCode == 444) {		
			if (resultCode == RESULT_OK) {
				updatePersonList((String) ageSpinner.getSelectedItem());
			}
		} else if (requestCode == 300) {
			
			this.initEVDSW();
			
			if (resultCode == RESULT_OK) {
				refreshView();

			}
		} else if (requestCode == 13) {
		
		} else if (requestCode == PICK_Sportplatzdatei) {						
			// A picked import file is copied into app storage, then confirmed with an "import
			// results" checkbox before importing.
			if (data != null) {
				final Uri i2 = data.getData();
				
				// FileLoader calls this with the local copy's path.
				AsyncResponse fu = new AsyncResponse() {
					@Override
					public void fileLoadFinish(final String fileName) {
						
						// Only the last path segment is shown.
						String[] ss = fileName.split("/");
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

											// The checkbox value is stored under "impres" before
											// the import starts.
											Property propAction = new Property(
													"impres0.n=Ergebnisse importieren;impres0.t=B;impres0.v=T;impres0.i=1;");
											String key = getMyApplication()
													.selectedProgram().getProperty().getStringProperty("key","???");
														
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
								
								// Fields are added after show.
								Property propAction = new Property(
										"impres0.n=Ergebnisse importieren;impres0.t=B;impres0.v=T;impres0.i=1;");
								
								SportyApplication.
								addPropertyFields("impres", enterValueDialog, 
										getMyApplication().selectedProgram(), propAction, 
										SportyApplication.globalProperty, 
										null, null, true, "", 0);
	
										
						}};
					
						// The copy runs in the background.
						FileLoader fl = new FileLoader(this, null, fu);
						fl.execute(i2);										
			}
		
		}  else if (requestCode == PICK_Rueckdatei) {
			// Exports to the picked URI string.
			if (data != null) {
				final Uri i2 = data.getData();
				new LongOperationExport(this, false, i2+"").execute(ExaminerLessonsActivity.this);				
			}			
		}
	}
		
	
	/**
	 * Refreshes the keypad's stopwatch state, if a keypad exists.
	 */
	private void initEVDSW () {
		if (evd == null) {
			return;
		}
		
		evd.updateStopWatch();
		
	}
	
	
	/**
	 * Leaves keypad mode, if active.
	 */
	public void stopKeyPadMode() {
		if (!keypadmode) {
			return;
		}
		
		keypadmode = false;
		mainview.updateScreen();
		
	}


    /**
     * In keypad mode, back returns to the selection screen instead of leaving.
     */
    public void onBackPressed() {
        if (keypadmode) {
            keypadmode = false;
            mainview.updateScreen();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Selected-person access for this screen.
     */
    protected Person getExemSelectedPerson() {
        return localSelectedPerson;
    }

    protected void setExemSelectedPerson(Person localSelectedPerson) {
        this.localSelectedPerson = localSelectedPerson;
    }

    /**
     * Lists cached persons after a search entry. The search selects the first persons spinner
     * entry containing the text; a cached person is selected by its label.
     */
    public boolean openCachePersonDialog() {
        final ArrayList<Person> adata = getMyApplication().getPersonCachePersons();
        DialogInterface.OnClickListener call = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                // Entry 0 is the search.
                if (which == 0) {
                    // search again
                    LayoutInflater li = LayoutInflater.from(ExaminerLessonsActivity.this);
                    View layout = li.inflate(R.layout.searchperson, null);
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                    builder2.setView(layout);
                    builder2.setTitle(R.string.search_person);
                    builder2.setNeutralButton(R.string.dia_cancel, null);
                    builder2.setPositiveButton(R.string.dia_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            AlertDialog mydialog = (AlertDialog) arg0;
                            // The query is lowercased and matched case-insensitively.
                            String que = ((EditText) mydialog.findViewById(R.id.searchtext)).getText().toString().trim().toLowerCase();
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ExaminerLessonsActivity.this).edit();
                            boolean caseSensitive = ((CheckBox) mydialog.findViewById(R.id.idsearch)).isChecked();
                            edit.putBoolean("personidsearch", caseSensitive);
                            edit.commit();
                            // With the id checkbox, the query is wrapped in parentheses to match
                            // the " (id)" part: "9998" becomes "(9998)".
                            if (caseSensitive)
                                que = "(" + que + ")";
                            ArrayAdapter<String> adapter = ((ArrayAdapter<String>) personsSpinner.getAdapter());
                            for (int k = 0; k < adapter.getCount(); k++) {
                                if (adapter.getItem(k).toLowerCase().contains(que)) {
                                    personsSpinner.setSelection(k);
                                    return;
                                }
                            }
                            Toast.makeText(ExaminerLessonsActivity.this, R.string.no_person_found, Toast.LENGTH_LONG).show();
                        }
                    });
                    AlertDialog dia = builder2.create();
                    dia.show();
                    boolean caseSensitive = PreferenceManager.getDefaultSharedPreferences(ExaminerLessonsActivity.this).getBoolean("personidsearch", false);
                    ((CheckBox) dia.findViewById(R.id.idsearch)).setChecked(caseSensitive);
                } else {
                    // Cached labels use the same format as updatePersonList, so getPosition finds
                    // them.
                    String res = (String) (((AlertDialog) dialog).getListView().getAdapter()).getItem(which);
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) personsSpinner.getAdapter();
                    personsSpinner.setSelection(adapter.getPosition(res));
                }
            }
        };
        boolean showBirthday = getMyApplication().getPreferenceShowBirthday();
        // Names follow the search entry.
        String[] names = new String[adata.size() + 1];
        names[0] = "Person suchen";

        int index = 0;
        for (Person p : adata) {
            index++;
            int age = p.getAge(getMyApplication().selectedProgram().getAgeMode(), getMyApplication().getToday());
            // Ages are capped at 100, as in updatePersonList.
            age = age > 100 ? 100 : age;
            names[index] = showBirthday ? p.getName() + " (*" +
                    SportyApplication.dDateOnly.format(p.getBirthday()) + "; " + age + ")" : p.getName();
        }
        AlertDialog.Builder personCacheBuilder = new AlertDialog.Builder(this);
        personCacheBuilder.setItems(names, call);
        personCacheBuilder.create().show();
        return true;
    }

    /**
     * Opens the document creation picker with a file name built from the configured export name,
     * whose "<TS>" is replaced by the current time. The time pattern comes from exam_export_file,
     * with "--LL--" removed and "--SP--" turned into a space.
     */
    private void exportToFile19() {
        String pattern = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("exam_export_file", "_yyyy_MM_dd_HH_mm_ss").replace("--LL--", "").replace("--SP--", " ");
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        String programKey = getMyApplication().selectedProgram().getProperty().getStringProperty("key", "");
        Program program = getMyApplication().selectedProgram();
        // The name comes from prop3.v.<key>, falling back to the program's prop3.v.
        String fileName = SportyApplication.globalProperty.getStringProperty("prop3.v." + programKey,
                program.getProperty().getStringProperty("prop3.v", null)).replace("<TS>", format.format(new Date()));
        // let the user choose the export target document
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        // The MIME type is derived from the file's extension.
        String[] mimeTypes = {MimeTypeMap.getFileExtensionFromUrl(fileName)};
        mimeTypes[0] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeTypes[0].toLowerCase());
        intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes);
        intent.putExtra("android.intent.extra.TITLE", fileName);
        startActivityForResult(Intent.createChooser(intent, "Choose Export Location"), PICK_Rueckdatei);
    }

    /**
     * No dismiss handling.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * No action.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * No content.
     */
    protected void showMultiDialog() {
    }

    /**
     * Background export to a path or URI with progress; the result is shown on the UI thread.
     */
    class LongOperationExport extends LongOperation {
        public int exportResult = 0;
        public boolean generateFileName;

        /**
         * generateFileName lets the exporter build the name.
         */
        public LongOperationExport(ExaminerLessonsActivity cont, boolean generateFileName, String... paths) {
            super(cont, paths);
            stringId = R.string.exam_export;
            this.generateFileName = generateFileName;
        }

        protected String doInBackground(Context... urls) {
            final String path = ps[0];
            // Negative results are errors, positive ones are counts.
            exportResult = getMyApplication().exportSportplatzdatei(path, myProgressDialog, myCont,
                    getMyApplication().selectedProgram(), generateFileName);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Errors show the code and message.
                    if (exportResult < 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_error) + " (" + exportResult
                                + getMyApplication().errorMsg + "); "
                                + getString(R.string.exam_export_usbstick)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    // The success text shows the count and the URI's last segment.
                    if (exportResult > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        String pathString = path;
                        try {
                            Uri uri = Uri.parse(pathString);
                            pathString = uri.getLastPathSegment();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_info0, exportResult, pathString)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    // Without examinermode a note follows.
                    if (!hasFeature("examinermode")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_export_info_lite, 5)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                }
            });
            return "" + exportResult;
        }

    }

    /**
     * Background import with progress. Codes -1 to -3 get specific messages, positive counts
     * reload data, and 0 offers to import again while ignoring the date.
     */
    class LongOperationImport extends LongOperation {
        public int importResult = 0;
        boolean ignDate = false;

        public LongOperationImport(ExaminerLessonsActivity cont, boolean ignDate, String... paths) {
            super(cont, paths);
            stringId = R.string.exam_import;
            this.ignDate = ignDate;
        }

        protected String doInBackground(Context... urls) {
            final String path = ps[0];
            // ignDate is passed to the importer.
            importResult = getMyApplication().importSportplatzdatei(path, myProgressDialog, myCont, ignDate);
            runOnUiThread(new Runnable() {
                public void run() {
                    if (importResult < 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        String errorStr;
                        // Other negative codes get a general message.
                        switch (importResult) {
                            case -3:
                                errorStr = getString(R.string.exam_import_error_3);
                                break;

                            case -2:
                                errorStr = getString(R.string.exam_import_error_2);
                                break;

                            case -1:
                                errorStr = getString(R.string.exam_import_error_1);
                                break;

                            default:
                                errorStr = getString(R.string.exam_import_error_4);
                                break;
                        }
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_error) + "<br><br>" + errorStr));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                    }
                    // Successful imports clear the lesson and reload.
                    if (importResult > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_info_1, importResult, path)));
                        builder.setPositiveButton(getString(R.string.dia_ok), null);
                        builder.show();
                        getMyApplication().setSelectedLesson(null);
                        getMyApplication().loadExaminerData();
                        getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
                        fillSpinner();
                    }
                    // Zero shows both data versions and offers to import anyway.
                    if (importResult == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                        builder.setMessage(Html.fromHtml(getString(R.string.exam_import_info_0,
                                getMyApplication().currentImportData, getMyApplication().newImportData)));
                        builder.setPositiveButton(getString(R.string.dia_cancel), null);
                        builder.setNegativeButton(getString(R.string.exam_import), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The repeat import sets ignDate to true.
                                new LongOperationImport(ExaminerLessonsActivity.this, true, path)
                                        .execute(ExaminerLessonsActivity.this);
                            }
                        });
                        builder.show();
                    }
                }
            });
            return null;
        }

        /**
         * Spinners and headline refresh after every import.
         */
        @Override
        protected void onPostExecute(String result) {
            fillSpinner();
            updateHeadline();
            super.onPostExecute(result);
        }
    }

    /**
     * Base task showing a progress dialog for its run; ps holds the path arguments.
     */
    abstract class LongOperation extends AsyncTask<Context, String, String> {
        ProgressDialog myProgressDialog;
        /**
         * The path arguments of the task.
         */
        String[] ps;
        ExaminerLessonsActivity myCont;
        int stringId = R.string.exam_import;

        public LongOperation(ExaminerLessonsActivity cont, String... ps) {
            super();
            this.ps = ps;
            myCont = cont;
        }

        /**
         * Progress dialog titled by stringId.
         */
        protected void onPreExecute() {
            myProgressDialog = new ProgressDialog(ExaminerLessonsActivity.this);
            // Can be cancelled by back, but not by touching outside.
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(false);
            myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {

                }
            });
            myProgressDialog.setMessage(getString(stringId));
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            myProgressDialog.setProgress(0);
            myProgressDialog.show();
        }

        /**
         * Dismisses and drops the dialog.
         */
        protected void onPostExecute(String result) {
            if (myProgressDialog != null) {
                myProgressDialog.dismiss();
                myProgressDialog = null;
            }
        }
    }

    /**
     * This copies the content behind a URI into the app's external Downloads directory. It uses
     * newFileName if given, otherwise the document's display name. The resulting path goes to the
     * delegate; if anything failed, an error message is shown instead.
     */
    public class FileLoader extends AsyncTask<Uri, Void, String> {

        /**
         * Weak reference so the task does not keep the context alive.
         */
        private WeakReference<Context> contextRef;
        private String newFileName = null;
        public AsyncResponse delegate = null;

        FileLoader(Context context, String newFileName, AsyncResponse delegate) {
            super();
            contextRef = new WeakReference<Context>(context);
            this.newFileName = newFileName;
            this.delegate = delegate;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Uri... uris) {
            String result = null;
            InputStream is = null;
            // The context is needed for the resolver and the destination folder.
            Context context = contextRef.get();
            ContentResolver contentResolver = context.getContentResolver();

            Uri uri = uris[0];
            Cursor returnCursor = null;
            OutputStream outputStream = null;
            try {
                // The display name comes from the resolver's query.
                returnCursor = contentResolver.query(uri, null, null, null, null);
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                returnCursor.moveToFirst();
                // getName keeps only the last path part.
                String fileName = new File(returnCursor.getString(nameIndex)).getName();
                is = contentResolver.openInputStream(uri);
                // The copy goes into the app's external Downloads folder.
                File destinationFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/" +
                        (newFileName != null ? newFileName : fileName));
                outputStream = new FileOutputStream(destinationFile);
                byte[] buf = new byte[10000];
                int len;
                // Copies in 10000-byte blocks until the stream ends.
                while ((len = is.read(buf)) > 0) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.close();
                // The path is set only after a full copy.
                result = destinationFile.getPath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Streams and cursor are closed in any case.
                if (returnCursor != null) {
                    returnCursor.close();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // null means failure, shown as a toast.
            if (result == null) {
                Toast.makeText(ExaminerLessonsActivity.this, R.string.exam_import_error, Toast.LENGTH_LONG).show();
            } else {
                delegate.fileLoadFinish(result);
            }
            super.onPostExecute(result);
        }
    }

    /*
     * Dia list
     */
    public class DiagList implements DialogInterface.OnClickListener {
        /**
         * Dialog kept from openSelectDialogImportExport.
         */
        AlertDialog diag;
        public int selItemPath;
        public String[] itemlist;
        public String[] dirlist;
        public String[] showlist;
        public String filename;
        public String path;
        public boolean imp;

        /**
         * which is -3 for the neutral button, -1 for OK, and otherwise a list index: files first,
         * then "..", then folders.
         */
        public void onClick(DialogInterface dialog, int which) {
            selItemPath = which;
            String name;
            // neutral button: go to the default directory
            if (which == -3) {
                name = Environment.getExternalStoragePublicDirectory("Sport-Ii").getAbsolutePath();
                File fil = new File(name);
                try {
                    name = fil.getCanonicalPath();
                    if (name.length() == 0) {
                        name = "/";
                    }
                } catch (IOException e1) {
                }
                Log.d("Sport_ii", name);
                // The file list is rebuilt only when the file exists in the new folder; otherwise
                // the previous list is kept.
                fil = new File(name + "/" + filename);
                if (fil.exists())
                    itemlist = buildItemsList(filename, name, imp);
                dirlist = getMyApplication().dirContent(name);
                // The rebuilt list has no ".." entry.
                showlist = new String[itemlist.length + dirlist.length];
                System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
                System.arraycopy(dirlist, 0, showlist, itemlist.length, dirlist.length);
                dialog.cancel();
                dialog.dismiss();
                openSelectDialogImportExport(filename, path, itemlist, dirlist, selItemPath, name, imp);
            } else if (which < itemlist.length) {
                // for DATA files
                selItemPath = which;
                // Import entries use the first line of the label as folder; OK (-1) uses the
                // current path.
                if (imp)
                    name = itemlist[selItemPath].substring(0, showlist[selItemPath].indexOf("\n"));
                else if (selItemPath == -1)
                    name = path;
                else
                    name = showlist[selItemPath];
                // Imports append the file name to the folder.
                String fileToLoad = imp ? name + "/" + filename : name;
                AlertDialog.Builder builder = new AlertDialog.Builder(ExaminerLessonsActivity.this);
                if (imp)
                    builder.setMessage(Html.fromHtml(getString(R.string.exam_import) + " <b>" + filename + "</b> (<b>"
                            + name + "</b>)"
                            + "?"));
                else
                    builder.setMessage(Html.fromHtml(getString(R.string.export) + " (<b>"
                            + name + "</b>)" + "?"));
                // A final copy is needed so the button listener can capture name.
                final String pp = name;
                // On confirmation, the folder is saved and the import or export starts.
                builder.setPositiveButton(getString(R.string.dia_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The folder is saved as prop5.v.<key>.
                        SportyApplication.globalProperty.setStringProperty(
                                "prop5.v."
                                        + getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""),
                                pp);
                        if (imp)
                            new LongOperationImport(ExaminerLessonsActivity.this, false, fileToLoad)
                                    .execute(ExaminerLessonsActivity.this);
                        else
                            new LongOperationExport(ExaminerLessonsActivity.this, false, fileToLoad)
                                    .execute(ExaminerLessonsActivity.this);
                    }
                });
                builder.setNegativeButton(getString(R.string.dia_cancel), null);
                builder.show();
            } else {
                // for DIR
                selItemPath = which;
                // Folder names are joined to the path and canonicalized, so "/a/b" plus ".."
                // becomes "/a".
                name = showlist[selItemPath];
                if ("/".equals(path))
                    name = "/" + name;
                else
                    name = path + "/" + name;
                File fil = new File(name);
                try {
                    // An empty canonical path becomes "/".
                    name = fil.getCanonicalPath();
                    if (name.length() == 0) {
                        name = "/";
                    }
                } catch (IOException e1) {
                }
                Log.d("Sport_ii", name);
                fil = new File(name + "/" + filename);
                if (fil.exists())
                    itemlist = buildItemsList(filename, name, imp);
                dirlist = getMyApplication().dirContent(name);
                showlist = new String[itemlist.length + dirlist.length];
                System.arraycopy(itemlist, 0, showlist, 0, itemlist.length);
                System.arraycopy(dirlist, 0, showlist, itemlist.length, dirlist.length);
                dialog.cancel();
                dialog.dismiss();
                openSelectDialogImportExport(filename, path, itemlist, dirlist, selItemPath, name, imp);
            }
        }
    }

}
