package de.obdelix.sportii;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import de.obdelix.sportii.lite.R;

/**
 * Examiner screen for entering results. The layout is rebuilt from the screen size, the
 * orientation, the keypad state and the lesson mode.
 */
public class ExaminerLessonsActivity extends MyActivity implements
        DialogInterface.OnDismissListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, SportyConstants {

    private MainView mainview;
    // Controls
    private Spinner locationSpinner;
    private Spinner examinerSpinner;

    private Spinner groupsSpinner;
    private Spinner lessonsSpinner;
    private Spinner personsSpinner;

    private Spinner naumSpartSpinner;
    private Spinner naumGrpSpinner;
    private Spinner naumGrp2Spinner;
    private Spinner sexSpinner;
    private Spinner successSpinner;
    private Spinner ageSpinner;

    private Button modifyperson;
    private Button ownvalue;
    private TextView history;
    private TextView program;

    private EnterValueDialog evd;

    private int lineHeightHistory;
    private int lineHeightModifyPerson;
    private int lineHeightOwnValue;
    private float spinnerTextHeight;

    public boolean inputEnabled;
    private boolean keypadmode;
    private boolean showNewPersons;
    private boolean lessonMode = true;

    @Override
    public void onCreate(Bundle icicle) {
        try {
            super.onCreate(icicle);
            // Read from preferences; defaults to true when the key is missing.
            inputEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("inputEnabled", true);
            setContentView(R.layout.empty_layout);
            getMyApplication().setLanguage(this);
            // Overrides the field default, falling back to lesson mode when unset.
            lessonMode = PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean("examlessonmode", true);
            mainview = new MainView(this);
            mainview.invalidate();
            RelativeLayout rela = (RelativeLayout) findViewById(R.id.main);
            rela.addView(mainview);

            // Without the examinermode feature, this hint dialog appears on every creation of the
            // activity.
            if (!hasFeature("examinermode")) {
                // Picks a random tip index from 0 to TIP_TEXT.length - 1. The tip pro_tip_14 is
                // replaced by the next entry when input is disabled.
                int id = (int) (Math.random() * TIP_TEXT.length);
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
            Toast.makeText(
                    this,
                    "ERROR occurred: "
                            + getMyApplication().logException("ELA:onCreate",
                            ex), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty view whose only role is to receive size changes and rebuild the activity's controls
     * from them.
     */
    public class MainView extends View {
        private int width;
        private int height;
        private int orientation;

        public MainView(Context context) {
            super(context);
        }

        /**
         * Rebuilds the layout from the last stored size. Before the first non-zero onSizeChanged,
         * this size is 0 by 0.
         */
        public void updateScreen() {
            initChildren(width, height, orientation);
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The orientation is stored even when the size is zero, but the width and height then
            // keep their last values.
            orientation = getResources().getConfiguration().orientation;
            if ((w == 0) || (h == 0))
                return;
            width = w;
            height = h;

            // keep width and height in line with the reported orientation
            if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                // Swaps the reported sides so that the stored width and height match the
                // orientation. Example: portrait reporting w=1280, h=720 stores width 720 and
                // height 1280.
                if (h < w) {
                    height = w;
                    width = h;
                }
            } else {
                if (h > w) {
                    height = w;
                    width = h;
                }
            }
            initChildren(width, height, orientation);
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
        try {

            int offset = 0;
            int lessonoffset = 0;

            // if you need to position above controls on smaller screens
            if (!lessonMode) {
                if ((getMyApplication().getScreenSize() < 2)
                        && (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {
                    // Small landscape rows are 13% instead of 9% tall, so the shifts shrink to -16
                    // and +28. Example: the person head lands at 38-16 = 22 and the lesson head at
                    // 22+28 = 50.
                    offset = -22 + 6;
                    lessonoffset = 31 - 3;
                } else {
                    offset = -22;
                    lessonoffset = 31;
                }

            }

            RelativeLayout rela = (RelativeLayout) findViewById(R.id.main);
            // Removes every child of the main layout, including mainview added in onCreate, before
            // inflating the examiner layout again. Each call rebuilds all controls from scratch.
            rela.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(this);
            rela.addView(inflater.inflate(R.layout.do_examiner, null));
            findViewById(R.id.backmain).setBackgroundDrawable(
                    getMyApplication().getBackgroundDrawable());
            setTitle(Html.fromHtml(getMyApplication().getAppTitle(
                    R.string.examiner_start)));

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

            // Three layouts. With the keypad active, only the entry pad is shown, full screen. On
            // screens of size 2 or more, the controls and the pad share the screen. On smaller
            // screens, only the controls are shown and the pad is built without display mode.
            if (!keypadmode) {
                if (getMyApplication().getScreenSize() >= 2) {
                    initEVD(true);

                    if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                        // In portrait the control area reaches 55% of the height while the pad
                        // starts at 50%, so the two overlap. Example: height 1000 gives a control
                        // bottom of 549 and a pad top of 500.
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
            lessonPassedShort = getString(R.string.dol_lesson_short);
            lessonMetPassed = getString(R.string.dol_lesson_met_passed);
            lessonPassed = getString(R.string.dol_lesson_passed);
            lessonFailed = getString(R.string.dol_lesson_failed);
            // ownvalue always starts disabled here, whatever the input setting checked above.
            findViewById(R.id.ownvalue).setEnabled(false);
            fillSpinner();

            if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                setPosition(findViewById(R.id.program), 0, 0, 100, 6,
                        new Rect(0, 0, width - 1, height / 2 - 1), 1);

            } else {
                setPosition(findViewById(R.id.program), 0, 0, 100, 6, new Rect(
                                0, 0, width - 1, height - 1), 1);
            }
            getMyApplication().getScreenSize();
            // A null mainVRect happens only in keypad mode. All controls of the main area are then
            // hidden instead of placed.
            if (mainVRect != null) {

                if ((getMyApplication().getScreenSize() < 2)
                        && (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)) {

                    // The spinner text takes half of a 9% slice of the control area. Example: a
                    // control height of 400 gives 18 px.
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

                    // With "aap" at 1 (also the default when it is unset), the persons spinner
                    // shares its row with the modify button. Otherwise it spans the full width and
                    // the button is hidden.
                    if (getMyApplication().selectedProgram().getProperty()
                            .getIntProperty("aap", 1) == 1) {
                        setPosition(personsSpinner, 5, 54 + offset, 85,
                                67 + offset, mainVRect, 1);
                        setPosition(modifyperson, 85, 54 + offset, 95,
                                67 + offset, mainVRect, 1);
                        // Read after setPosition so that it picks up the new text size. The image
                        // on the button is scaled to 1.5 times that size.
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
                    // ownvalue and history keep fixed rows; the lesson and person offsets do not
                    // move them.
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

            if (evdRect != null) {

                // Both text views share the same cell.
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
                // Cancel and stopwatch share one cell; only one of them stays visible, depending
                // on keypadmode.
                setPosition(findViewById(R.id.buttonCancel), 40, 70, 60, 80,
                        evdRect, 1);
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
                // When the pad is shown, history moves into the pad area, overriding its earlier
                // place in the control area, and its line height is read again.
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
            // While new persons are shown, the three group and type filters are locked and the
            // button shows its selected image.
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

            // The success filter can be used only in lesson mode.
            if (lessonMode == true) {
                successSpinner.setEnabled(true);
            } else {
                successSpinner.setEnabled(false);
            }

            // Without a selected lesson, the entry pad is updated without lesson data.
            if (getMyApplication().selectedLesson() == null) {
                updateEVD();
            } else {
                updateEVD(getMyApplication().selectedLesson());
            }

            modifyperson
                    .setOnLongClickListener(new View.OnLongClickListener() {
                        // The result of the dialog call decides whether the long click is
                        // consumed.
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
     * Defaults that apply until initChildren replaces them with resource strings.
     */
    private CharSequence lessonPassedShort = "bestanden!";
    private String lessonMetPassed = ": bestanden!";
    private String lessonPassed = "Übung bestanden!";
    private String lessonFailed = "Übung nicht bestanden!";

    private void initEVD(boolean mode) {
        evd = new EnterValueDialog(this, mode);
        // Resets the pad display to zero each time the pad is recreated.
        evd.setText("000:00", null);

    }

    // places the view inside rect; the coordinates are percentages of rect
    private void setPosition(View v, int left, int top, int right, int bottom,
                             Rect rect, int lines) {

        // Places the view inside rect, with left, top, right and bottom as percentages of rect.
        // Example: rect 0,0 to 479,799 (height 800) with top 10 and bottom 19 gives a height of
        // 800*9/100 = 72 px and a top margin of 80 px. Integer division truncates, so neighbouring
        // cells may leave a pixel gap. The view's layout params must be
        // RelativeLayout.LayoutParams, or the cast throws.
        RelativeLayout.LayoutParams t = (RelativeLayout.LayoutParams) v.getLayoutParams();
        t.width = rect.width() * (right - left) / 100;
        t.height = rect.height() * (bottom - top) / 100;
        t.setMargins(rect.left + rect.width() * left / 100, rect.top
                + rect.height() * top / 100, 0, 0);
        // getClass() must match exactly, so a Button never takes this branch and no subclass of
        // TextView, Button or Spinner is resized by this method.
        if (v.getClass() == TextView.class) {
            TextView b = (TextView) v;
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.height() * 1f
                    * (bottom - (top + 1)) / 100f / lines);

            b.setLines(lines);

            b.setPadding(0, 0, 0, 0);

        }
        if (v.getClass() == Button.class) {
            Button b = (Button) v;
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.height() * 1f
                    * (bottom - (top + 1)) / 100f / (lines + 1));

            b.setLines(lines);

            b.setPadding(1, 1, 1, 1);

        }
        if (v.getClass() == Spinner.class) {
            Spinner b = (Spinner) v;
            // Only spinners whose adapter is a TextHeightAdapter take the size, and they take the
            // current spinnerTextHeight. That field must be set before any spinner is placed, and
            // fillSpinner() must already have attached the adapters.
            if (b.getAdapter() instanceof TextHeightAdapter) {
                ((TextHeightAdapter) b.getAdapter()).textHeight = spinnerTextHeight;
                ((TextHeightAdapter) b.getAdapter()).textLines = lines;
            }
        }
    }

}
