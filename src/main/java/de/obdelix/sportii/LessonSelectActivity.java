package de.obdelix.sportii;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.util.ArrayList;

/**
 * weiterfuehrend definierte Klasse, fuer die Auswahl/ Abwahl von Einheiten.
 */
public class LessonSelectActivity extends MyActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener {
    /**
     * itemSel names the state being edited: "HIDDEN" by default, or the upper-cased selector from
     * the application, e.g. "DIA". It is also part of every settings key.
     */
    String				itemSel;
    ArrayList<String>	names;
    /**
     * names and objects are filled together, so list position n always shows objects.get(n).
     * lessonCount counts only elements whose class is exactly Lesson.
     */
    ArrayList<SportyElement>	objects;
    int					lessonCount;

    public LessonSelectActivity() {
        super();
        lessonCount = 0;
        itemSel = "HIDDEN";

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lessonselect);
        getMyApplication().setLanguage(this);
        setTitle(Html.fromHtml(getMyApplication().getAppTitle(0)));
        names = new ArrayList<String>();
        objects = new ArrayList<SportyElement>();
        // falls man die DIA-Daten nimmt, kurzer Hinweis dazu...
        itemSel = getMyApplication().getItemSelector().toUpperCase();
        // itemSel was upper-cased, so the "HIDDEN" and "DIA" comparisons ignore the case of the
        // stored selector.
        if ("DIA".equals(itemSel)) {
            Toast.makeText(this, getString(R.string.gui_sell_entries1), Toast.LENGTH_SHORT)
                    .show();
        }

        getMyApplication().selectedProgram().collectLessons(false, names, objects, itemSel);

        ListView list = (ListView) findViewById(R.id.lessons);
        list.setAdapter(
                new SelectAdapter(this, R.layout.inoutselectitem, names));

        list = (ListView) findViewById(R.id.lessons);
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (getMyApplication().isInputEnabled()) {
            list.setOnItemClickListener(this);
        }
        // Abhakbox entsprechend mancher Eigenschaften setzen:
        int ix = 0;
        for (SportyElement obj : objects) {
            if (obj.getClass() == Lesson.class) {
                lessonCount++; // Anzahl aller Einheiten
            }
            // Checkbox ix belongs to objects.get(ix). This relies on the adapter holding names in
            // the same order.
            if (obj.is(itemSel)) {
                list.setItemChecked(ix, true);
            } else {
                list.setItemChecked(ix, false);
            }
            ix++;
        }

