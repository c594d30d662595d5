/*
 * Lets the user enter a result for the selected lesson in eight character slots. Each slot is a
 * TextView with an increment and a decrement button, linked to it by a shared index in buttonsi,
 * buttonsd and textView. The constructor copies the lesson's target text and check type, init sets
 * the layout, and onClick on the ownvalue view wires the buttons and lays the slots out from the
 * target. Each press steps one slot through incText or decText. checkSuccess then joins all slots
 * and checks them against the target, and every slot turns green on success or red otherwise.
 */
package de.obdelix.sportii;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

public class EnterValuesMultiDialog extends Dialog {


    /**
     * Held as the plain Application type and cast to SportyApplication wherever lesson data is
     * read.
     */
    private Application myApplication;

    /**
     * Selects the test in checkSuccess. With 0 the entry must not exceed the target, with 1 it
     * must reach it, and with 2 the text must contain ": bestanden!". With 3 or any other value
     * every entry passes.
     */
    private int dialogCheckType;
    /**
     * Starts as the lesson target; onClick rewrites it into the padded form that checkSuccess
     * compares against.
     */
    private String dialogTarget;
    private String lessonTarget;

    /**
     * Index t of buttonsi, buttonsd and textView belongs to one slot, and all three arrays need
     * eight entries because every loop runs t from 0 to 7.
     */
    private int[] buttonsi = {
            R.id.empty, R.id.iv_chg, R.id.iv_del,
            R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8};
    private int[] buttonsd = {
            R.id.button1d, R.id.button2d, R.id.button3d,
            R.id.button4d, R.id.button5d, R.id.button6d, R.id.button7d, R.id.button8d};
    private int[] textView = {
            R.id.textView1, R.id.textView2, R.id.textView3,
            R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8};
    private View content;

    /**
     * Needs a selected lesson in the application; its target and type are read only here, so later
     * selection changes do not reach this dialog.
     */
    protected EnterValuesMultiDialog(Context context, Application myApplication) {
        super(context);
        this.myApplication = myApplication;
        lessonTarget = getMyApplication().getSelectedLesson().getTarget();
        dialogTarget = lessonTarget;
        dialogCheckType = getMyApplication().getSelectedLesson().getTargetType();
    }

    public void prepareXXXXX() {
        setTitle("Wert 1/4");
    }

    /**
     * Must run before onClick, since every slot, button and the ownvalue view are looked up in the
     * layout set here.
     */
    public void init(String title) {

        setContentView(R.layout.entervaluemulti);
        setTitle(title);

    }

    private SportyApplication getMyApplication() {
        return (SportyApplication) myApplication;
    }

