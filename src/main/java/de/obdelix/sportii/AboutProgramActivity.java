/*
 * Shows a program's information screen in one of two modes, picked by the same test in onCreate
 * and getHtmlText: if the "inputEnabled" preference is true and the selected person is not named
 * "HF1*", the page lists the program's stored info file and its lesson groups. Otherwise it shows
 * a diagnostic dump: program info, global properties, preferences, selected codes and the
 * EXCEPTION.LOG contents, with extra menu entries to share or delete that log. getHtmlText builds
 * the HTML for both the TextView and the print path. In diagnostic mode it also stores the text in
 * exp for the share action.
 */
package de.obdelix.sportii;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.obdelix.sportii.lite.R;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class AboutProgramActivity extends MyActivity implements DialogInterface.OnDismissListener,  View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Last diagnostic HTML built by getHtmlText; the share action sends this text, so it stays
	 * empty in normal mode.
	 */
	String exp="";

	private WebView mWebView;
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		getMyApplication().setLanguage(this);
        setContentView(R.layout.lessons);
		this.setTitle(Html.fromHtml(getMyApplication().getAppTitle(0)));

    	View background = findViewById(R.id.background1);
		background.setBackgroundDrawable(getMyApplication().getBackgroundDrawable());
		
		TextView textProgramInfo=(TextView) findViewById(R.id.overviewText1);
		textProgramInfo.setMovementMethod(LinkMovementMethod.getInstance());
		textProgramInfo.setText(Html.fromHtml(getHtmlText(),new ImageTool(this, getMyApplication().getScreenSize()),null) );
		textProgramInfo.setTextColor(Color.BLACK);
		textProgramInfo.setTextSize(1.0f * getMyApplication().getTextSize());
		setMenu(1,null,R.drawable.ic_print,R.id.print);

		// This is the exact negation of the test in getHtmlText, so the share (4711) and delete
		// (4712) menu ids only appear when the diagnostic text, and thus exp, is being shown.
		if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inputEnabled", true)
				||
				(getMyApplication().selectedPerson()!=null && "HF1*".equals(getMyApplication().selectedPerson().getName()))				
				){			
			setMenu(5,null,R.drawable.share,4711);
			setMenu(3,null,R.drawable.delete_entry,4712);
			registerForContextMenu(R.menu.lessons_exam_menu);
		}
    }
	private String getHtmlText(){
		String htmlText;


		// Normal mode: the info file's contents, an age-mode line, then one line per distinct sex
		// and age range of the program's lessons.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("inputEnabled", true)
				&&
				(getMyApplication().selectedPerson()==null || !"HF1*".equals(getMyApplication().selectedPerson().getName()))				
				){			
			String key=getMyApplication().selectedProgram().getProperty().getStringProperty("key", "");

			String fileInfo="";
			// With no "key" property no file is read and the page starts with the two line breaks.
			if(!"".equals(key)){
				ByteArrayOutputStream infoBytes=new ByteArrayOutputStream();
				try {
					// Reads the app-private file "<key>.info" in 1000-byte chunks; if it is
					// missing or a read fails, the bytes gathered so far are still used.
					FileInputStream inputStream=openFileInput(key+".info");
					byte[] daten = new byte[1000];
					int len;
					while((len=inputStream.read(daten))>0){
						infoBytes.write(daten,0,len);
					}
					inputStream.close();
				} catch (Throwable e) {
					// keep whatever was read so far
				}
				fileInfo=infoBytes.toString();
			}
		    String SQL_LESSONS="select distinct male, agemin, agemax from LESSONS where program_id = "+
			getMyApplication().selectedProgram().getId()+
			" group by male, agemin, agemax";
			
			Cursor c=getMyApplication().getDB().rawQuery(SQL_LESSONS, new String[]{});
			htmlText=fileInfo
					+"<br><br>"
					+getString(R.string.gui_info1);
			if(getMyApplication().selectedProgram().getAgeMode()==SportyConstants.AGE_REAL){
				htmlText+=getString(R.string.gui_info2)+"<br>";
			}
			else{
				htmlText+=getString(R.string.gui_info3)+"<br>";
			}
			htmlText+="<br>";
			// Starts at -1 so the first row always prints a header; a header is written again each
			// time the male value differs from the previous row.
			int oldMale=-1;
			for(int i=0;i<c.getCount();i++){
				c.moveToNext();
				if(oldMale!=c.getInt(0)){
					oldMale=c.getInt(0);
					// Only the values 1, 2 and 0 get a header; any other value adds just the age
					// lines.
					switch(c.getInt(0)){
					case 1:
						htmlText+=getString(R.string.gui_info5)+":"+"<br>";
						break;
					case 2:
						htmlText+=getString(R.string.gui_info6)+":"+"<br>";
						break;
					case 0:
						htmlText+=getString(R.string.gui_info4)+":"+"<br>";
						break;
					}
				}
				int ageMin=c.getInt(1);
				int ageMax=c.getInt(2);
				// An upper age of 999 is printed as "ab <min>" with no upper bound, e.g. min 60,
				// max 999 gives "ab 60 years"; otherwise min 10, max 12 gives "10 - 12 years".
				if(ageMax==999){
					htmlText+="&nbsp;&nbsp;ab "+ageMin +"&nbsp;"+getString(R.string.gui_years)+"<br>";
				}
				else{
					htmlText+="&nbsp;&nbsp;"+ageMin +" - "+ageMax+"&nbsp;"+getString(R.string.gui_years)+"<br>";
				}
			}
			c.close();

		}
		else{
			
		    // Diagnostic mode: program info, global properties and preferences, each followed by
		    // two line breaks, then local file info and the code list, with the exception log put
		    // in front of everything.
		    String infoText= getMyApplication().selectedProgram().getInfoStringAsHtml();
		    infoText+="<br><br>";
		    
		    infoText+=getInfoGlobalsAsHtml();
		    infoText+="<br><br>";

		    infoText+=getPreferencesAsHtml();
		    infoText+="<br><br>";

			Hashtable<String,String> param;
			ArrayList<String> keyList;
			StringWriter parameters;
			
			// Keys are sorted so the code list comes out in a stable alphabetical order.
			param=getMyApplication().loadCodes(getMyApplication().selectedProgram());
			
			keyList=new ArrayList<String>();
			keyList.addAll(param.keySet());
			Collections.sort(keyList);
			parameters=new StringWriter();
			for(String key:keyList){
				// Only keys containing ">>" are listed. Their code is HTML-escaped before it is
				// shown; the lookups below use the unescaped code.
				if(key.contains(">>")){
					parameters.append("<b>"+key+"</b>:&nbsp;");
					String code=""+param.get(key);
					String shownCode=code.replace("<", "&lt;");
					shownCode=shownCode.replace(">", "&gt;");
					parameters.append(""+shownCode);
					parameters.append(",&nbsp;");
					// The code itself is then used as a key, and each letter a to z is tried as a
					// "<code>_<letter>" key; for code "X" with "X_b" = "5" this appends "b:5;",
					// and the indent is written only before the first letter found.
					parameters.append(""+param.get(code));
					String part;
					int count=0;
					
					for(int i=0;i<26;i++){
						char c="abcdefghijklmnopqrstuvwxyz".charAt(i);
						part=param.get(code+"_"+c);
						if(part!=null){
							if(count==0){
								parameters.append("&nbsp;&nbsp;&nbsp;");
							}
							count++;
							parameters.append(c+":");
							parameters.append(part);
							parameters.append(";");
						}
					}				
					parameters.append("<br>");
				}			
			}

			htmlText  = infoText;
			htmlText += getMyApplication().localFileInfo();
			htmlText+=""+parameters.toString();
			String exceptionLog="";
			ByteArrayOutputStream logBytes=new ByteArrayOutputStream();
			try {
				// Same chunked read as the info file; a missing log leaves an empty log section
				// with only its bold heading.
				FileInputStream inputStream=getApplicationContext().openFileInput("EXCEPTION.LOG");
				byte[] daten = new byte[1000];
				int len;
				while((len=inputStream.read(daten))>0){
					logBytes.write(daten,0,len);
				}
				inputStream.close();
			} catch (Throwable e) {
				// keep whatever was read so far
			}
			exceptionLog=logBytes.toString();
			exceptionLog="\n\n<b>"+"EXCEPTION.LOG"+"</b>\n"+exceptionLog;
			// Line breaks become <br> only in the log part, since the HTML renderer ignores raw
			// newlines.
			exceptionLog=exceptionLog.replace("\n", "<br>");
			exceptionLog=exceptionLog.replace("\r", "<br>");
			htmlText=exceptionLog+htmlText;

			exp=htmlText;
		}

		return htmlText;
	}

	/**
	 * Lists every default shared preference as "key:value", sorted by key, between blank lines.
	 */
	public String getPreferencesAsHtml() {
		StringWriter infoStringWriter=new StringWriter();
        infoStringWriter.append("<br><br>");
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> prefIndex = prefs.getAll();
        ArrayList<String> prefKeys=new ArrayList<String>();
        for(String key:prefIndex.keySet()){
        	prefKeys.add(key);
        }
        Collections.sort(prefKeys);
        for(String key:prefKeys){
        	Object value=prefIndex.get(key);
            infoStringWriter.append("<b>"+key+"</b>:");
            infoStringWriter.append(value.toString());
            infoStringWriter.append("<br>");
        }
        infoStringWriter.append("<br>");

        return infoStringWriter.toString();
		
	}

	/**
	 * Lists the global properties sorted by key; a key whose lookup yields no string shows "???".
	 */
	public String getInfoGlobalsAsHtml() {
		StringWriter infoStringWriter=new StringWriter();
        infoStringWriter.append("<br><br>");
        ArrayList<String> propKeys=SportyApplication.globalProperty.getKeys();
        Collections.sort(propKeys);
        for(String propKey:propKeys){
            infoStringWriter.append("<b>"+propKey+"</b>:");
            infoStringWriter.append(SportyApplication.globalProperty.getStringProperty(propKey, "???"));
            infoStringWriter.append("<br>");
        }
        infoStringWriter.append("<br>");
        return infoStringWriter.toString();
		
	}

	
	
	/**
	 * Printing renders the same HTML as the screen in an off-screen WebView; the print job can
	 * only be created after loading finishes, so onPageFinished starts it.
	 */
	protected void doWebViewPrint() {
	    // Create a WebView object specifically for printing
		WebView webView = new WebView(this);
		mWebTextHeight=webView.getSettings().getDefaultFontSize();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load any link itself instead of handing it to
				// another app.
				return false;
			}
	 
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("PRINT","page finished loading " + url);
				createWebPrintJob(view);
				mWebView = null;
			}
		});
	    // Generate an HTML document on the fly:
		String htmlDocument=getHtmlText();

	  	// The asset folder as base URL lets relative image names in the HTML resolve from the
	  	// app's assets.
	  	webView.loadDataWithBaseURL("file:///android_asset/",htmlDocument, "text/HTML", "UTF-8", null);

  	// Keep a reference to WebView object until you pass the PrintDocumentAdapter
	// to the PrintManager
	    mWebView = webView;
	}
   
	private int mWebTextHeight;

	private void createWebPrintJob(WebView webView) {
	    // Get a PrintManager instance
		PrintManager printManager = (PrintManager) this
	            .getSystemService(Context.PRINT_SERVICE);
	    // Get a print adapter instance
		PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter();
	    // Create a print job with name and adapter instance
		String jobName = getString(R.string.app_name) + " Document";
		// Default PrintAttributes leave page size and margins to the print dialog.
		printManager.print(jobName, printAdapter,
	            new PrintAttributes.Builder().build());
	}
	   



	@Override
	public boolean onOptionsItemIdSelected(int item) {
		if(item==R.id.print){
			doWebViewPrint();
		}
		if(item==4712){
			getApplicationContext().deleteFile("EXCEPTION.LOG");
			Toast.makeText(this, "EXCEPTION.LOG"+" deleted", Toast.LENGTH_LONG).show();
			// After deleting, appendObject is called with "DELETED <date>" and the log name, so
			// the log records when it was cleared.
			getMyApplication().appendObject("DELETED "+new Date(), "EXCEPTION.LOG");
		}
		if(item==4711){
			try {
				// The diagnostic text is written to EXCEPTION.LOG in the app's external files
				// directory, so FileProvider can offer it under the "de.obdelix.sportii.provider"
				// authority.
				File f=new File(getApplicationContext().getExternalFilesDir(null),"EXCEPTION.LOG");
				FileOutputStream ops=new FileOutputStream(f);
				Uri uri=FileProvider.getUriForFile(getApplicationContext(),"de.obdelix.sportii.provider",f);
			    BufferedWriter bw=new BufferedWriter(new OutputStreamWriter(ops));
			    bw.write(exp);
			    bw.flush();
			    bw.close();

			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    sendIntent.putExtra(Intent.EXTRA_TEXT, exp);
			    // The text goes both inline and as an attachment; the read-URI flag lets the
			    // receiving app open the file.
			    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Sport-ii-APP: "+"EXCEPTION.LOG"+" ("+new Date()+")");
			    sendIntent.setType("text/plain");
			    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    try {
					startActivity(Intent.createChooser(sendIntent,"EXCEPTION.LOG"));
				} catch (Throwable e) {
					Toast.makeText(getApplicationContext(), ""+e, Toast.LENGTH_LONG).show();
				}
			} catch (IOException e) {
				// A write failure is reported in a toast.
				Toast.makeText(getApplicationContext(), ""+e, Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		Log.i("x", "y");
		
	}
	@Override
	public void onClick(View v) {
		Log.i("x", "y");
		
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Log.i("x", "y");
		
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		Log.i("x", "y");
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.lessons_exam_menu, menu);
		// Import and export stay visible but are enabled only while input is enabled.
		if(getMyApplication().isInputEnabled()){
			menu.findItem(R.id.import_exam).setEnabled(true);
			menu.findItem(R.id.export_exam).setEnabled(true);
		}else{
			menu.findItem(R.id.import_exam).setEnabled(false);
			menu.findItem(R.id.export_exam).setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

}
