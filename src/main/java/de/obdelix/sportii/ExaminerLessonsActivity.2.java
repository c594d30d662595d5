package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.print.PrintManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import de.obdelix.report.Report;
import de.obdelix.sportii.lite.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {

	// *****************************************************************************
	// 		Support methods
	// *****************************************************************************

	private void printReport(final String reportName, boolean windowNeedHighProfile) {
		ArrayList<Person> personList = new ArrayList<Person>();
		
		String reportDef = null;
		try{
			// The definition is the first element of the list stored under this report name. Any
			// failure while looking it up leaves reportDef null, and then nothing is printed.
			reportDef = (String)((ArrayList<Object>)getMyApplication().selectedProgram().getReports().get(reportName)).get(0);
		}catch(Throwable t){}
		
		if(reportDef != null){
			final Property repProp = new Property(reportDef);
			String dialogName = repProp.getStringProperty("dialog", null);
			
			final String propName = repProp.getStringProperty("propName", null);
			
			// Both click listeners read this field rather than a local. It is reset here so each
			// call uses only the dialog created in this call.
			enterValueDialog = null;
			// With neither a dialog nor property fields, the report prints at once for the
			// selected person.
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
				
				enterValueDialog = new AlertDialog.Builder(this)
				.setTitle("Daten ausw\u00e4hlen")
				.setView(ensureConfigurationView)
				.setPositiveButton(getString(R.string.dia_select),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The property fields were added after show(), so they are read
								// back here before the report data is built.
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
								
								// The age spinner holds only the strings "0" to "100", so parseInt
								// always gets a number.
								int selAge = Integer.parseInt((String)age.getSelectedItem());
								
								Spinner sexSpinner = (Spinner) enterValueDialog.findViewById( R.id.spinner2);
								String sexName = (String)sexSpinner.getSelectedItem();
								boolean isMale = getString( R.string.male).equals(sexName);
								
								Calendar cal = Calendar.getInstance();
								int yearToBeUsed = cal.get(Calendar.YEAR);
								if (yearToBeUsed < 1900){
									yearToBeUsed = yearToBeUsed+1900;
								}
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

				// The dialog must be shown before findViewById below. AlertDialog installs its
				// content view only when it is first shown, so earlier lookups would find no
				// spinners.
				enterValueDialog.show();
			
				// Fill age spinner
				// ****************
				Spinner age = (Spinner) enterValueDialog.findViewById( R.id.spinner1);

				ArrayAdapter<CharSequence> aadapter = 
						new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				aadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				
				for ( int i = 0; i <= 100; i++){
					aadapter.add(""+i);
				}		
				age.setAdapter(aadapter);
				// Items start at "0", so the position equals the age and 40 is preselected.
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
				
				// Fields are added after show() so the dialog's views exist. The positive button
				// reads them back through handlePropertyFields.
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
											// "???" marks a report without a selector, and then
											// only the selected person is printed.
											String allPersonsValue = repProp.getStringProperty("allPersonsSelector", "???");
											if(!"???".equals(allPersonsValue)){
												String testSelectKey = "."+getMyApplication().selectedProgram().getProperty().getStringProperty("key",  "");
												// The setting key is the selector name plus "." and
												// the program key. If the value is missing it counts
												// as "T", which also means only the selected person.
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
					// When the flag is set, every status person is printed; otherwise only the
					// selected one.
					if ( windowNeedHighProfile){
						personList.addAll(getMyApplication().getStatusPersons());
					}else{
						personList.add(getExemSelectedPerson());
					}
					printReportPrim(reportName, personList);

				}
			}
		}
	}

	private void printReportPrim(final String reportName,	ArrayList<Person> personList) {
		PrintManager printManager= (PrintManager)
			    getSystemService(Context.PRINT_SERVICE);
		
		// The job name is the app name followed by the report name, for example "<app> Urkunde".
		String jobName = getString(R.string.app_name) + " " + reportName;
        
        Report report = new Report(getApplicationContext(), getMyApplication().selectedProgram(), reportName);
        report.addReporthelper(getMyApplication().selectedProgram(), personList);
					
		printManager.print(jobName, new SportyPrintDocumentAdapter(this, report), null);
	}

	
    /**
     * The spinners and button are used by toggleSelectNew, so they must be set before it runs.
     */
    private MainView mainview;
	
	private Spinner  ageSpinner, naumGrpSpinner, naumGrp2Spinner, naumSpartSpinner;
	
	private int lineHeightModifyPerson;
	private Button modifyperson;

	private Dialog enterValueDialog;
	
	// Normal or new persons
	private boolean showNewPersons, 
	// Lesson view
	lessonMode = true;

	

	// *****************************************************************************
	// 		Properties dialog for persons with loaded data
	// *****************************************************************************

	protected void showPersonProperties() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dia_ok, null);
		// A missing selection only shows a message with no title.
		if (getExemSelectedPerson() == null){
			builder.setMessage(Html.fromHtml("keine Person ausgewählt!"));
		}else{
			builder.setTitle(Html.fromHtml(getString(R.string.person_properties)+": <b>"
					+ getExemSelectedPerson().getName()+"</b>"));


			Property property = new Property( getExemSelectedPerson().getProperties());

			String info = "";

			String date = SportyApplication.dDateOnly4.format( getExemSelectedPerson().getBirthday());
			// Each optional property below is added only when it is present.
			if ( date != null){
				info += "<br>"+"<u>Geburtsdatum</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
			// String concatenation makes this value non-null, so the age line is always shown.
			date = ""+getExemSelectedPerson().getAge( getMyApplication().selectedProgram().getAgeMode(), getMyApplication().getToday());
			if ( date != null){
				info += "<br>"+"<u>anwendbares Alter dieses Jahr</u>"						+"<br>&nbsp;&nbsp;&nbsp;&nbsp;<b>"+date+"</b>";
			}
		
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
		
		lessonMode = !lessonMode;
		
		// Save selection for next start
		// *****************************
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = sharedPreferences.edit();
		// The mode is stored under "examlessonmode" so the view starts in the same mode next time.
		edit.putBoolean("examlessonmode", lessonMode);
		// commit() writes synchronously before the screen is redrawn.
		edit.commit();
		
		mainview.updateScreen();
	}

	protected void toggleSelectNew() {

		showNewPersons = !showNewPersons;

		// The new-persons list ignores group and sport filters, so those spinners are disabled
		// while it is shown.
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
		String textWithQuotes = getExemSelectedPerson().getName();
		// The name must contain "(9". The text before it is shown in the question. If it is
		// missing, indexOf returns -1 and substring throws before the dialog opens.
		String textWithoutQuotes = textWithQuotes.substring(0, textWithQuotes.indexOf("(9")).trim();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.spa_info7)+textWithoutQuotes+getString(R.string.spa_info8));
		
		builder.setPositiveButton(getString(R.string.dia_delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
		    	getMyApplication().logExamActivity( getMyApplication().selectedProgram(), "Person löschen", 
		    			""+getExemSelectedPerson().getId(), getExemSelectedPerson().getName());
				
				// Remove from list
				// ****************
				String sql = "DELETE from ATHLETICS where _id = "+getExemSelectedPerson().getId()+"; ";
				getMyApplication().getDB().execSQL(sql);
					
				// Data is reloaded and the success map recomputed after the row is gone. The
				// spinner is then refilled, so the deleted person no longer appears.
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
}
