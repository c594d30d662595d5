/*
 * Renders a sorted, filtered overview of status records from the application as HTML rows on up to
 * three indent levels, grouped by person or by group. The grouping, the level and four filter
 * flags are fields loaded from default shared preferences in onCreate, saved again by each
 * control's listener, and read by buildText. Each control change calls decLiteCounter and then
 * updateContent, which disables the controls and runs LongOperationShowText. That task shows a
 * progress dialog, calls showText on the UI thread and then turns the controls back on unless the
 * application's liteExaminerCounter has run out. When hasFeature reports no "statusoverview"
 * feature, that counter limits how many changes are allowed; it is kept across recreation through
 * the saved instance state.
 */
package de.obdelix.sportii;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class StatusOverviewActivity extends OverviewActivity {
    /**
     * True groups rows by person, with groups under each person; false groups by group, with
     * persons under each group.
     */
    private boolean selectPerson;
    /**
     * Deepest indent level shown: 0 shows headers only, 1 adds the middle rows, 2 adds detail
     * rows. It must stay within 0..2, because buildText indexes a three-slot array up to this
     * value.
     */
    private int selectLevel = 1;
    /**
     * These four flags act as an OR filter on a record's status in buildText. A record is shown if
     * any checked category matches it.
     */
    private boolean successful;
    private boolean notSuccessful;
    private boolean enhance;
    private boolean missing;


    public void onCreate(Bundle savedInstanceState) {
        boolean persistent = false;
        if (savedInstanceState != null) {
            // The key is only present when onSaveInstanceState stored the counter. Restoring it
            // and setting persistent stops the block below from resetting the counter to 12 and
            // showing the info dialog again after recreation.
            if (savedInstanceState.containsKey("liteCounter")) {
                getMyApplication().liteExaminerCounter = savedInstanceState.getInt("liteCounter");
                persistent = true;
            }
        }

        viewmode = OVERVIEWMODE_STATUS;
        // Every field is filled before super.onCreate runs, so anything it sets up sees the stored
        // choices rather than the field defaults.
        selectLevel = PreferenceManager.getDefaultSharedPreferences(this).getInt("statusOverviewHier", 1);
        selectPerson = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusOverviewPerson", true);

        successful = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusOverviewSuccessful", true);
        notSuccessful = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusOverviewNotSuccessful", true);
        enhance = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusOverviewEnhance", true);
        missing = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("statusOverviewMissing", true);

        // Grants a fresh allowance only when the feature is absent, the counter is used up, and
        // the state was not restored.
        if (!hasFeature("statusoverview")
                && getMyApplication().liteExaminerCounter <= 0
                && !persistent) {
            // Starting at 12, the first change leaves 11 with no toast. The second shows a toast
            // with 10, and the twelfth reaches 0, shows status_off and locks the controls.
            getMyApplication().liteExaminerCounter = 12;
            getMyApplication().showDialog(this, getString(R.string.status_lite_info));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
       // The counter lives on the application object, so it is zeroed here. A later onCreate then
       // starts from 0 unless a saved bundle brings back the stored value.
       getMyApplication().liteExaminerCounter = 0;

        super.onDestroy();
    }

    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        // Saves the remaining count so the onCreate check above can restore it and skip the reset.
        savedInstanceState.putInt("liteCounter", getMyApplication().liteExaminerCounter);
    }

    /**
     * Called by every control listener before the content is rebuilt. When hasFeature reports the
     * feature present, it does nothing.
     */
    private void decLiteCounter() {
        if(!hasFeature("statusoverview")) {
            // The guard keeps the counter from going below 0 on further clicks after it is used
            // up.
            if (getMyApplication().liteExaminerCounter > 0)
                getMyApplication().liteExaminerCounter--;
            // At 0 the controls are disabled here, and the task started by updateContent disables
            // them again after rendering. Toasts with the remaining count appear only from 10 down
            // to 1.
            if(getMyApplication().liteExaminerCounter <= 0) {
                Toast.makeText(this, R.string.status_off, Toast.LENGTH_LONG).show();
                setControllsEnabled(false);
            } else if(getMyApplication().liteExaminerCounter <= 10) {
                Toast.makeText(this, getString(R.string.status_on) + ": " +  getMyApplication().liteExaminerCounter, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Touches the seven filter widgets of this screen. The same ids are used in initView.
     */
    private void setControllsEnabled(boolean enabled) {
        findViewById(R.id.person_select).setEnabled(enabled);
        findViewById(R.id.group_select).setEnabled(enabled);
        findViewById(R.id.level_select).setEnabled(enabled);
        findViewById(R.id.successful).setEnabled(enabled);
        findViewById(R.id.notSuccessful).setEnabled(enabled);
        findViewById(R.id.enhance).setEnabled(enabled);
        findViewById(R.id.missing).setEnabled(enabled);

    }

    /**
     * Sorts the application's status list in place, then walks it once and appends filtered
     * TextContainer rows to aktMarks, which it also returns. A header or middle row is held in
     * refs until a record that passes the filter follows, so headers appear only above matching
     * rows and at most once.
     */
    public ArrayList<TextContainer> buildText(ArrayList<TextContainer> aktMarks) {
        ArrayList<StatusInfo> statusList = getMyApplication().getStatusList();

        // Null person or group sorts as the empty string. Joining with "==" puts a header record
        // before its children, because "Anna==" is a prefix of, and so sorts before, "Anna==Gym".
        if (selectPerson) {
            Collections.sort( statusList, new Comparator<StatusInfo>(){
                public int compare(StatusInfo card1, StatusInfo card2){
                    String db1 = card1.mPerson == null ? "" : card1.mPerson;
                    String db2 = card2.mPerson == null ? "" : card2.mPerson;
                    String db1a = card1.mGruppe == null ? "" : card1.mGruppe;
                    String db2a = card2.mGruppe == null ? "" : card2.mGruppe;

                    return (db1 + "==" + db1a).compareTo(db2 + "==" + db2a);
                }
            });
        } else {
            Collections.sort( statusList, new Comparator<StatusInfo>(){
                public int compare(StatusInfo card1, StatusInfo card2){
                    String db1 = card1.mPerson == null ? "" : card1.mPerson;
                    String db2 = card2.mPerson == null ? "" : card2.mPerson;
                    String db1a = card1.mGruppe == null ? "" : card1.mGruppe;
                    String db2a = card2.mGruppe == null ? "" : card2.mGruppe;

                    // Same key as above with group and person swapped, so each group header comes
                    // first and its persons follow.
                    return (db1a + "==" + db1).compareTo(db2a + "==" + db2);
                }
            });
        }


        if (selectPerson) {
            // Holds the pending row text for levels 0, 1 and 2, indexed by level.
            String[] refs = new String[3];
            for (StatusInfo si : statusList) {
                // Status text: OK with fewer than 3 points gives green "OK (enhance)", OK with 3
                // or more gives bold green OK, -1 points marks missing in blue, and anything else
                // is red not-OK. For example, mOk with 2 points gives the green enhance text
                // followed by " (2)" from the next line.
                String bemerkung = si.mOk ? (si.mPunkte  < 3 ? ": <font color='green'>OK (" + getString(R.string.enhance) + ")</font>" :  ": <font color='green'><b>OK</b></font>") : (si.mPunkte == -1 ? ": <font color='blue'>" + getString(R.string.missing) + "</font>" : ": <font color='red'>" + getString(R.string.noOk) + "</font>");
                bemerkung += si.mPunkte >= 0 ? " (" + si.mPunkte + ")" : "";
                // A record with no group is a person header. It resets the lower slots so middle
                // and detail rows of the previous person cannot be emitted under this one.
                if (si.mGruppe == null) {
                    refs[0] = "<b>" + si.mPerson + "</b>" + (selectLevel == 0 ? bemerkung : "");
                    refs[1] = null;
                    refs[2] = null;
                }
                if (selectLevel >= 1 && si.mPerson != null && si.mGruppe != null && si.mErgebnis == null) {
                    // A middle row gets its status text when level 1 is the deepest shown, or when
                    // its points are -1. So at level 2 a missing group still says missing even
                    // though it has no detail rows.
                    refs[1] = "<i><u>" + si.mGruppe + "</u></i>" +  (selectLevel != 1 && si.mPunkte != -1 ? "" : bemerkung);
                    refs[2] = null;
                }
                // Detail rows carry status text only at level 2, where they are the deepest rows.
                if (selectLevel >= 2 && si.mPerson != null && si.mGruppe != null && si.mErgebnis != null) {
                    refs[2] = "" + si.mDetail + " " + si.mErgebnis +  (selectLevel != 2 ? "" : bemerkung);
                }

                // Filters on the current record's own status. A pending header whose own status
                // fails stays in refs until a later child passes.
                boolean add = false;
                if(successful && si.mOk)
                    add = true;
                if(notSuccessful && !si.mOk && si.mPunkte != -1)
                    add = true;
                if(missing && !si.mOk && si.mPunkte == -1)
                    add = true;
                // This overlaps with successful: an OK record with fewer than 3 points shows if
                // either box is checked.
                if(enhance && si.mOk && si.mPunkte < 3)
                    add = true;

                if(add) {
                    // Emits the pending rows from top to bottom up to the chosen level, clearing
                    // each slot so a header is not repeated for its later children.
                    for(int i = 0; i <= selectLevel; i++) {
                        if(refs[i] != null) {
                            aktMarks.add(new TextContainer(i, "??", refs[i], null));
                            refs[i] = null;
                        }
                    }
                }
            }
        } else {
            String[] refs = new String[3];
            for (StatusInfo si : statusList) {
                String bemerkung = si.mOk ? (si.mPunkte  < 3 ? ": <font color='green'>OK (" + getString(R.string.enhance) + ")</font>" :  ": <font color='green'><b>OK</b></font>") : (si.mPunkte == -1 ? ": <font color='blue'>" + getString(R.string.missing) + "</font>" : ": <font color='red'>" + getString(R.string.noOk) + "</font>");
                // In group mode the level-0 header shows mDetail in brackets instead of the
                // points.
                if (selectLevel == 0)
                    bemerkung += " (" + si.mDetail + ")";
                else
                    bemerkung += si.mPunkte >= 0 ? " (" + si.mPunkte + ")" : "";
                // In group mode the header is the record with no person, and persons become the
                // middle rows.
                if (si.mPerson == null) {
                    refs[0] = "<b>" + si.mGruppe + "</b>" + (selectLevel == 0 ? bemerkung : "");
                    refs[1] = null;
                    refs[2] = null;
                }
                if (selectLevel >= 1 && si.mPerson != null && si.mGruppe != null && si.mErgebnis == null) {
                    refs[1] = "<i><u>" + si.mPerson + "</u></i>" +  (selectLevel != 1 && si.mPunkte != -1 ? "" : bemerkung);
                    refs[2] = null;
                }
                if (selectLevel >= 2 && si.mPerson != null && si.mGruppe != null && si.mErgebnis != null) {
                    refs[2] = "" + si.mDetail + " " + si.mErgebnis +  (selectLevel != 2 ? "" : bemerkung);
                }

                boolean add = false;
                if(successful && si.mOk)
                    add = true;
                if(notSuccessful && !si.mOk && si.mPunkte != -1)
                    add = true;
                if(missing && !si.mOk && si.mPunkte == -1)
                    add = true;
                if(enhance && si.mOk && si.mPunkte < 3)
                    add = true;

                if(add) {
                    for(int i = 0; i <= selectLevel; i++) {
                        if(refs[i] != null) {
                            aktMarks.add(new TextContainer(i, "??", refs[i], null));
                            refs[i] = null;
                        }
                    }
                }
            }
        }

        return aktMarks;
    }

    /**
     * Uses the same sort as buildText but emits every row at or above the chosen level, with no
     * status filter and no pending headers. Its status words are fixed strings, not resources.
     */
    public ArrayList<TextContainer> buildTextOld(ArrayList<TextContainer> aktMarks) {
        ArrayList<StatusInfo> statusList = getMyApplication().getStatusList();

        if (selectPerson) {
            Collections.sort( statusList, new Comparator<StatusInfo>(){
                public int compare(StatusInfo card1, StatusInfo card2){
                    String db1 = card1.mPerson == null ? "" : card1.mPerson;
                    String db2 = card2.mPerson == null ? "" : card2.mPerson;
                    String db1a = card1.mGruppe == null ? "" : card1.mGruppe;
                    String db2a = card2.mGruppe == null ? "" : card2.mGruppe;

                    return (db1 + "==" + db1a).compareTo(db2 + "==" + db2a);
                }
            });
        } else {
            Collections.sort( statusList, new Comparator<StatusInfo>(){
                public int compare(StatusInfo card1, StatusInfo card2){
                    String db1 = card1.mPerson == null ? "" : card1.mPerson;
                    String db2 = card2.mPerson == null ? "" : card2.mPerson;
                    String db1a = card1.mGruppe == null ? "" : card1.mGruppe;
                    String db2a = card2.mGruppe == null ? "" : card2.mGruppe;

                    return (db1a + "==" + db1).compareTo(db2a + "==" + db2);
                }
            });
        }


        if (selectPerson) {
            for (StatusInfo si : statusList) {
                // Only three status cases here: the "OK" text does not separate out fewer than 3
                // points.
                String bemerkung = si.mOk ? ": <font color='green'>OK</font>" : (si.mPunkte == -1 ? ": <font color='blue'>fehlend</font>" : ": <font color='red'>nicht OK</font>");
                bemerkung += si.mPunkte >= 0 ? " (" + si.mPunkte + ")" : "";
                if (si.mGruppe == null) {
                    aktMarks.add(new TextContainer(0, "person", "<b>" + si.mPerson + "</b>" + (selectLevel == 0 ? bemerkung : ""), null));
                }
                if (selectLevel >= 1 && si.mPerson != null && si.mGruppe != null && si.mErgebnis == null) {
                    aktMarks.add(new TextContainer(1, "person", "<i>" + si.mGruppe + "</i>" +  (selectLevel != 1 && si.mPunkte != -1 ? "" : bemerkung), null));
                }
                if (selectLevel >= 2 && si.mPerson != null && si.mGruppe != null && si.mErgebnis != null) {
                    aktMarks.add(new TextContainer(2, "person", "" + si.mDetail + " " + si.mErgebnis +  (selectLevel != 2 ? "" : bemerkung), null));
                }
            }
        } else {
            for (StatusInfo si : statusList) {
                String bemerkung = si.mOk ? ": <font color='green'>OK</font>" : (si.mPunkte == -1 ? ": <font color='blue'>fehlend</font>" : ": <font color='red'>nicht OK</font>");
                if (selectLevel == 0)
                    bemerkung += " (" + si.mDetail + ")";
                else
                    bemerkung += si.mPunkte >= 0 ? " (" + si.mPunkte + ")" : "";
                if (si.mPerson == null) {
                    aktMarks.add(new TextContainer(0, "person", "<b>" + si.mGruppe + "</b>" + (selectLevel == 0 ? bemerkung : ""), null));
                }
                if (selectLevel >= 1 && si.mPerson != null && si.mGruppe != null && si.mErgebnis == null) {
                    aktMarks.add(new TextContainer(1, "person", "<i>" + si.mPerson + "</i>" +  (selectLevel != 1 && si.mPunkte != -1 ? "" : bemerkung), null));
                }
                if (selectLevel >= 2 && si.mPerson != null && si.mGruppe != null && si.mErgebnis != null) {
                    aktMarks.add(new TextContainer(2, "person", "" + si.mDetail + " " + si.mErgebnis + (selectLevel != 2 ? "" : bemerkung), null));
                }
            }
        }

        return aktMarks;
    }


    /**
     * Sets up the menu, title and background, then syncs each control with the loaded field and
     * attaches listeners. Each listener updates the field, saves it, counts down the allowance and
     * re-renders.
     */
    public void initView(Bundle savedInstanceState) {


        setMenu(1, null, R.drawable.help, R.id.help);
        setMenu(2, null, R.drawable.ic_print, R.id.print);

        registerForContextMenu(R.menu.examiner_menu);

        setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.showstatus_title)));

        // Turns off three display options that the field names suggest belong to the shared
        // overview base.
        showStatus = false;
        useHiddenState = false;
        historyBkgrnd = false;

        findViewById(R.id.background00).setVisibility(View.VISIBLE);

        // The two radio buttons mirror selectPerson; only the checked one reflects the stored
        // choice.
        if(selectPerson)
            ((RadioButton) findViewById(R.id.person_select)).setChecked(true);
        else
            ((RadioButton) findViewById(R.id.group_select)).setChecked(true);

        findViewById(R.id.person_select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPerson = true;
                updatePreference("statusOverviewPerson", selectPerson);
                decLiteCounter();
                updateContent();
            }
        });
        findViewById(R.id.group_select).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectPerson = false;
                updatePreference("statusOverviewPerson", selectPerson);
                decLiteCounter();
                updateContent();
            }
        });

        ((CheckBox) findViewById(R.id.enhance)).setChecked(enhance);
        findViewById(R.id.enhance).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enhance = ((CheckBox) v).isChecked();
                updatePreference("statusOverviewEnhance", enhance);
                decLiteCounter();
                updateContent();
            }
        });
        ((CheckBox) findViewById(R.id.notSuccessful)).setChecked(notSuccessful);
        findViewById(R.id.notSuccessful).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                notSuccessful = ((CheckBox) v).isChecked();
                updatePreference("statusOverviewNotSuccessful", notSuccessful);
                decLiteCounter();
                updateContent();
            }
        });
        ((CheckBox) findViewById(R.id.successful)).setChecked(successful);
        findViewById(R.id.successful).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                successful = ((CheckBox) v).isChecked();
                updatePreference("statusOverviewSuccessful", successful);
                decLiteCounter();
                updateContent();
            }
        });
        ((CheckBox) findViewById(R.id.missing)).setChecked(missing);
        findViewById(R.id.missing).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                missing = ((CheckBox) v).isChecked();
                updatePreference("statusOverviewMissing", missing);
                decLiteCounter();
                updateContent();
            }
        });

        ((Spinner) findViewById(R.id.level_select)).setSelection(selectLevel);
        ((Spinner) findViewById(R.id.level_select)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner position is used directly as selectLevel, so the spinner must offer
            // exactly levels 0, 1 and 2 in that order.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The selected position is the hierarchy level to show
                selectLevel = pos;
                updatePreference("statusOverviewHier", selectLevel);
                decLiteCounter();
                updateContent();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
}

    /**
     * commit writes synchronously, so the new value is stored before the re-render starts.
     */
    protected void updatePreference(String key, boolean newVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, newVal);
        editor.commit();
    }

    protected void updatePreference(String key, int newVal) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, newVal);
        editor.commit();
    }


    /**
     * Disables the controls so no new change can start while a render is running. The task turns
     * them back on when it finishes, subject to the counter.
     */
    protected void updateContent() {
        setControllsEnabled(false);
        new StatusOverviewActivity.LongOperationShowText(this).execute((Context) this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.examiner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onOptionsItemIdSelected(int id) {
        // Help opens an HTML dialog and print goes to doWebViewPrint. The method returns true for
        // every id, including ones it does not handle.
        if(id == R.id.help) {
                getMyApplication().showHtmlDialog(this, getString(R.string.help_16_text));
        } else if(id == R.id.print) {
            doWebViewPrint();
        }
        return true;
    }

    /**
     * Shows a progress dialog titled with the status title and then renders on the UI thread.
     */
    class LongOperationShowText extends LongOperation {

        public LongOperationShowText(StatusOverviewActivity st, String... texts) {
            super(st, texts);
            // Set in the constructor, before execute calls onPreExecute, so the dialog uses this
            // title instead of the exam_import default.
            stringId = R.string.showstatus_title;
        }

        @Override
        protected String doInBackground(final Context... params)
        {
            // The rendering and control changes touch views, so they are posted to the UI thread.
            // The background method returns right after posting them.
            runOnUiThread(new Runnable() {
                public void run() {
                    showText();
                    // The controls are re-enabled only while allowance remains or the feature is
                    // present. This keeps the lock that decLiteCounter applied once the counter
                    // reached 0.
                    if(!hasFeature("statusoverview")) {
                        if (getMyApplication().liteExaminerCounter <= 0)
                            setControllsEnabled(false);
                        else
                            setControllsEnabled(true);
                    } else {
                        setControllsEnabled(true);
                    }
                }
            });

            return "";
        }
    }

/**
 * AsyncTask base that manages a spinner progress dialog around the work of a subclass. Being an
 * inner class, it builds the dialog on the enclosing activity.
 */
abstract class LongOperation extends AsyncTask<Context, String, String> {

    String[] texts;
    ProgressDialog myProgressDialog;
    /**
     * Resource id of the dialog message; subclasses overwrite it in their constructor.
     */
    int stringId = R.string.exam_import;

    public LongOperation(StatusOverviewActivity st, String... par) {
        texts = par;
    }

    /**
     * Clears the field after dismissing, so a repeated post-execute call cannot dismiss the dialog
     * twice.
     */
    @Override
    protected void onPostExecute(String result) {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
            myProgressDialog = null;
        }
    }


    @Override
    protected void onPreExecute() {

        myProgressDialog = new ProgressDialog(StatusOverviewActivity.this);
        myProgressDialog.setCancelable(true);
        myProgressDialog.setCanceledOnTouchOutside(false);
        // Cancelling only closes the dialog: the listener is empty and the task is not cancelled.
        myProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });

        myProgressDialog.setMessage(getString(stringId));
        myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        myProgressDialog.setProgress(0);
        myProgressDialog.show();

    }

}

}
