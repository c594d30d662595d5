/*
 * Shows a printable overview of one program's lessons for a chosen sex, age and name, by appending
 * TextContainer entries that the inherited overview code displays. The three chosen values come,
 * in order of precedence, from saved instance state, from intent extras when the "extern" flag is
 * set, or from the selected person. buildText either uses the selected program as it is, or loads
 * a fresh Program for the chosen age and sex when the name starts with the gui_ov1_short string.
 * The options menu lets the user pick another age and sex in a dialog, or return to the person's
 * own data, and each choice redraws through showText.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Definiert die Uebersicht ueber die vorhandenen (und die versteckten) Einheiten, deren Anzeiger
 * und weitere Eigenschaften wie beispielsweise Punkte darstellt
 *
 * Zugriff von extern auf dieses Objekt via die Uebergabe von male/age/name und Freischalten extern
 */
public class LessonsOverviewActivity extends OverviewActivity {
	
	/**
	 * 1 means male and 0 female; it is kept as an int so it fits the Bundle. The defaults 1 and 18
	 * apply only when no extra or saved state overrides them.
	 */
	private int 	select_male = 1;
	private int 	select_age = 18;
	
	/**
	 * Besides being printed, the name chooses the branch in buildText: a name starting with the
	 * gui_ov1_short string switches to a freshly loaded program.
	 */
	private String 	select_name = "";
	/**
	 * When true, the intent extras win over the selected person both in initView and in the
	 * selected_person_selection menu item.
	 */
	private boolean externSet = false; //zeigt an, ob Daten via intent uebetragen wurden
	/**
	 * Kept as a field because the positive-button listener reads this dialog's spinners after it
	 * was created.
	 */
	Dialog sexAgeSelect;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The mode and the intent values are set before the inherited onCreate runs, so they are
		// already in place when it proceeds.
		viewmode = OVERVIEWMODE_NORMAL;
		// Intent ermoeglicht Uebergabe von Geschlecht, Alter und Name
		select_male = getIntent().getBooleanExtra("male", select_male == 1) ? 1 : 0;
		select_age = getIntent().getIntExtra("age", select_age);
		select_name = getIntent().getStringExtra("name");
		externSet = getIntent().getBooleanExtra("extern", externSet);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lessons_select, menu);
		return true;
	}
	
   @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	   //Speicherung der intern geaenderten Eintraege
    	super.onSaveInstanceState(savedInstanceState);
    	// Saving the values lets initView restore a dialog choice after the activity is recreated,
    	// ahead of the intent extras and the person.
    	savedInstanceState.putInt("male", select_male);
    	savedInstanceState.putInt("age", select_age);
    	savedInstanceState.putString("name", select_name);
    }
       
    @Override
    public void onReceive(Context context, Intent intent) {
		// Only logs the broadcast action; nothing else is done with the intent.
		System.err.println(""+intent.getAction());
	}

    /**
     * Sammelt die lessonOverView-Informationen und laeuft gleich durch alle verhandenen Einheiten.
     */

    @Override
    public ArrayList<TextContainer> buildText(ArrayList<TextContainer> rt) {
        // Passed to getLessonsText; afterwards its keys are read as target names for the target
        // and info blocks.
        Hashtable<String, String> targetList = new Hashtable<String, String>();

        // Normal case: the selected program with its state sign, showing status and hidden state
        // as the inherited flags say, and points only when the program property hasPoints is 1.
        if (!select_name.startsWith(getString(R.string.gui_ov1_short))) {
            // Ueberschrift
            rt.add(new TextContainer(0, null, "<u><b>" + getMyApplication().selectedProgram().getStateSign() +
                    getMyApplication().selectedProgram().getCompleteDisplayInfo(0) + "</b></u>",
                    getMyApplication().selectedProgram()));
            // Daten (male, age, name) hinzufuegen
            rt.add(new TextContainer(0, null,
                    "<b><i>" + select_name +
                            " (" + (select_male == 1 ? getString(R.string.person_male_short) : getString(R.string.person_female_short)) + ", " + select_age + ")</i></b>",
                    null));
            // Text fuer eigentliche Person generieren
            getMyApplication().getLessonsText(rt, getMyApplication().selectedProgram(), true, true, 8888,
                    false, showStatus, useHiddenState, targetList, getMyApplication().selectedProgram().getProperty().getIntProperty("hasPoints", 0) == 1, getMyApplication().selectedProgram());

        } else {
            // A new Program with the same id, name and properties is loaded completely (languages,
            // properties, reports, translation language) and then given lessons for select_age and
            // the chosen sex, so the list reflects that age and sex rather than the person's own.
            Program p = new Program(getMyApplication().selectedProgram().getId(),
                    getMyApplication().selectedProgram().getName(), getMyApplication().selectedProgram().getProperty().getProperty(), getMyApplication());
            getMyApplication().loadProgramLanguages(p);
            getMyApplication().loadProgramProps(p);
            getMyApplication().loadProgramReports(p);
            p.setTranslationLanguage(getString(R.string.language_indicator));

            getMyApplication().loadLessons(p, getMyApplication().selectedProgram(), select_age, select_male == 1 ? true : false,
                    0, getMyApplication().selectedPerson(), null);


            rt.add(new TextContainer(0, null, "<u><b>" + p.getDisplayName() + "</b></u>", p));
            rt.add(new TextContainer(0, null,
                    "<b><i>" + select_name +
                            " (" + (select_male == 1 ? getString(R.string.person_male_short) : getString(R.string.person_female_short)) + ", " + select_age + ")</i></b>",
                    null));

            // For the loaded program, status, hidden state and points are all switched off.
            getMyApplication().getLessonsText(rt, p, true, true, 8888, false, false, false, targetList, false, p);
        }

        // weiterer Zusatzanzeige-Block...
        if(!select_name.startsWith(getString(R.string.gui_ov1_short))) {
            // The hidden legend is added only in the normal branch, because the other branch shows
            // no hidden state.
            rt.add(new TextContainer(0, null, null, null));
            if (!useHiddenState) {
                rt.add(new TextContainer(0, "<img src='hidden.png'>", getString(R.string.gui_marked_hidden),
                        null));
            } else {
                rt.add(new TextContainer(0, null, getString(R.string.gui_hidden_exercise), null));
            }
        }
        // Hashtable keys come in no fixed order; sorting them prints the targets alphabetically,
        // e.g. keys "B" and "A" give A first.
        ArrayList<String> ztl = new ArrayList<String>(); //zu druckende Zieleliste
        Enumeration<String> enu = targetList.keys();
        while (enu.hasMoreElements()) ztl.add(enu.nextElement());
        Collections.sort(ztl);
        for(String z: ztl)
        {
            // Keys without a Targetting object add nothing to this block.
            Targetting t = getMyApplication().selectedProgram().getTargetting(z);
        if(t != null)
        {
            rt.add(new TextContainer(0,null,null,null));
            // The sex for the target text is select_male, like the lessons shown above.
            rt.add(new TextContainer(0, "<img src='target.png'>",
                    "<i>" + z + ") - " + t.getInfoText(true, this, getMyApplication().selectedProgram(), getMyApplication().selectedPerson(),
                    getMyApplication().getToday(), select_male == 1) + "</i>",
                    null));
            }
        }
        // An info text is skipped when it is empty or equals the gui_no_info placeholder string.
        String doNotPrintInfos = getString(R.string.gui_no_info);
        for(String z: ztl)
        {
        String info = getMyApplication().selectedProgram().getInfo(z);
         if(!"".equals(info) && !doNotPrintInfos.equals(info))
            {
            rt.add(new TextContainer(0,null,null,null));
            rt.add(new TextContainer(0, "<img src='info.png'>",
                    "<i>" + z + ") - " + info + "</i>",
                    null));
            }
        }
        // Anmerkung als Absatz
        rt.add(new TextContainer(0, null, null, null));
        // The description always comes from the selected program, even when the lessons above came
        // from the loaded copy.
        rt.add(new TextContainer(0, null,  getMyApplication().selectedProgram().getDescription(), null));

        return rt;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onOptionsItemIdSelected(int id) {
        // Every id, including ones not matched below, is reported as handled.
        switch (id) {
            case R.id.age_sex_selection:
                LayoutInflater li = LayoutInflater.from(this);
                View sexAge = li.inflate(R.layout.spinner2, null);
                // The dialog title is a fixed German string, not a resource.
                sexAgeSelect = new AlertDialog.Builder(this).setTitle("Daten auswählen")
                        .setView(sexAge).setPositiveButton(getString(R.string.dia_select),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Spinner s = (Spinner) sexAgeSelect.findViewById(R.id.spinner1);
                                        String selectedItem = (String) s.getSelectedItem();
                                        // Each entry is the decimal string of its position, so
                                        // parsing it gives the age directly.
                                        select_age = Integer.parseInt(selectedItem);
                                        s = (Spinner) sexAgeSelect.findViewById(R.id.spinner2);
                                        selectedItem = (String) s.getSelectedItem();
                                        // Picking a sex also replaces the name with the gui_ovm or
                                        // gui_ovf label, and buildText then tests that label
                                        // against the gui_ov1_short prefix.
                                        if (getString(R.string.male).equals(selectedItem)) {
                                            select_male = 1;
                                            select_name = getString(R.string.gui_ovm);
                                        } else {
                                            select_male = 0;
                                            select_name = getString(R.string.gui_ovf);
                                        }
                                        showText();
                                    }
                                }).setNegativeButton(getString(R.string.dia_cancel), null).create();
                // The spinners are looked up only after show(), once the dialog's content view is
                // in place.
                sexAgeSelect.show();
                // Bauen des Spinnerfelds mit den Altersangaben (0 bis 100)
                Spinner s = (Spinner) sexAgeSelect.findViewById(R.id.spinner1);
                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                        android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                for (int i = 0; i <= 100; i++) {
                    spinnerArrayAdapter.add("" + i);
                }
                s.setAdapter(spinnerArrayAdapter);
                // Position i holds the string of i, so the current age is preselected by index,
                // e.g. age 18 at position 18.
                s.setSelection(select_age);
                // Bauen des Spinnerfelds mit Maennern, Frauen
                s = (Spinner) sexAgeSelect.findViewById(R.id.spinner2);
                spinnerArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerArrayAdapter.add(getString(R.string.male));
                spinnerArrayAdapter.add(getString(R.string.female));
                s.setAdapter(spinnerArrayAdapter);
                // Male sits at position 0 and female at 1, matching the order of the two add
                // calls.
                s.setSelection(select_male == 1 ? 0 : 1);
                break;
            case R.id.print:
                doWebViewPrint();
                break;
            case R.id.selected_person_selection:
                // Discards any dialog choice and goes back to the externally passed values or,
                // without them, to the selected person.
                if(externSet) {
                    // Umsetzung externer Daten (male, age, name)
                    select_male = getIntent().getBooleanExtra("male", select_male == 1) ? 1 : 0;
                    select_age = getIntent().getIntExtra("age", select_age);
                    select_name = getIntent().getStringExtra("name");
                } else {
                    // eigene Daten (male, age, name) uebernehmen
                    select_age = getMyApplication().selectedPerson().getAge(getMyApplication().selectedProgram().getAgeMode(),
                            getMyApplication().getToday());
                    select_male = getMyApplication().selectedPerson().isMale() ? 1 : 0;
                    select_name = getMyApplication().selectedPerson().getName();
                }
                showText();
                break;
        }
        return true;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Slot 0 gets only an icon and slot 1 the print action, which onOptionsItemIdSelected
        // handles.
        setMenu(0, null, R.drawable.menu_unselected, 0);
        setMenu(1, null, R.drawable.ic_print, R.id.print);
        registerForContextMenu(R.menu.lessons_select);
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.lessons_overview)));

        // falls noetig, erzeugen der Instanzvariablen select_male, select_age und select_name
        if ((savedInstanceState != null) && savedInstanceState.containsKey("male")) {
            select_male = savedInstanceState.getInt("male");
        } else if (externSet) {
            select_male = getIntent().getBooleanExtra("male", select_male == 1) ? 1 : 0;
        } else {
            select_male = getMyApplication().selectedPerson().isMale() ? 1 : 0;
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey("age")) {
            select_age = savedInstanceState.getInt("age");
        } else if (externSet) {
            select_age = getIntent().getIntExtra("age", select_age);
        } else {
            // The person's age is computed with the program's age mode and today's date, the same
            // way as in the selected_person_selection case.
            select_age = getMyApplication().selectedPerson().getAge(getMyApplication().selectedProgram().getAgeMode(),
                    getMyApplication().getToday());
        }
        if ((savedInstanceState != null) && savedInstanceState.containsKey("name")) {
            select_name = savedInstanceState.getString("name");
        } else if (externSet) {
            select_name = getIntent().getStringExtra("name");
        } else {
            select_name = getMyApplication().selectedPerson().getName();
        }
    }
}
