/*
 * Shows the lesson texts a generic person of a chosen gender and age would receive. The user picks
 * a lesson from the hierarchy level set by the examinerHier preference, plus a gender and an age
 * range. initView fills a lesson spinner and an age spinner. Picking a lesson or gender reloads
 * the ranges through updateAgesList. Picking a range sets select_age to its lower bound, greys out
 * lessons not offered at that age and redraws through showText. buildText builds the text blocks
 * from a freshly loaded Program and a temporary person. Without the examineroverview feature, an
 * application counter limits the number of age selections before the controls are disabled.
 */
package de.obdelix.sportii;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class ExaminerOverviewActivity extends OverviewActivity {
    /**
     * Both arrays are indexed by selectLevel. One gives the column whose values fill the lesson
     * spinner, the other the level passed to setItemState, so index 1 pairs "lessonsubgroup" with
     * level 2.
     */
    private static final String[] EXAMINER_DB_COLUMN_NAME =
            {"lessongroup", "lessonsubgroup", "lesson"};
    private static final int[] EXAMINER_HIERARCHY_LEVEL =
            {1, 2, 3};

    private int select_age = 45;

    private int select_male = 1;   //1=male,0=female
    /**
     * Preference key for the remembered lesson position, built in onCreate as "SEL_LS_" plus the
     * selected program's key property.
     */
    private String selleskey = "?";
    /**
     * Last lesson position acted on; -1 makes the first reported selection always count.
     */
    private int oldposition = -1;

    /**
     * Index into both arrays above, read from the examinerHier preference; only 0 to 2 are valid.
     */
    private int selectLevel = 1;

    private ArrayList<String> select_ages;
    private ArrayList<String> select_lessons;
    /**
     * Display names parallel to select_lessons; entries not offered at the current age are wrapped
     * as four spaces, "[" and "]".
     */
    private ArrayList<String> transLessons;
    private String select_lesson;
    /**
     * Display name of the chosen lesson without bracket wrapping; buildText passes it to
     * setItemState.
     */
    private String transLesson;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hadLiteCounter = false;
        // A saved counter is restored and marks a recreation, so the lite limit is not re-armed
        // and the info dialog is not shown again.
        if (savedInstanceState != null && savedInstanceState.containsKey("liteCounter")) {
            getMyApplication().liteExaminerCounter = savedInstanceState.getInt("liteCounter");
            hadLiteCounter = true;
        }
        viewmode = OVERVIEWMODE_EXAMINER;
        selleskey = "SEL_LS_" + getMyApplication().selectedProgram().getProperty().getStringProperty("key", "?");  //selectedLesson
        // Parsed from a string preference; a value outside 0 to 2 would fail at the array lookups.
        selectLevel = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("examinerHier", "1"));
        if (!hasFeature("examineroverview")) {
            // lite version
            if (getMyApplication().liteExaminerCounter <= 0 && !hadLiteCounter) {
                getMyApplication().liteExaminerCounter = 12;
                getMyApplication().showDialog(this, getString(R.string.examiner_lite_info));
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // lite version
        getMyApplication().liteExaminerCounter = 0;
        // Clearing the counter lets the next fresh start re-arm it in onCreate; after a recreation
        // the saved value is used instead.
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persistent Sateful Objekte gehen hier rein
        super.onSaveInstanceState(outState);
        // LiteVersion
        outState.putInt("liteCounter", getMyApplication().liteExaminerCounter);
    }

    /**
     * Runs after each age selection in the lite version. Starting from 12, the first call leaves
     * 11 silently, then each call toasts the remaining count from 10 down to 1. Reaching 0
     * disables the lesson, gender and age controls.
     */
    private void decLiteCounter() {
        if (!hasFeature("examineroverview")) {
            if (getMyApplication().liteExaminerCounter > 0) {
                getMyApplication().liteExaminerCounter -= 1;
            }
            if (getMyApplication().liteExaminerCounter == 0) {
                Toast.makeText(ExaminerOverviewActivity.this,
                        R.string.examiner_off, Toast.LENGTH_LONG).show();
                findViewById(R.id.lessons_select).setEnabled(false);
                findViewById(R.id.female_select).setEnabled(false);
                findViewById(R.id.male_select).setEnabled(false);
                findViewById(R.id.age_select).setEnabled(false);
            } else if (getMyApplication().liteExaminerCounter <= 10) {
                Toast.makeText(ExaminerOverviewActivity.this,
                        getString(R.string.examiner_on) + ": " +
                                getMyApplication().liteExaminerCounter, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public ArrayList<TextContainer> buildText(ArrayList<TextContainer> vref) {
        // Builds the lesson text blocks for a generic person of the selected age and gender

        Hashtable<String, String> referencebase = new Hashtable<String, String>();

        final int teilHoribKey = 8888;   // großer abstand

        // The text is built on a new Program object filled with the selected program's languages,
        // properties and reports, and the HIDDEN state below is set on that object.
        Program program =  new Program(getMyApplication().selectedProgram().getId(),
                getMyApplication().selectedProgram().getName(),
                getMyApplication().selectedProgram().getProperty().getProperty(),
                getMyApplication());

        //fill in program fields
        getMyApplication().loadProgramLanguages(program);
        getMyApplication().loadProgramProps(program);
        getMyApplication().loadProgramReports(program);
        program.setTranslationLanguage(getString(R.string.language_indicator));

        Date d1 = new Date();
        // Date counts years from 1900 and months from 0, so this is 1 February, select_age years
        // before the current year, giving the temporary person roughly the chosen age.
        Date d2 = new Date(d1.getYear() - select_age, 1, 1);
        Person tempPerson =
                new Person(123,
                        "GEN",
                        d2,
                        select_male == 1,
                        getMyApplication().selectedProgram().getId(),
                        1,
                        "",
                        getMyApplication());

        // Loads lessons into the new Program for the chosen age and gender, with the temporary
        // person as subject.
        getMyApplication().loadLessons(
                program,
                getMyApplication().selectedProgram(),
                select_age,
                select_male == 1,
                0,
                tempPerson, null);

        // Passes the chosen display name and the level for selectLevel, which is level 2 for the
        // default preference value.
        program.setItemState("HIDDEN", transLesson,
                0, EXAMINER_HIERARCHY_LEVEL[selectLevel]);
        this.getMyApplication().getLessonsText(vref, program,
                true, true, teilHoribKey, false, false,
                true, referencebase, false, program);
        // An empty container is appended after the lesson blocks, and the same list passed in is
        // returned.
        vref.add(new TextContainer(0, null, null, null));
        return vref;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setMenu(0, null, R.drawable.menu_unselected, 0);
        setMenu(1, null, R.drawable.help, R.id.help);
        setMenu(2, null, R.drawable.ic_print, R.id.print);
        registerForContextMenu(R.menu.examiner_menu);
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.examiner)));
        showStatus = false;
        useHiddenState = false;
        historyBkgrnd = false;
        // Intent extras from a caller win. Otherwise gender and age come from the selected person,
        // defaulting to male and 30 when none is selected.
        if (getIntent().hasExtra("male")) {
            boolean isMale = getIntent().getBooleanExtra("male", (select_male == 1));
            select_male = isMale ? 1 : 0;
        } else {
            select_male = (getMyApplication().selectedPerson() == null ||
                    getMyApplication().selectedPerson().isMale() ? 1 : 0);
        }
        if (getIntent().hasExtra("age")) {
            select_age = getIntent().getIntExtra("age", select_age);
        } else {
            select_age = (getMyApplication().selectedPerson() == null ?
                    30 : getMyApplication().selectedPerson().getAge(getMyApplication().selectedProgram().getAgeMode(), getMyApplication().getToday()));
        }
        // The remembered lesson position falls back to 0 if the list has shrunk since it was
        // stored.
        int listposition = getMyApplication().globalProperty.getIntProperty(selleskey, 0);
        findViewById(R.id.background00).setVisibility(View.VISIBLE);
        final Spinner spinner = (Spinner) findViewById(R.id.lessons_select);
        String levelDBName;
        levelDBName = EXAMINER_DB_COLUMN_NAME[selectLevel];
        // select_lessons must not be empty, as index 0 is read unconditionally below.
        select_lessons = getMyApplication().loadLessons(
                getMyApplication().selectedProgram(), levelDBName);
        if (listposition >= select_lessons.size()) {
            listposition = 0;
        }
        transLessons = new ArrayList<String>();
        for (String sl : select_lessons) {
            transLessons.add(getMyApplication().selectedProgram().getTranslation(sl));
        }
        //Liste wird gefuellt
        select_lesson = select_lessons.get(0);
        transLesson = transLessons.get(0);

        final ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.startspinnerlayout, transLessons);

        spinnerArrayAdapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
        spinner.setAdapter(spinnerArrayAdapter);

        // Restores the remembered position; the listener then sets select_lesson and transLesson
        // from it.
        spinner.setSelection(listposition);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selView, int position, long id) {

                // Ignores repeated reports of the same position. The age listener swaps the lesson
                // adapter and restores its position, and without this guard a repeated report
                // would start another age reload.
                if (oldposition != position) {
                    oldposition = position;
                } else {
                    return;
                }
                select_lesson = select_lessons.get(position);
                transLesson = transLessons.get(position);
                // Greyed entries are unwrapped: "    [X]" loses its five leading characters and
                // the final bracket, leaving "X".
                if (transLesson.startsWith("    [")) {
                    transLesson = transLesson.substring(5,
                            transLesson.length() - 1);
                }
                // Stores the position per program under selleskey, ready for the next visit.
                getMyApplication().globalProperty.setIntProperty(selleskey, position);

                updateAgesList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // nix
            }

        });
        if (select_male == 1) {
            ((RadioButton) findViewById(R.id.male_select)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.female_select)).setChecked(true);
        }
        findViewById(R.id.male_select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A gender change keeps select_age and re-selects the matching range in the
                // reloaded age list.
                select_male = 1;
                updateAgesList();
            }
        });
        findViewById(R.id.female_select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                select_male = 0;
                updateAgesList();
            }
        });

        final Spinner spinnerAge = (Spinner) findViewById(R.id.age_select);

        select_ages = getMyApplication().loadAges(
                getMyApplication().selectedProgram(), select_male, select_lesson, levelDBName);


        final ArrayAdapter<String> spinnerArrayAdapterAges = new ArrayAdapter<String>(this,
                R.layout.startspinnerlayout,
                select_ages);

        spinnerArrayAdapterAges.setDropDownViewResource(R.layout.startspinnerlayoutrow);

        spinnerAge.setAdapter(spinnerArrayAdapterAges);

        spinnerAge.setSelection(0);    //erst mal jüngste Gruppe

        spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selView, int position, long id) {
                // Each range reads "start-end", and select_age becomes the lower bound; "30 - 34"
                // gives 30.
                final String holdAgesRange = select_ages.get(position);
                select_age = Integer.valueOf(holdAgesRange.substring(0, holdAgesRange.indexOf("-")).trim());
                //für Grau-Schrift
                String levelDBName;
                levelDBName = EXAMINER_DB_COLUMN_NAME[selectLevel];
                // Lessons offered at this age are listed plainly and the rest in brackets; the
                // lesson spinner keeps its position across the adapter swap.
                ArrayList<String> select_lessonsOhneGrau = getMyApplication().loadLessons(
                        getMyApplication().selectedProgram(), levelDBName, select_age);
                transLessons = new ArrayList<String>();
                for (String sl : select_lessons) {
                    if (select_lessonsOhneGrau.contains(sl)) {
                        transLessons.add(getMyApplication().selectedProgram().getTranslation(sl));
                    } else {
                        transLessons.add("    [" + getMyApplication().selectedProgram().getTranslation(sl) + "]");
                    }
                }
                //Liste wird gefuellt

                ArrayAdapter<String> spinnerArrayAdapter2 = new ArrayAdapter<String>(ExaminerOverviewActivity.this,
                        R.layout.startspinnerlayout,
                        transLessons);


                spinnerArrayAdapter2.setDropDownViewResource(R.layout.startspinnerlayoutrow);
                final Spinner spinner = (Spinner) findViewById(R.id.lessons_select);
                int recallposition = spinner.getSelectedItemPosition();
                spinner.setAdapter(spinnerArrayAdapter2);
                spinner.setSelection(recallposition);

                // Every age selection redraws the text and, in the lite version, uses up one
                // allowed selection.
                showText();
                decLiteCounter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // nix
            }
        });

    }

    protected void updateContent() {
        showText();
    }

    /**
     * Reloads ranges for the current gender and lesson and selects the last one containing
     * select_age. Example: "20-29" and "30-39" with age 35 select position 1. If none contains it,
     * position 0 is selected and a toast reports the change.
     */
    private void updateAgesList() {
        boolean ok = false;
        final Spinner spinnerAge = (Spinner) findViewById(R.id.age_select);
        int maxPos = 0;
        int pos = 0;
        String levelDBName = EXAMINER_DB_COLUMN_NAME[selectLevel];
        select_ages = getMyApplication().loadAges(
                getMyApplication().selectedProgram(), select_male, select_lesson, levelDBName);
        for (String agesRange : select_ages) {
            // Both bounds are parsed as integers, so every entry must be two numbers around a
            // dash.
            int startAge = Integer.valueOf(agesRange.substring(0, agesRange.indexOf("-")).trim());
            int endAge = Integer.valueOf(agesRange.substring(agesRange.indexOf("-") + 1).trim());
            if (startAge <= select_age && select_age <= endAge) {
                ok = true;
                maxPos = pos;
            }
            pos++;
        }

        final ArrayAdapter<String> spinnerArrayAdapterAges = new ArrayAdapter<String>(this, R.layout.startspinnerlayout, select_ages);

        spinnerArrayAdapterAges.setDropDownViewResource(R.layout.startspinnerlayoutrow);

        spinnerAge.setAdapter(spinnerArrayAdapterAges);

        // age group containing the current age
        spinnerAge.setSelection(maxPos);

        if (!ok) {
            Toast.makeText(ExaminerOverviewActivity.this, R.string.age_changed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the lesson overview with the chosen gender and age, the generic male or female label
     * as name, and extern set.
     */
    private void startLessonsOverview() {
        Intent intent = new Intent(this, LessonsOverviewActivity.class);
        intent.putExtra("male", select_male == 1);
        intent.putExtra("age", select_age);
        intent.putExtra("name",
                getString((select_male == 1 ?
                        R.string.gui_ovm : R.string.gui_ovf)));
        intent.putExtra("extern", true);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.examiner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onOptionsItemIdSelected(int id) {
        // Every id, known or not, is reported as handled.
        switch (id) {
            case R.id.help:
                getMyApplication().showHtmlDialog(this, getString(R.string.help_exam_text));
                break;
            case R.id.lessons_overview:
                startLessonsOverview();
                break;
            case R.id.print:
                doWebViewPrint();
                break;
        }
        return true;
    }


}