        // Auswahl der Wettbewerbe
        Spinner s = (Spinner) findViewById(R.id.contest);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.startspinnerlayout );
        spinnerArrayAdapter.setDropDownViewResource(R.layout.startspinnerlayoutrow);
        int cti = 0;
        // This is the key of the remembered contest, e.g. "selcontestHIDDENids(7)" for program id
        // 7. If it is missing, c2 is null, no contest matches and the spinner stays at entry 0.
        String c2 = (String) getMyApplication().selectedPerson().getSettings().get("selcontest" + itemSel + "ids(" +
                getMyApplication().selectedProgram().getId() + ")");
        int selectedIndex = -1; // deutet spaeter bei -1 darauf hin, dass nicht gefunden
        // Only contests that fit the person's sex and age are listed. cti counts just those, so
        // contest n sits at spinner position n+1, behind the individual-selection entry. If none
        // fit, not even that entry is added and the spinner is hidden below.
        for (Program.Contest ct : getMyApplication().selectedProgram().getContests()) {
            if (ct.check(getMyApplication().selectedPerson().isMale(),
                    getMyApplication().selectedPerson().getAge(getMyApplication().selectedProgram().getAgeMode(),
                            getMyApplication().getToday()))) {

                if (cti == 0) // Initialisierung als Auswahl einfach aufzunehmen
                {
                    spinnerArrayAdapter.add(getString(R.string.individualselection));
                }
                spinnerArrayAdapter.add(getMyApplication().selectedProgram().getTranslation(ct.getName()));
                if (ct.getName().equals(c2)) {
                    // Eintrag 0 ist die Individualauswahl
                    selectedIndex = cti + 1;
                }
                cti++;
            }
        }
        s.setAdapter(spinnerArrayAdapter);
        // The listener is registered before the restored selection is set, so onItemSelected may
        // also run for that selection and apply the contest again.
        s.setOnItemSelectedListener(this);

        // Spinner auf gespeicherten Eintrag setzen, falls gefunden
        if(selectedIndex != -1) {
            s.setSelection(selectedIndex);
        }
        // falls das Programm keine Wettbewerbe enthaelt...
        if (spinnerArrayAdapter.isEmpty()) {
            s.setVisibility(View.GONE);
        }
        // Information zum Sinn des Programms (Auswahl kopierte vs. zu versteckender Einheiten)
        if ("HIDDEN".equals(itemSel)) {
                ((TextView) findViewById(R.id.infotext)).setText(getText(R.string.hideselected));
        } else {
                ((TextView) findViewById(R.id.infotext)).setText(getText(R.string.showselected));
        }

    }

    /**
     * The result must be set before super.onBackPressed finishes the activity.
     */
    @Override
    public void onBackPressed() {

        setResult(RESULT_OK);
        super.onBackPressed();
    }

    public boolean onKeyDownXXX(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The Item at position i is the selected one
     */
    @Override
    public void onItemClick(AdapterView<?> adtView, View adtItemView, int i, long l) {
        // Durch eigenmaechtige Auswahl wird das Spinnerfeld auf Standardstatus gesetzt, damit dort
        // ersichtlich wird,
        // dass die Spinnerauswahl ausgeloet war.
        ((Spinner) findViewById(R.id.contest)).setSelection(0);

        // das erste Element wird beim Ausblenden nie markiert
        if (i == 0 && "HIDDEN".equals(itemSel)) {
            // In HIDDEN mode position 0 can never be marked. The refresh loop below then clears
            // its checkbox as well.
            objects.get(i).setItemState(itemSel, false);
        }
        // sonst einfach die Anzeige verwenden.
        else {
            objects.get(i).setItemState(itemSel, ((ListView) findViewById(R.id.lessons)).isItemChecked(i));
        }

        // ermittle Anzahl der angeklickten Einheiten
        int count = 0;
        // count already includes the click just made. With 5 lessons and 4 already hidden, hiding
        // the fifth gives count 5 == lessonCount.
        for (SportyElement obx : objects) {
            if ((obx.getClass() == Lesson.class) && obx.is(itemSel)) {
                count++; // automatisch fuer alle angeklickten Einheiten
            }
        }

        // Sonderbehandlung, falls alle Einheiten angeklickt wurden --- "HIDDEN" = ausgeblendet
        if ("HIDDEN".equals(itemSel) && count == lessonCount) {
            // Hiding every lesson is refused: the click is undone, a dialog explains why, and
            // nothing is stored.
            objects.get(i).setItemState(itemSel, false); // das letzte bleibt unangetonte
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.gui_sell_entries2));
            builder.setNeutralButton(getString(R.string.dia_ok), null);
            builder.show();
            ((ListView) findViewById(R.id.lessons)).setItemChecked(i, false);
        } else { //im Normalfall wird abgespeichert

            // Liste der gewaehlten Einheiten erzeugen
            ArrayList<Integer> lists = new ArrayList<>();
            // Ids of marked lessons are stored under itemSel + "ids(" + program id + ")", e.g.
            // "DIAids(7)".
            for (SportyElement obx : objects) {
                if (obx.is(itemSel) && (obx.getClass() == Lesson.class)) {
                    lists.add(((Lesson) obx).getId());
                }
            }
            // Liste der Einheiten in den Eigenschaften (der Person) speichern
            getMyApplication().selectedPerson().addSetting(
                    itemSel + "ids(" +
                            getMyApplication().selectedProgram().getId() + ")",
                    lists);

            getMyApplication().storeSettingsForSelectedPerson(getMyApplication().selectedPerson());
            if ("HIDDEN".equals(itemSel)) {
                // Hidden states change what is displayed, so the display list is rebuilt.
                getMyApplication().recreateDisplayList();
            }
            // nur fuer DIA steht die Info bereits in ids... uebernehmen
            if ("DIA".equals(itemSel)) {
                getMyApplication().selectedProgram().setItemState(itemSel, getMyApplication().selectedPerson());
            }


            // Anzeiger im Einheitenmenue aktualisieren
            objects = new ArrayList<SportyElement>();
            // The list is read again from the program. Later clicks index into this new list, so
            // collectObjects must yield the same order as collectLessons did.
            getMyApplication().selectedProgram().collectObjects(objects);
            int ix = 0;
            for (SportyElement obj : objects) {
                ((ListView) findViewById(R.id.lessons)).setItemChecked(ix, obj.is(itemSel));
                ix++;
            }

            // Anzeigen der Anzahl der ausgewaehlten Einheiten per Toast
            Toast toast = Toast.makeText(getApplicationContext(), "" + count + " " +
                            (count == 1 ? getString(R.string.gui_sell_entries3) : getString(R.string.gui_sell_entries4)),
                    Toast.LENGTH_SHORT);
            // A count of 1 uses the entries3 text; any other count, including 0, uses entries4.
            toast.show();
        }
    }

    /**
     * Applies a contest. Its lessons become marked, or in HIDDEN mode all other lessons become
     * hidden, and the result is stored like a manual selection.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        String selectedItem = adapterView.getSelectedItem() + "";
        /* i == 0 entspricht der Auswahl Individualeinheiten (!) */
        if (i == 0) {
            // Position 0 is the individual selection. It is also reached when a click resets the
            // spinner. Only its label is stored as the chosen contest; lesson states stay
            // unchanged.
            getMyApplication().selectedPerson().addSetting("selcontest" + itemSel + "ids(" + getMyApplication().selectedProgram().getId() + ")", selectedItem);
            getMyApplication().storeSettingsForSelectedPerson(getMyApplication().selectedPerson());
            return;
        }
        // Wettbewerb im Einheitenmenue nur fuer Einheiten sinnvoll, nicht fuer andere Elemente
        Program.Contest ct = getMyApplication().selectedProgram().getContest(selectedItem,
                getMyApplication().selectedPerson().isMale(),
                getMyApplication().selectedPerson().getAge(getMyApplication().selectedProgram().getAgeMode(),
                        getMyApplication().getToday()));
        // Commas on both sides make contains match whole ids only. With ids "3,12" the text is
        // ",3,12,", and ",1," is not found inside 12.
        String ids = "," + ct.getIds() + ",";
        objects.get(0).setItemState(itemSel, false); // 1. Item setzen auf false!
        // In HIDDEN mode the test is inverted: lessons outside the contest get state true, i.e.
        // are hidden. Otherwise lessons inside the contest are marked.
        boolean positiveLogic = !"HIDDEN".equals(itemSel); // bei "HIDDEN" setzt man
        // false, sonst true!,
        for (SportyElement obj : objects) {
            // Only exact Lesson instances are compared. A lesson without an "id" property is
            // looked up as "XXX".
            if ((obj.getClass() == Lesson.class) && (ids.contains(","
                    + ((Lesson) obj).getProperties().getStringProperty("id", "XXX") + ",") == positiveLogic)) {
                obj.setItemState(itemSel, true);
            }

        }
        // Liste der angeklickten Einheiten erzeugen:
        ArrayList<Integer> alist = new ArrayList<>();
        for (SportyElement obx : objects) {
            if (obx.is(itemSel) && (obx.getClass() == Lesson.class)) {
                alist.add(((Lesson) obx).getId());
            }
        }
        // Speichern der Liste
        getMyApplication().selectedPerson().addSetting(itemSel + "ids(" +
                        getMyApplication().selectedProgram().getId() + ")",
                alist);
        // Speichern des Sets
        getMyApplication().selectedPerson().addSetting("selcontest" + itemSel + "ids(" + getMyApplication().selectedProgram().getId() + ")", ct.getName());

        getMyApplication().storeSettingsForSelectedPerson(getMyApplication().selectedPerson());
        // Umschreiben in die Sichtbarkeit
        if ("HIDDEN".equals(itemSel)) {
            getMyApplication().recreateDisplayList();
        }
        // nur fuer DIA steht die Info bereits in ids.., uebernehmen
        if ("DIA".equals(itemSel)) {
            getMyApplication().selectedProgram().setItemState(itemSel, getMyApplication().selectedPerson());
        }
        // Anzeiger aktualisieren, Toast-Anzeige unterdruecken
        objects = new ArrayList<SportyElement>();
        // This is the same refresh as after a click, without the toast.
        getMyApplication().selectedProgram().collectObjects(objects);
        int ix = 0;
        for (SportyElement obj : objects) {
            ((ListView) findViewById(R.id.lessons)).setItemChecked(ix, obj.is(itemSel));
            ix++;
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public boolean onOptionsItemIdSelected(int item) {
        return false;
    }
}
