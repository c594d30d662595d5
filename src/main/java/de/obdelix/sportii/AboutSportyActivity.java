/*
 * Shows an About page whose heading names the app edition from SportyApplication.sportIiMode,
 * followed by the localized about text rendered as HTML with images loaded through ImageTool. A
 * long press on the text does not open a menu; onCreateContextMenu instead pops up a dialog
 * listing screen, mode, version and display settings plus the properties of the selected program,
 * lesson and person.
 */
package de.obdelix.sportii;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import de.obdelix.sportii.lite.R;

import java.io.StringWriter;

public class AboutSportyActivity extends Activity implements SportyConstants{
    
    private SportyApplication getMyApplication(){
    	return (SportyApplication) super.getApplication();
    }
    
    private String getHtmlText(){
    	String title="";
    	// Mode 0, 1 and 2 add the edition name Lite, Pro or Spec; any other mode shows no edition.
    	// Each title opens a <b> tag that the first appended "</b>" closes.
    	switch (SportyApplication.sportIiMode) {
		case 0:
			title="<img src='sporty.png'> <b>Sport-ii Lite";
			break;
		case 1:
			title="<img src='sporty.png'> <b>Sport-ii Pro";
			break;
		case 2:
			title="<img src='sporty.png'> <b>Sport-ii Spec";
			break;
		default:
			title="<img src='sporty.png'> <b>Sport-ii ";
			break;
		}
    	StringWriter sw=new StringWriter();
    	sw.append("</b><br>");
    	sw.append("<br>");
    	sw.append(getString(R.string.about_sportii));

         
    	return title+sw.toString();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getMyApplication().setLanguage(this);
		setTitle(Html.fromHtml(getMyApplication().getAppTitle(0)));
	    setContentView(R.layout.lessons);

    	View background = findViewById(R.id.background1);
		background.setBackgroundDrawable(getMyApplication().getBackgroundDrawable());
    	TextView tv = (TextView) findViewById(R.id.overviewText1);
	    tv.setMovementMethod(LinkMovementMethod.getInstance());


		tv.setText(Html.fromHtml(getHtmlText(),new ImageTool(this, getMyApplication().getScreenSize()),null) );
    	tv.setTextColor(Color.BLACK);
    	tv.setTextSize(1.0f * getMyApplication().getTextSize());
		// Registering the text view makes a long press call onCreateContextMenu, which this class
		// uses to show a diagnostic dialog.
		registerForContextMenu(tv);
    }
 
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle("Sport-ii-Info");
		String message="Screensize "+getMyApplication().getScreenSize()+"\n";
		message+="SportIiMode "+SportyApplication.sportIiMode+"\n";
		message+="SportIiVersion "+SportyApplication.sportIiVersion+"\n";
		message+="DisplayMode "+getMyApplication().getDisplayMode()+"\n";
		// Each lookup is guarded because there may be no selected program, lesson or person; a
		// failure adds a "no ... Props" line instead, so the dialog still opens.
		try {
			message+="Program-Properties "+getMyApplication().selectedProgram().getProperty().getProperty()+"\n";
		} catch (Throwable e) {
			message+="no Program-Props"+"\n";
		}
		try {
			message+="Lesson-Properties "+getMyApplication().selectedLesson().getProperties().getProperty()+"\n";
		} catch (Throwable e) {
			message+="no Lesson-Props"+"\n";
		}
		try {
			message+="Person-Properties "+getMyApplication().selectedPerson().getProperties()+"\n";
		} catch (Throwable e) {
			message+="no Person-Props"+"\n";
		}
		builder.setMessage(message);
		builder.setNeutralButton("Ok", null);
		builder.show();
	}

}