    /**
     * Does nothing unless v is the ownvalue view; a repeat call re-wires the listeners and
     * rebuilds the slots from lessonTarget.
     */
    public void onClick(View v) {
        if (v == findViewById(R.id.ownvalue)) {
            final View.OnClickListener incList = new View.OnClickListener() {

                // Only the slot whose button matched changes, but checkSuccess rereads all eight
                // slots from the views, so one wrong slot turns the whole value red.
                public void onClick(View v) {
                    String newtext = "";
                    for (int t = 0; t <= 7; t++) {
                        if (v.getId() == buttonsi[t]) {
                            String textdummy = ((TextView) findViewById(textView[t])).getText().toString();
                            newtext = incText(textdummy, t);
                            ((TextView) findViewById(textView[t])).setText(newtext);
                        }
                        ;
                    }
                    ;

                    if (checkSuccess(newtext)) {
                        for (int t = 0; t <= 7; t++) {
                            ((TextView) findViewById(textView[t])).setTextColor(Color.GREEN);
                        }
                    } else {
                        for (int t = 0; t <= 7; t++) {
                            ((TextView) findViewById(textView[t])).setTextColor(Color.RED);
                        }
                    }
                }
            };
            final View.OnClickListener decList = new View.OnClickListener() {

                public void onClick(View v) {
                    String newtext = "";
                    for (int t = 0; t <= 7; t++) {
                        if (v.getId() == buttonsd[t]) {
                            String textdummy = ((TextView) findViewById(textView[t])).getText().toString();
                            newtext = decText(textdummy, t);
                            ((TextView) findViewById(textView[t])).setText(newtext);
                        }
                        ;
                    }
                    ;

                    if (checkSuccess(newtext)) {
                        for (int t = 0; t <= 7; t++) {
                            ((TextView) findViewById(textView[t])).setTextColor(Color.GREEN);
                        }
                    } else {
                        for (int t = 0; t <= 7; t++) {
                            ((TextView) findViewById(textView[t])).setTextColor(Color.RED);
                        }
                    }
                }
            };

            // Every slot starts green; the layout step below may hide some of them again.
            for (int t = 0; t <= 7; t++) {
                Button btsi = (Button) findViewById(buttonsi[t]);
                btsi.setOnClickListener(incList);
                Button btsd = (Button) findViewById(buttonsd[t]);
                btsd.setOnClickListener(decList);
                ((TextView) findViewById(textView[t])).setTextColor(Color.GREEN);
            }
            ;
            // Reset from lessonTarget so a repeated call does not prepend a second blank.
            dialogTarget = lessonTarget;
            // Needs a non-empty target. A numeric target is cut at its first space and given a
            // leading blank slot. Example: "12:30 min" becomes " 12:30", filling slots with " ",
            // "1", "2", ":", "3", "0", while slots 6 and 7 read padding and are removed.
            if (Character.isDigit(dialogTarget.charAt(0))) {
                if (dialogTarget.contains(" ")) {
                    dialogTarget = dialogTarget.substring(0, dialogTarget.indexOf(" "));
                }
                // leading blank slot for the first position
                dialogTarget = " " + dialogTarget;
                // Ten spaces of padding let charAt(t) reach index 7 even for short targets; padded
                // positions land in the last branch and vanish.
                String textpuffer = dialogTarget + "          ";
                for (int t = 0; t <= 7; t++) {
                    char tginc = textpuffer.charAt(t);
                    if (('0' <= tginc && tginc <= '9') || t == 0) {
                        ((TextView) findViewById(textView[t])).setText(dialogTarget.substring(t, t + 1));
                    } else {
                        // Separators keep their character, but their buttons turn INVISIBLE
                        // instead of GONE, so the row keeps its width and the separator cannot be
                        // changed.
                        if (",:".indexOf(tginc) >= 0) {
                            ((TextView) findViewById(textView[t])).setText(dialogTarget.substring(t, t + 1));
                            findViewById(buttonsi[t]).setVisibility(View.INVISIBLE);
                            findViewById(buttonsd[t]).setVisibility(View.INVISIBLE);
                        } else {
                            ((TextView) findViewById(textView[t])).setText("");
                            findViewById(textView[t]).setVisibility(View.GONE);
                            findViewById(buttonsi[t]).setVisibility(View.GONE);
                            findViewById(buttonsd[t]).setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Non-numeric targets leave only slot 0, showing the lesson's first text with
                // image tags inserted; text containing "bestanden!" is then cycled by the lesson's
                // own incText and decText.
                for (int t = 0; t <= 7; t++) {
                    findViewById(buttonsd[t]).setVisibility(View.GONE);
                    findViewById(buttonsi[t]).setVisibility(View.GONE);
                    findViewById(textView[t]).setVisibility(View.GONE);
                }
                findViewById(textView[0]).setVisibility(View.VISIBLE);
                findViewById(buttonsd[0]).setVisibility(View.VISIBLE);
                findViewById(buttonsi[0]).setVisibility(View.VISIBLE);
                String firstText = ((SportyApplication) myApplication).getSelectedLesson().getFirstText();
                firstText = ImageTool.insertImageTag(firstText);
                ((TextView) findViewById(textView[0])).setText(firstText);

            }
        }
    }

    /**
     * Hidden slots of a numeric target hold empty text, so the joined string lines up with
     * dialogTarget. The comparison is lexicographic, which orders equal-length digit strings
     * numerically. Example: " 11:59" against " 12:30" gives a negative result, which passes type 0
     * and fails type 1.
     */
    private boolean checkSuccess(String neu) {
        boolean success;
        String newtext = "";
        success = false;
        for (int t = 0; t <= 7; t++) {
            newtext += ((TextView) findViewById(textView[t])).getText().toString();
        }
        ;
        if (dialogCheckType == 2) { // bestanden/nicht bestanden feld
            if (newtext.indexOf(": bestanden!") < 0) {
                return success;
            } else {
                return true;
            }
        } else {
            int compresult = newtext.compareTo(dialogTarget);
            // True for every type except 0; type 0 passes when the entry is at most the target.
            success = (dialogCheckType != 0 || compresult <= 0);
            if (dialogCheckType == 1) {
                success = compresult >= 0;
            }
            if (dialogCheckType == 3) {
                return true;
            }
        }
        return success;
    }

    /**
     * Steps a slot up, wrapping 9 to 0, or 9 to blank in slot 0 so a leading digit can be dropped;
     * a blank becomes 1. A slot right after ':' wraps from 5 to 0, keeping that digit within 0 to
     * 5. Text containing "bestanden!" goes to the lesson's incText, and any other unknown text
     * becomes "0".
     */
    private String incText(String old, int t) {
        if (old.contains(("bestanden!"))) {
            return ((SportyApplication) myApplication).getSelectedLesson().incText(old);
        } else if ("Übung bestanden!".equals(old)) {
            return "Übung nicht bestanden!";
        } else if ("Übung nicht bestanden!".equals(old)) {
            return "Übung bestanden!";
        } else if (" ".equals(old)) {
            return "1";
        } else if ("0".equals(old)) {
            return "1";
        } else if ("1".equals(old)) {
            return "2";
        } else if ("2".equals(old)) {
            return "3";
        } else if ("3".equals(old)) {
            return "4";
        } else if ("4".equals(old)) {
            return "5";
        } else if ("5".equals(old)) {
            if (t > 0) {
                String prevText = ((TextView) findViewById(textView[t - 1])).getText().toString();
                if (prevText.equals(":")) {
                    return "0";
                }
            }
            return "6";
        } else if ("6".equals(old)) {
            return "7";
        } else if ("7".equals(old)) {
            return "8";
        } else if ("8".equals(old)) {
            return "9";
        } else if ("9".equals(old) && t == 0) {
            return " ";
        }
        return "0";
    }

    /**
     * Reverse of incText. A blank becomes 9; a 0 becomes 5 after ':' and 9 elsewhere; in slot 0
     * both 0 and 1 become blank. Example: "0" after ':' turns to "5", and incText takes it back to
     * "0".
     */
    private String decText(String old, int t) {
        if (old.contains(("bestanden!"))) {
            return ((SportyApplication) myApplication).getSelectedLesson().decText(old);
        } else if ("Übung bestanden!".equals(old)) {
            return "Übung nicht bestanden!";
        } else if ("Übung nicht bestanden!".equals(old)) {
            return "Übung bestanden!";
        } else if (" ".equals(old)) {
            return "9";
        } else if ("0".equals(old)) {
            if (t == 0) {
                return " ";
            } else {
                if (t > 0) {
                    String prevText = ((TextView) findViewById(textView[t - 1])).getText().toString();
                    if (prevText.equals(":")) {
                        return "5";
                    }
                }
                return "9";
            }
        } else if ("1".equals(old)) {
            if (t == 0) {
                return " ";
            } else {
                return "0";
            }
        } else if ("2".equals(old)) {
            return "1";
        } else if ("3".equals(old)) {
            return "2";
        } else if ("4".equals(old)) {
            return "3";
        } else if ("5".equals(old)) {
            return "4";
        } else if ("6".equals(old)) {
            return "5";
        } else if ("7".equals(old)) {
            return "6";
        } else if ("8".equals(old)) {
            return "7";
        } else if ("9".equals(old)) {
            return "8";
        }
        ;
        return "0";
    }

}
