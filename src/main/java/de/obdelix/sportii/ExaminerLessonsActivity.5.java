package de.obdelix.sportii;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {


    private Spinner examinerSpinner;
    private Spinner locationSpinner;
    private Spinner groupsSpinner;
    private Spinner personsSpinner;
    private Spinner lessonsSpinner;
    private Spinner naumGrpSpinner;
    private Spinner naumGrp2Spinner;
    private Spinner naumSpartSpinner;
    private Spinner sexSpinner;
    private Spinner successSpinner;
    private Spinner ageSpinner;
    private TextView history;
    private Hashtable<String, String> translateGroupMap;
    private Hashtable<String, String> translateLessonMap;
    private Hashtable<String, String> lessonMap;

    private float spinnerTextHeight;
    private int lineHeightOwnValue;  

    private String select_person;
    private String select_group;
    private String select_lesson;
    private String select_mapped_lesson;
    private String mCfmt;
    private String mCccc;
    private String mLmd;
    private String mLnv;
    private String mLtc;
    private String mCid;
    boolean select_ok;
    boolean select_notok;
    /**
     * Both sexes are selected until the sex filter sets otherwise.
     */
    private boolean select_female = true;     // male && female flags of the person
    private boolean select_male = true;
    private ArrayList<Lesson> select_person_lessons;

    private Button ownvalue;
    private TextView program;

    private boolean keypadmode;

    private EnterValueDialog evd;

    private boolean lessonMode=true;

    private void updateHeadline() {
        try {
            if (keypadmode) {
                program.setText(getExemSelectedPerson().getName() + " " + getMyApplication().selectedLesson().toString());
            } else {
                // The import value is looked up per program key in the global properties. When it
                // is not found there, the program's own "prop4.v" is used.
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

    public void onCreateContextMenuXXX(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        if (!isTitleMenu(menu, view, info)) {
            MenuInflater inflater = getMenuInflater();
            char m='U';
            // The display mode needs at least three characters: one each for the examiner, lesson
            // and person spinners. Other views keep 'U'.
            if (view == examinerSpinner) {  m = getMyApplication().getDisplayMode().charAt(0); }
            if (view == lessonsSpinner) {  m = getMyApplication().getDisplayMode().charAt(1); }
            if (view == personsSpinner) { m = getMyApplication().getDisplayMode().charAt(2); }
            inflater.inflate(R.menu.context_historymenu, menu);
            menu.findItem(R.id.history_show).setEnabled(true);
            menu.findItem(R.id.history_deletelast).setEnabled(true);
            menu.findItem(R.id.history_deletesingle).setEnabled(true);
            menu.findItem(R.id.history_show_all).setEnabled(true);
            // "Delete all" stays hidden in every mode.
            menu.findItem(R.id.history_delete_all).setVisible(false);
            menu.findItem(R.id.history_datetimechg).setEnabled(true);
            updateMenu(menu);
            // 'U' hides the date/time change; 'G' hides the single-entry items; 'L' hides the
            // all-entries items.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lessons_exam_menu, menu);
        // Import and export are available only while input is enabled.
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

    @Override
    public void onItemSelected(AdapterView<?> spinner, View v, int index, long arg3) 
    {   
        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showstatus", false);

        if (spinner == examinerSpinner) {
            setStringPreference("gui_exam_exam",(String)examinerSpinner.getSelectedItem());
          
        } else if (spinner == locationSpinner) {
            setStringPreference("gui_exam_location", ((Location)locationSpinner.getSelectedItem()).toString());
          
        } else if (spinner == naumGrpSpinner) {
            setStringPreference("gui_exam_groups", (String)naumGrpSpinner.getSelectedItem());
            // Every filter change rebuilds the person list with the age currently selected.
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == naumGrp2Spinner) {  
            setStringPreference("gui_exam_groups2", (String)naumGrp2Spinner.getSelectedItem());
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == naumSpartSpinner) {
            setStringPreference("gui_exam_sect", (String)naumSpartSpinner.getSelectedItem());
            updatePersonList((String)ageSpinner.getSelectedItem());
        } else if (spinner == sexSpinner) {
            String s = (String)sexSpinner.getSelectedItem();
            setStringPreference("gui_exam_sex", s);
            // Entries are compared with the localized short labels. The combined "male/female"
            // label selects both. Any other text leaves both flags unchanged.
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
            // Same scheme as the sex filter: yes, no, or both. An unmatched text keeps the
            // previous flags.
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
            // Spinner entries show translated names; the map turns them back into real names. A
            // name without a translation is used as shown.
            if (translateGroupMap == null) {
                select_group = g;
            } else {
                select_group = translateGroupMap.get(g);
                if (select_group == null) select_group = g;
            } 
            setStringPreference("gui_exam_group", select_group);
            // In lesson mode, the lessons come from the examiner codes of the group. Otherwise
            // they come from the selected person's own lessons.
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
                    // Examiner code keys with exactly three ">>"-separated parts count as lessons.
                    // Part 1 is the group and part 2 is the lesson's real name. All other keys are
                    // skipped here.
                    String[] k = ex.split(">>");
                    if (k.length == 3) {
                        if (select_group.equals(k[1])) {
                            String realName = getMyApplication().selectedProgram().getTranslation(k[2]);
                            translateLessonMap.put(realName, k[2]);
                            set2.add(realName);
                            // lessonMap goes from the lesson's real name to its code. That code,
                            // with the suffixes _f, _m, _d, _v and _c, then selects the format and
                            // flags entries.
                            lessonMap.put(k[2], (String) getMyApplication().getExaminerCodes().get(ex)); 
                        }
                    }
                }
                // Lessons are listed in order of their translated names.
                Collections.sort(set2);
                for (String s2:set2) adapter.add(s2);
                lessonsSpinner.setAdapter(adapter);
                // "????" is the fallback when no lesson was saved. Like any name not in the list,
                // it gives position -1 from getPosition.
                lessonsSpinner.setSelection(adapter.getPosition(getStringPreference("gui_exam_lesson","????")));
                updateAgesAndSexList();    
            } else { displayLessons(select_person_lessons,select_group); }           
        } else if (spinner == lessonsSpinner) {
            String g = (String)lessonsSpinner.getSelectedItem();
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
                String kra = lessonMap.get(select_lesson);
                mCfmt = (String) getMyApplication().getExaminerCodes().get(kra +"_f");
                mCccc = (String) getMyApplication().getExaminerCodes().get(kra +"_m");
                mLmd = (String) getMyApplication().getExaminerCodes().get(kra +"_d");
                mLnv = (String) getMyApplication().getExaminerCodes().get(kra +"_v");
                mLtc = (String) getMyApplication().getExaminerCodes().get(kra +"_c");
                mCid = kra;
                updateEVDflags();
                select_mapped_lesson = kra;
                Lesson lesson = findLesson(select_person_lessons);
                displayOwnvalue(select_mapped_lesson, lesson);
                initEVDSW();
            }
        } else if ((spinner == personsSpinner)) {
            String s = (String) personsSpinner.getSelectedItem();
            setStringPreference("gui_exam_person", s);
            Person person = null;
            // The person and lessons are reloaded only when the selected text changes. Reselecting
            // the same entry reuses select_person_lessons.
            if (!s.equals(select_person)){
                select_person = s;
                // Person entries must contain the key in parentheses, as in "Name (key)". The key
                // is the text between the first "(" and the next ")". An entry without "(" makes
                // substring throw.
                String x = s.substring(s.indexOf("("));
                String p = x.substring(1,x.indexOf(")"));
                person = (Person) getMyApplication().getExaminerPersonMap().get(p);
                setExemSelectedPerson(person);
                if (person == null) {
                    // For an unknown key the cached name is cleared too, so picking the same entry
                    // again retries the lookup.
                    select_person = null; select_person_lessons = null;
                } else {
                    select_person_lessons = getMyApplication().loadLessonsForSelectedPerson(getExemSelectedPerson(),false);
                    getMyApplication().updatePersonCache(person);
                }
            }
            // In lesson mode the codes are looked up only once the person's lessons are loaded;
            // with no person nothing is updated.
            if (lessonMode) {
                if (select_person_lessons != null) {
                    String kra = lessonMap.get(select_lesson);
                    mCfmt = (String) getMyApplication().getExaminerCodes().get(kra +"_f");
                    mCccc = (String) getMyApplication().getExaminerCodes().get(kra +"_m");
                    mLmd = (String) getMyApplication().getExaminerCodes().get(kra +"_d");
                    mLnv = (String) getMyApplication().getExaminerCodes().get(kra +"_v");
                    mLtc = (String) getMyApplication().getExaminerCodes().get(kra +"_c");
                    mCid = kra;
                    updateEVDflags();
                    select_mapped_lesson = kra;
                    // The lesson is found through the external id of its code, with a trailing
                    // space appended.
                    String extId = (String) getMyApplication().getExaminerIds().get(kra);
                    extId+=" ";
                    Lesson lesson = findLesson(select_person_lessons, extId);
                    displayOwnvalue(select_mapped_lesson, lesson);
                    initEVDSW();
                } 
            } else { displayGroups(select_person_lessons); }
        }
    } 

    private void updateEVDflags() {
        // The flags stay in the fields; they reach the dialog only while it exists.
        if (evd != null) evd.setFlags(mCfmt, mLmd, mLnv, mLtc);        
    }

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
        // The person's lesson list must not be empty; the first group by sorted translated name
        // becomes the default before any saved group is restored.
        select_group = translateGroupMap.get(names.get(0));
        for (String n:names) adapter.add(n);
        groupsSpinner.setAdapter(adapter);
        groupsSpinner.setSelection(adapter.getPosition(getStringPreference("gui_exam_group","????")));
    }

    private void displayLessons(ArrayList<Lesson> select_person_lessons, String group) {
        translateLessonMap = new Hashtable<String, String>();
        TextHeightAdapter adapter = new TextHeightAdapter(this, R.layout.startspinnerlayout);
        adapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
        adapter.textHeight = spinnerTextHeight;
        adapter.textLines = 1;
        ArrayList<String> set1 = new ArrayList<String>(getMyApplication().getExaminerCodes().keySet());
        lessonMap = new Hashtable<String, String>();
        for (String ex : set1) {
            String[] k = ex.split(">>");
            if (k.length == 3) {
                // Codes are filtered by the field select_group, while the person's lessons below
                // are filtered by the group parameter.
                if (select_group.equals(k[1])) {
                    lessonMap.put(k[2], (String) getMyApplication().getExaminerCodes().get(ex)); 
                }
            }
        }
        HashSet<String> set = new HashSet<String>();
        for (Lesson lesson:select_person_lessons) {
            if (group.equals(lesson.getParent().getName())) {
                // Only lessons of the person that have an examiner code in this group are listed.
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
        lessonsSpinner.setSelection(adapter.getPosition(getStringPreference("gui_exam_lesson","????")));
   }  

    private void displayOwnvalue(String realName, Lesson lesson) {
        if (lesson != null) {
            // Must come before updateEVD, which reads the lesson back through getSelectedLesson.
            getMyApplication().setSelectedLesson(lesson);
            updateHistory(lesson);
            String display = lesson.getTargetTypeDescription(true) + " " + lesson.getTargetValue(true, SportyApplication.globalProperty, this.getExemSelectedPerson());
            String displayK = ImageTool.insertImageTag(display); 
            ownvalue.setText(Html.fromHtml(displayK, new ImageTool(this, getMyApplication().getScreenSize(),lineHeightOwnValue ), null));
            // The own-value button only accepts input while input is enabled.
            if (getMyApplication().isInputEnabled()) ownvalue.setEnabled(true);
            else ownvalue.setEnabled(false);
            updateEVD(lesson);
        } else {
            // Without a lesson, the dialog, history, value and selected lesson are all cleared.
            updateEVD();
            history.setText("");
            ownvalue.setText("");
            ownvalue.setEnabled(false);
            getMyApplication().setSelectedLesson(null);
        }
    }

    private void updateEVD() {    
        if (evd!= null) {
            evd.setText("", null);
            evd.setMap(null, null);    
        }
    }

    private void updateEVD(Lesson lesson) {
        if (evd!= null) {
            // Target types below 2 take typed input; all other types offer a choice from the
            // lesson's target list.
            if (lesson.getTargetType() < 2 ) {
                // When an _m code exists, it is used as the text in place of the format and
                // computed mask.
                if (mCccc == null) {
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
                    // A value with no digits or separators gives no mask, so null is passed
                    // instead of an empty mask.
                    if (ff.length() == 0) ff = null;
                    evd.setText(s,ff); evd.setMap(null,null);
                } else {
                    evd.setText(mCccc,null); evd.setMap(null,null);
                }
            } else {
                // With "nopoints" set to 1, the choice map gets an empty string in place of the _m
                // code.
                if (lesson.getProperties().getIntProperty("nopoints",0) == 1) {
                    // The target list must have at least one entry; the first one is the initial
                    // text.
                    evd.setText((String) lesson.getTargetting().getTargets().get(0), null);
                    evd.setMap("",lesson.getTargetting().getTargets());
                } else {
                    evd.setText((String) lesson.getTargetting().getTargets().get(0), null);
                    evd.setMap(mCccc,lesson.getTargetting().getTargets());
                }
            } 
        }     
       
    }

    

}
