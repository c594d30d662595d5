package de.obdelix.sportii;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Activity with the dialogs that create and edit persons in the ATHLETICS table. Each person's
 * name is stored with its id appended as "Name, First (id)".
 */
public class ExaminerLessonsActivity extends MyActivity implements SportyConstants, DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	private AlertDialog alterUser;


	/**
	 * Opens the edit dialog for the selected person. Name, birthday and sex stay editable only for
	 * persons whose properties hold new=true. Extra fields come from the program's "upropN.*"
	 * entries.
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
    	String uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
    	// Keine Personenspeicherfelder bis Dateiversion 1
    	if (SportyApplication.globalProperty.getIntProperty("fileVersion."+getMyApplication().selectedProgram().getProperty().getStringProperty("key", ""), 0)<=1) {
    		// With a stored file version of 1 or lower (0 when missing), no extra fields are built
    		// or written back.
    		uprop = null;
		}
    	
    	// set textviews for each property value as defined
    	// special case name, birthday and male not done here 
    	Property eps;
    	// A person without properties starts from an empty set, so later lookups fall back to
    	// their defaults.
    	if (getExemSelectedPerson().getProperties() == null)
  		  eps = new Property("");
    	else
  		  eps = new Property(getExemSelectedPerson().getProperties());
    	boolean neu = "true".equals(eps.getStringProperty("new", null));
    	
    	// Fields are read for indices 0, 1, 2, … and reading stops at the first index without a
    	// ".t" entry.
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
     	  // The counter moves on and the next key is read here. The rest of the loop still uses
     	  // pDType and pDV of the current entry.
     	  count++;
    		uprop = selP.getProperty().getStringProperty("uprop"+count+".t", null);
    	
    	if ("l".equals(pDType)) {
    				Spinner sp = new Spinner(this);
    			    MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    			    lp.leftMargin = dpToPx(10);
   			        lp.rightMargin = dpToPx(10);
    			    sp.setLayoutParams(lp);
    			    String[] sl = pDV.split(",");
    			    /* Vorbelegen */
    			    String val = eps.getStringProperty(pN, "---");
    			    // The loop stops at the first match, so dsN stays 0 when nothing matches.
    			    // Example: sl = {"---","A","B"} with stored "B" gives 2.
    			    int dsN = 0;
    			    for (int i=0; i<sl.length && dsN == 0; i++)
    			      if (sl[i].equals(val))
    			        dsN = i;
    			    ArrayAdapter<CharSequence> arrayTypes = new ArrayAdapter<CharSequence>(this,R.layout.startspinnerlayout,sl);
    			    sp.setAdapter(arrayTypes);
    			    sp.setSelection(dsN);
    			    vg.addView(sp, lp);

    			    uView.add(sp);
    			  }
          	  	  
    	if ("b".equals(pDType)) {
          	  CheckBox cb = new CheckBox(this);
          	MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		    lp.leftMargin = dpToPx(10);
		    lp.rightMargin = dpToPx(10);
          	cb.setLayoutParams(lp);
          	cb.setText(uprVal);
          	// Checked unless the stored value is exactly "f". A missing value defaults to "f", so
          	// the box starts unchecked.
          	cb.setChecked(!"f".equals(eps.getStringProperty(pN, "f"))) ;
          	vg.addView(cb,lp);
		    uView.add(cb);
          	  }
    	}    	
    	    	alterUser = new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.spa_info6))
    	.setView(vg)
    	.setPositiveButton(getString(R.string.dia_change), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			// The id comes from the "eds" property, "9999" when absent. It is appended to the
    			// name again on save.
    			String fpid = new Property(getExemSelectedPerson().getProperties()).getStringProperty("eds","9999");
    			
    			EditText nn = (EditText) alterUser.findViewById(R.id.editText1);
    			EditText nb = (EditText) alterUser.findViewById(R.id.editText2);
    			RadioButton nm = (RadioButton) ((RadioGroup) alterUser.findViewById(R.id.radioGroup1)).findViewById(R.id.radio0);
      			// Apostrophes are removed and an empty name becomes "Test, Tester".
      			String newName = nn.getText().toString().trim().replace("'", "");
      			if (newName.length()==0)
      				newName="Test, Tester";
      			// Spacing around the first comma is normalised: "Muller ,  Hans" becomes "Muller,
      			// Hans". This needs a comma. The name watcher disables the positive button while
      			// none is present.
      			newName=newName.substring(0,newName.indexOf(",")).trim()+", "+newName.substring(newName.indexOf(",")+1).trim();
    			// in Datenbank korrigieren und anzeigen

    			// now check for local storage fields and write to database
    			String sql = "UPDATE ATHLETICS set"; 
    			sql += " name="+DatabaseUtils.sqlEscapeString(newName+" ("+fpid+")")+", ";
    			
    			sql += " birthday=date('";
    			Date bday;
				try {
					bday = SportyApplication.dDateOnly4.parse(nb.getText().toString().trim());
				} catch (ParseException e) {
					// The deprecated constructor counts years from 1900, so this fallback is 1
					// January 1980.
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
    				String uDT = uDisplayType.get(i);
    				if ("l".equals(uDT) ) {
    					String uV = (String) ((Spinner)uView.get(i)).getSelectedItem();
    					// "---" is stored as an empty string; the key itself is kept.
    					if ("---".equals(uV)) {
    						eps.setStringProperty(uName.get(i), "");
    					} else 
    					eps.setStringProperty(uName.get(i), uV);
    				}
    				if ("b".equals(uDT)) {
    					boolean uV = ((CheckBox)uView.get(i)).isChecked();
    					// Only a checkbox named "payed" is written back. Checked stores today's
    					// date, even if it was already set. Unchecked removes the key. Both cases
    					// set npayed and payedchanged.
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
    			String personProperty = eps.getProperty();
    			sql += " properties="+DatabaseUtils.sqlEscapeString(personProperty)+" ";
    			// The in-memory person gets the same property string as the row.
    			getExemSelectedPerson().setProperties(personProperty);

    			sql += " WHERE _id=" + getExemSelectedPerson().getId() + "; ";
    			getMyApplication().getDB().execSQL(sql);
        		getMyApplication().logExamActivity(getMyApplication().selectedProgram(), "Personenänderung", fpid, newName,Person.fromDateSQL(bday),(nm.isChecked()?"M":"W"));

    			
    			// Data is reloaded before the success map and the spinner are rebuilt, so both see
    			// the changed row.
    			getMyApplication().loadExaminerData();
    			getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
    			fillSpinner();
    		
    		}})
    	.setNegativeButton(getString(R.string.dia_cancel), null)
    	.create();
    	// The dialog is shown first. Its views and buttons are looked up afterwards, once the
    	// dialog has built them.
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
				String c3 = (""+s).trim();
				try {
					if (c3.length()==0) throw new ParseException(c3, c3.length());
					// check for , 
					if (c3.indexOf(",")<0) throw new ParseException(c3, c3.length());
					if (c3.endsWith(",")) throw new ParseException(c3, c3.length());
					
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					((EditText)alterUser.findViewById(R.id.editText1)).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					((EditText)alterUser.findViewById(R.id.editText1)).setBackgroundColor(Color.RED);
				}
			}});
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
				String c3 = ""+s;
				try {
					// Only exactly 10 characters that dDateOnly4 can parse enable saving.
					if (c3.length()!=10) throw new ParseException(c3, c3.length());
					SportyApplication.dDateOnly4.parse(c3);
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					((EditText)alterUser.findViewById(R.id.editText2)).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					alterUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					((EditText)alterUser.findViewById(R.id.editText2)).setBackgroundColor(Color.RED);
				}
			}});
    	
    	RadioGroup rs = (RadioGroup)alterUser.findViewById(R.id.radioGroup1);
    	RadioButton rb = (RadioButton) rs.findViewById(getExemSelectedPerson().isMale()?R.id.radio0:R.id.radio1);
    	rb.setChecked(true);
    	// Persons not marked new=true keep name, birthday and sex read-only.
    	if (!neu) {
    		rs.setEnabled(false);
    		rs.findViewById(R.id.radio0).setEnabled(false);
    		rs.findViewById(R.id.radio1).setEnabled(false);
    		((EditText)alterUser.findViewById(R.id.editText1)).setEnabled(false);
    		((EditText)alterUser.findViewById(R.id.editText2)).setEnabled(false);
    	}


	}

	/**
	 * Converts with the system display density and truncates. Example: 10 dp at density 1.5 gives
	 * 15 px.
	 */
	public static int dpToPx(int dp)
	{
	    DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
	    int px = (int) (dp * displayMetrics.density);
	    return px;
	}
	    
 

    /**
     * Add User
     */
    private AlertDialog addUser;
    /**
     * Opens the create dialog. It inserts a new active person with the next id taken from the
     * "fpid" preference.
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
          if ("b".equals(pDType)) {
        	  CheckBox cb = new CheckBox(this);
        	    MarginLayoutParams lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			    lp.leftMargin = dpToPx(10);
			    lp.rightMargin = dpToPx(10);
        	  cb.setLayoutParams(lp);
        	  cb.setText(uprVal);
        	  // Initial state comes from the field's default value. It is checked unless that is
        	  // exactly "f", so the default "---" starts checked.
        	  cb.setChecked(!"f".equals(pDV)) ;
        	  vg.addView(cb,lp);
			  uView.add(cb);
          	  }
    		}
    	    	addUser = new AlertDialog.Builder(this)
    	.setTitle(getString(R.string.spa_info11))
    	.setView(vg)
    	.setPositiveButton(getString(R.string.dia_create), new DialogInterface.OnClickListener() {
    		
    		public void onClick(DialogInterface dialog, int which) {
    			Program selP = getMyApplication().selectedProgram();
    			String key = selP.getProperty().getStringProperty("key", "");

    			// The preference takes precedence over the program's "fpid", and "9999" is used
    			// when both are missing. parseInt throws on a non-numeric value.
    			String fpid = getStringPreference("fpid", getMyApplication().selectedProgram().getProperty().getStringProperty("fpid", "9999"));
    			int fp = Integer.parseInt(fpid);
    			// Ids count downwards: using 9999 stores 9998 for the next person.
    			setStringPreference("fpid", ""+(fp-1));

    			// deactivate all Persons
    			String sqlCommand = "UPDATE ATHLETICS set activeperson=0;";
    			// Every person is deactivated first, so the inserted row is the only active one.
    			getMyApplication().getDB().execSQL(sqlCommand);
    			
    			EditText nn = (EditText) addUser.findViewById(R.id.editText1);
    			EditText nb = (EditText) addUser.findViewById(R.id.editText2);
    			RadioButton nm = (RadioButton) ((RadioGroup) addUser.findViewById(R.id.radioGroup1)).findViewById(R.id.radio0);
      			String newName = nn.getText().toString().trim().replace("'", "");
      			if (newName.length()==0)
      				newName="Test, Tester";
      			newName=newName.substring(0,newName.indexOf(",")).trim()+", "+newName.substring(newName.indexOf(",")+1).trim();
    			// in Datenbank korrigieren und anzeigen

    			// now check for local storage fields and write to database
    			String sql = "INSERT into ATHLETICS (name, birthday, male, defaultsports, activeperson, properties) VALUES ("; 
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
    			if (nm.isChecked())
    				sql += "1, 0, 1, ";
    			else 
    				sql += "0, 0, 1, ";
    			// Properties are "key=value;" pairs. new=true is what later lets changePerson edit
    			// name, birthday and sex.
    			String personProperty = "eds="+fpid+";key="+key+";new=true;";
    			/* local properties  */
    			for (int i = 0; i < uDisplayType.size(); i++ ) { 
    				String uDT = uDisplayType.get(i);
    				if ("l".equals(uDT) ) {
    					String uV = (String) ((Spinner)uView.get(i)).getSelectedItem();
    					if (!"---".equals(uV))
    					personProperty += uName.get(i)+"="+uV+";";
    				}
    			}

    			sql += DatabaseUtils.sqlEscapeString(personProperty)+");";
    			getMyApplication().getDB().execSQL(sql);
    			getMyApplication().loadExaminerData();
    			getMyApplication().getSuccessMap(getMyApplication().selectedProgram(), null, null);
    			fillSpinner();
    			getMyApplication().logExamActivity(getMyApplication().selectedProgram(), "neue Person", ""+fpid, newName,Person.fromDateSQL(bday),(nm.isChecked()?"M":"W"));

    		}})
    	.setNegativeButton(getString(R.string.dia_cancel), null)
    	.create();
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
				String c3 = (""+s).trim();
				try {
					// A valid date has exactly 10 characters made of digits and dots only. It must
					// parse, must not lie in the future, and must not be before 1 January 1900
					// (year 0 counts from 1900).
					if (c3.length()!=10) throw new ParseException(c3, c3.length());
					for (int i = 0; i < c3.length(); i++) {
						char car = c3.charAt(i);
						if (Character.isDigit(car));
						else if (car=='.') ;
						else throw new ParseException(c3, c3.length());
					}
					Date d = SportyApplication.dDateOnly4.parse(c3);
					if (d.after(new Date())) {
						throw new ParseException(c3, c3.length());
					}
					if (d.before(new Date(0,0,1))) {
						throw new ParseException(c3, c3.length());
					}
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					((EditText)addUser.findViewById(R.id.editText2)).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					((EditText)addUser.findViewById(R.id.editText2)).setBackgroundColor(Color.RED);
				}
			}});
    	((EditText)addUser.findViewById(R.id.editText2)).setSelection(0,10);
    	((EditText)addUser.findViewById(R.id.editText1)).setHint(R.string.person_post_pre_name);
    	((EditText)addUser.findViewById(R.id.editText1)).setText("Test, Tester");
    	((EditText)addUser.findViewById(R.id.editText1)).setSelection(0,12);
    	((EditText)addUser.findViewById(R.id.editText1)).requestFocus();
    	((EditText)addUser.findViewById(R.id.editText1)).addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String c3 = (""+s).trim();
				try {
					if (c3.length()==0) throw new ParseException(c3, c3.length());
					// check for , 
					if (c3.indexOf(",")<0) throw new ParseException(c3, c3.length());
					if (c3.endsWith(",")) throw new ParseException(c3, c3.length());
					
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					((EditText)addUser.findViewById(R.id.editText1)).setBackgroundColor(Color.WHITE);
				} catch (ParseException e) {
					addUser.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					((EditText)addUser.findViewById(R.id.editText1)).setBackgroundColor(Color.RED);
				}
			}});

	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Context menu items are handled the same way as options menu items.
    	return onOptionsItemSelected(item);
    }

}
