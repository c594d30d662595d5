/*
 * Shows one person's history for the selected program as a list of TextContainer lines built by
 * buildText, and imports, exports and prints that history. The shared value
 * getMyApplication().yearCorrector selects the interval shown, with 0 as the current one. The
 * decrement, increment and current buttons and a change of the "useinterval" preference each
 * change it and then call showText to rebuild the list. buildText loads a fresh Program copy for
 * that interval, then adds a heading and either the history grouped by date or the plain history
 * text. The preference listener registered in initView is removed again in onDestroy.
 */
package de.obdelix.sportii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * The Class ShowHistoryActivity.
 */
public class ShowHistoryActivity extends OverviewActivity 
implements SportyConstants, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/** The alter user. */
	private Dialog alterUser = null;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The view mode is assigned before super.onCreate, so it is already set when the
		// superclass's creation code runs.
		viewmode=OVERVIEWMODE_NORMAL;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Undoes the registration at the end of initView, so preference changes stop reaching this
		// activity once it is destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * @see de.obdelix.sportii.OverviewActivity#initView(android.os.Bundle)
	 */
	@Override
	public void initView(Bundle savedInstanceState) {
		setMenu(0, null, R.drawable.menu_unselected, 0);
		// Slot 1 gets the print icon tied to R.id.print, which onOptionsItemIdSelected handles
		// with doWebViewPrint.
		setMenu(1,null,R.drawable.ic_print,R.id.print);		
		// The same showMenu test chooses the menu in onCreateOptionsMenu, so the context menu and
		// the options menu stay consistent.
		if (showMenu()) {
			registerForContextMenu(R.menu.history_menu);
		} else {
			registerForContextMenu(R.menu.print_menu);
		}
		setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.lesson_history)));
		// The interval bar is shown only when intervals are on. Each button changes yearCorrector,
		// rebuilds the text with showText and then refreshes which buttons are enabled.
		if (getMyApplication().getPreferenceUseInterval(true)) {
			findViewById(R.id.background00).setVisibility(View.VISIBLE);
	        Button bn= (Button)findViewById(R.id.decButton);
	        bn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	decTimeFrame();
	            	chgButtonStatus();
	            }
	        });
	        bn= (Button)findViewById(R.id.incButton);
	        bn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	incTimeFrame();
	            	chgButtonStatus();
	            }
	        });
	        bn= (Button)findViewById(R.id.currentButton);
	        bn.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	clearTimeFrame();
	            	chgButtonStatus();
	            }
	        });
	        // Sets the button states once at start, so they match the yearCorrector already stored
	        // in the application.
	        chgButtonStatus();
		}
		// Register the OnSharedPreference Change Listener
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.registerOnSharedPreferenceChangeListener(this);		 	   	   
	}

	/**
	 * Current is disabled at offset 0; decrement is disabled at the program's first interval and
	 * increment at its last. For example, with first -3, last 0 and offset -3, only decrement is
	 * off. Only equality is tested, so these limits hold only if the offset starts inside the
	 * range.
	 */
	private void chgButtonStatus() {
    	if (getMyApplication().yearCorrector == 0) {
    		findViewById(R.id.currentButton).setEnabled(false);
    	} else {
    		findViewById(R.id.currentButton).setEnabled(true);
    	}
    	if (getMyApplication().yearCorrector == getMyApplication().selectedProgram().getFirstIntervall()) {
    		findViewById(R.id.decButton).setEnabled(false);
    	} else {
    		findViewById(R.id.decButton).setEnabled(true);
    	}
    	if (getMyApplication().yearCorrector == getMyApplication().selectedProgram().getLastIntervall()) {
    		findViewById(R.id.incButton).setEnabled(false);
    	} else {
    		findViewById(R.id.incButton).setEnabled(true);
    	}
	}
	
	@Override	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Toggling interval mode resets the offset to 0 and rebuilds the text. The bar is hidden
		// in both directions, since only initView makes it visible.
		if ("useinterval".equals(key)) {
			setTitle(Html.fromHtml(getMyApplication().getAppTitle(R.string.lesson_history)));
			this.findViewById(R.id.background00).setVisibility(View.GONE);
			getMyApplication().yearCorrector=0;
			showText();
		}
	}

	/**
	 * Clear time frame.
	 */
	private void clearTimeFrame() {
		getMyApplication().yearCorrector=0;
		showText();
	}

	/**
	 * Dec time frame.
	 */
	private void decTimeFrame() {
		getMyApplication().yearCorrector--;
		showText();
	}

	/**
	 * Inc time frame.
	 */
	private void incTimeFrame() {
		getMyApplication().yearCorrector++;
		showText();	
	}
	
	/*
	 * @see de.obdelix.sportii.OverviewActivity#buildText(java.util.ArrayList)
	 */
	@Override
	public ArrayList<TextContainer> buildText(ArrayList<TextContainer> storage) {
		Program selectedTargetProgram=getMyApplication().selectedProgram();
		String program = "", person = "";
		Program selectedProgram = null;
		String messageIntervall="";
		// A nonzero offset looks up which program variant applied at the start of that interval;
		// offset 0 always uses a copy of the currently selected program.
		if (getMyApplication().yearCorrector != 0) {
			SimpleDateFormat meinDatumsformat = new SimpleDateFormat("yyyy.MM.dd");
			// dd[0] is the interval start in milliseconds. Formatted as yyyy.MM.dd, it is looked
			// up together with the program's "vtype" property.
			long[] dd=selectedTargetProgram.getHistoryDateIntervalForPerson(getMyApplication().selectedPerson(),getMyApplication().yearCorrector);
			program = meinDatumsformat.format(new Date(dd[0]));
			program = getMyApplication().getInfoFromVFromMap(program,
					selectedTargetProgram.getProperty().getStringProperty("vtype",""));	
			messageIntervall=getMyApplication().getIntervallStringPrim(dd);
			// A found entry is itself a property string such as "key=P1;name=N": name is used in
			// messages, and key selects the template in the program map.
			if (program != null) {
				Property verProp = new Property(program);
				person = verProp.getStringProperty("name", "???");
				program = verProp.getStringProperty("key", "");
				Program templateProgram = getMyApplication().getProgramMap().get(program);
				if (templateProgram != null) {
		        	// The template is copied by id, name and property string, then filled with its
		        	// props, languages, reports and lessons for the person's age at the start of
		        	// the interval.
		        	selectedProgram=new Program(templateProgram.getId(), 
		        			templateProgram.getName(), 
		        			templateProgram.getProperty().getProperty(),
		        			getMyApplication());
		        	getMyApplication().loadProgramProps(selectedProgram);
		        	getMyApplication().loadProgramLanguages(selectedProgram);
		        	getMyApplication().loadProgramReports(selectedProgram);
		    		selectedProgram.setTranslationLanguage(getString(R.string.language_indicator));		        	
		        	selectedProgram.setTargetMap(templateProgram.getTargetMap());
					getMyApplication().loadLessons(selectedProgram,
							selectedProgram,
							getMyApplication().selectedPerson()
							.getAge(selectedProgram.getAgeMode(),
								new Date(
								templateProgram
										.getHistoryDateIntervalForPerson(getMyApplication().selectedPerson(),getMyApplication().yearCorrector)[0])),
							getMyApplication().selectedPerson().isMale(),
							getMyApplication().yearCorrector,
							getMyApplication().selectedPerson(),
							null);
					selectedProgram.setItemState("HIDDEN", getMyApplication().selectedPerson());
				}
			} else {
				// A null person marks that no variant exists for the interval, which picks the
				// shorter message below.
				person = null;
			}
		} else {
        	// With offset 0, examLocSelectedPerson, when set, replaces the selected person for
        	// age, sex and the loaded lessons.
        	selectedProgram=new Program(getMyApplication().selectedProgram().getId(), 
        			getMyApplication().selectedProgram().getName(), 
        			getMyApplication().selectedProgram().getProperty().getProperty(),
        			getMyApplication());
        	getMyApplication().loadProgramProps(selectedProgram);
        	getMyApplication().loadProgramLanguages(selectedProgram);
        	getMyApplication().loadProgramReports(selectedProgram);
    		selectedProgram.setTranslationLanguage(getString(R.string.language_indicator));
    		Person p=getMyApplication().selectedPerson();
    		if (getMyApplication().examLocSelectedPerson!=null)
    			p=getMyApplication().examLocSelectedPerson;
        	selectedProgram.setTargetMap(getMyApplication().selectedProgram().getTargetMap());
        	long[] d=getMyApplication().selectedProgram().getHistoryDateIntervalForPerson(p,getMyApplication().yearCorrector);
			getMyApplication().loadLessons(selectedProgram,
					selectedProgram, 
					p.getAge(selectedProgram.getAgeMode(), 
					new Date(d[0])),
					p.isMale(),
					getMyApplication().yearCorrector,
					p, null);
			selectedProgram.setItemState("HIDDEN", p);
		}
				
		// selectedProgram is null only when the offset is nonzero and no template was found; that
		// case falls through to the message branch.
		if ((selectedProgram != null) || (getMyApplication().yearCorrector == 0)) {
			storage.add(new TextContainer(0, null, "<u><b>"+selectedProgram.getStateSign()+selectedProgram.getCompleteDisplayInfo(getMyApplication().yearCorrector)+"</b></u>",selectedProgram));
			// The extra "NO" limits output to the selected lesson, and "YES" is passed as a flag
			// to getHistoryText. Any other value, including a missing extra, gets the all-results
			// heading.
			String showAll = getIntent().getStringExtra("soso.sporty.ShowAll");
			if ("NO".equalsIgnoreCase(showAll)) {
				storage.add(new TextContainer(0, null, "<b><i>"+getString(R.string.sh_results)+"</i></b><br>",null));				
			} else {
				storage.add(new TextContainer(0, null, "<b><i>"+getString(R.string.sh_all_results)+"</i></b>",null));
			}
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("historygoupedbydate", false)) {
				historyGroupedByDate(storage, showAll, selectedProgram.getProperty().getIntProperty("hasPoints",0)==1, selectedProgram);				
			} else {
				storage.add(new TextContainer(0, null, null,null));
				Lesson l=null;
				if ("NO".equalsIgnoreCase(showAll)) {
					// The selected lesson's path, split into at most three parts, locates the
					// matching lesson inside the freshly loaded copy.
					String[] pn=getMyApplication().getSelectedLesson().getPathName(2,false).split("/", 3);
					l=selectedProgram.findLesson(pn, 0);
				}
				getMyApplication().getHistoryText(selectedProgram, storage, l, true, true, 1000000, "YES".equalsIgnoreCase(showAll),selectedProgram.getProperty().getIntProperty("hasPoints",0) == 1,selectedProgram);					
			}
		} else {
			if (person == null) {
				storage
						.add(new TextContainer(0, null,
								getString(R.string.noProgramExistsForIntervallNP,messageIntervall), selectedTargetProgram));
			} else {
				storage
				.add(new TextContainer(0, null,
						getString(R.string.noProgramExistsForIntervall, 
								messageIntervall,person), selectedTargetProgram));				
			}
		}

		return storage;
	}

	/**
	 * Adds the history entries grouped by date.
	 *
	 * @param storage the target list
	 * @param showAll "NO" restricts the history to the selected lesson
	 * @param nopoints true, if points are to be shown
	 * @param printProgram the program to take the history from
	 */
	private void historyGroupedByDate(ArrayList<TextContainer> storage,
			String showAll, boolean nopoints, Program printProgram) {
		// Gathers History entries below the root, sorts them with HistoryComparator and writes
		// them in order. A new day flushes the pending result line and adds a blank line and a
		// date heading, and a new parent path adds a level-1 label. Results are then added in red
		// for failed entries and green otherwise.
		ArrayList<History> v=new ArrayList<History>();
		SportyElement rootElement = printProgram;
		if ("NO".equalsIgnoreCase(showAll)) {
			String[] pn=getMyApplication().getSelectedLesson().getPathName(2, false).split("/", 3);
			rootElement = printProgram.findLesson(pn, 0);
		}
		boolean showTime=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("historyshowtime", false);
		// The deprecated constructor adds 1900 to the year, so this date falls in 3800. It only
		// has to differ from every entry's day, so that the first entry opens a date heading.
		Date ld=new Date(1900,1,1); // arbitrary old date
		Date today=getMyApplication().getToday();
		boolean tdsb=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("maximumoneonth", false);
		// Four weeks is 1000*3600*24*7*4 = 2,419,200,000 ms, which is larger than the int maximum,
		// so long literals are needed.
		Date tds=new Date(today.getTime()-1000l*3600l*24l*7l*4l);
		// Date(0,1,1) is in February 1900, which lets the cut-off below pass entries with any
		// later date.
		if (!tdsb) tds=new Date(0,1,1); // no limitation
		boolean lsv=PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showbestvalueonly", false);
		rootElement.collectHistory(v);
		Date tmoDate;
		Collections.sort(v, new HistoryComparator());
		SimpleDateFormat df=SportyApplication.dDateOnly;
		SimpleDateFormat tdf=SportyApplication.dTimeOnlyPS;
		StringWriter tmpSW=new StringWriter();
		String ooToken="";
		History h1 = null;
		for(History i: v) {
			if ((lsv&&i.ptsWinner)||(!lsv)) {
				tmoDate=i.getDate();
				// break rather than continue: every entry after the first one older than the
				// cut-off is skipped, based on the order HistoryComparator gives.
				if (tmoDate.before(tds)) break; // no entry any more
				// Only year, month and day of month are compared, so entries from the same day
				// share one heading whatever their time.
				if ((tmoDate.getYear()!=ld.getYear())
						||(tmoDate.getDate()!=ld.getDate())
						||(tmoDate.getMonth()!=ld.getMonth())) {
					// With showTime every result is written at once; without it the collected line
					// of the previous day is flushed here before the new heading.
					if (!showTime) {
						String s=tmpSW.toString().trim();
						if (s.length()>0) { // write any result line stored
							storage.add(new TextContainer(2,null,s,h1));
							tmpSW=new StringWriter();
						}
					}
					storage.add(new TextContainer(0, null,null,null));
					storage.add(new TextContainer(0, null,
							"<i><b>"+df.format(tmoDate)+"</b></i>", null));
					ld=tmoDate;
					ooToken="";
				}
				
				// Clearing ooToken at each new day makes the lesson label repeat under every date
				// heading.
				String noteLabel=i.getParent().getPathName(1, true);
				if (!ooToken.equals(noteLabel)) {
					String s=tmpSW.toString().trim();
					if (s.length()>0) { // write any result line stored
						storage.add(new TextContainer(2,null,s,h1));
						tmpSW=new StringWriter();						
					}
					storage.add(new TextContainer(1, null,
							noteLabel, null));
					ooToken=noteLabel;
				}
				if (showTime) {
					tmpSW.append(tdf.format(tmoDate));
					tmpSW.append(": ");
				}
				if (i.getState()==SportyElement.ELEMENT_FAILED) {
					tmpSW.append("<font color=red><b>");					
				} else {
					tmpSW.append("<font color=green><b>");
				}
				tmpSW.append(i.getResult());
				tmpSW.append("</b></font>");
				// Points appear only when the lesson lacks nopoints=1, the flag is true (buildText
				// passes hasPoints==1) and times are shown; a points winner's value is bold,
				// underlined and italic.
				if (((Lesson)i.getParent()).getProperties().getIntProperty("nopoints", 0) != 1
						&& nopoints && showTime) {
					String a="",b="";
					if (i.ptsWinner) {
						a="<b><u><i>";
						b="</i></u></b>";
					}
					String pnt="&nbsp;("+getString(R.string.points_short)+":"+a+i.myPoints+b+")";
					tmpSW.append(pnt);
				}
				if (i.isTraining()) {
					tmpSW.append("&nbsp;<img src='training.png'>");
				}
				// Without showTime, results collect on one line separated by ";&nbsp;". With it,
				// each result becomes its own line tied to its History entry.
				if (!showTime) {
					tmpSW.append(";&nbsp;");
				}
				if (showTime) {
					storage.add(new TextContainer(2, null,tmpSW.toString(),i));
					tmpSW=new StringWriter();
				}
			}
			// h1 follows every entry, including ones skipped by the best-value filter, and it is
			// the History attached to the next flushed line.
			h1=i;
		}
		// Flushes the results still collected for the last label.
		String s=tmpSW.toString().trim();
		if (s.length()>0) {
			storage.add(new TextContainer(2,null,s,h1));
			tmpSW=new StringWriter();						
		}

		
	}

	/*
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		if (showMenu()) {
			inflater.inflate(R.menu.history_menu, menu);
		} else {
			inflater.inflate(R.menu.print_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemIdSelected(int position) {
		switch (position) {
		// The export is named after the program and the person, and makeText provides the CSV
		// passed to storeOrSend with the "sp-res" type.
		case R.id.export: {
			final String dn = getMyApplication().selectedProgram().getName() + "_"
					+ getMyApplication().selectedPerson().getName();
			String res=makeText();
			getMyApplication().storeOrSend(dn, "sp-res", res, this);
			break;
		}
		case R.id.import1: {
			if (SportyApplication.sportIiMode == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.sh_lite_max_5_results), Toast.LENGTH_LONG).show();				
			}
			File dir = Environment.getExternalStoragePublicDirectory("Sport-Ii");
			dir.mkdirs();
			String fn = getMyApplication().selectedProgram().getName() + "_"
					+ getMyApplication().selectedPerson().getName();
			StringWriter sw=new StringWriter();
			// Only letters and digits are kept, so "Run A_B" becomes "RunAB"; files ending in that
			// plus ".sp-res" are offered.
			for(int i=0;i<fn.length();i++) {
				char c=fn.charAt(i);
				if (Character.isLetterOrDigit(c)) {
					sw.append(c);
				}
			}
			final String fn2=sw.toString();
			String [] dirf=dir.list(new FilenameFilter() {
				
				@Override
				public boolean accept(File dir, String filename) {
					return filename.endsWith(fn2+".sp-res");
				}
			});
            LayoutInflater li = LayoutInflater.from(this);
            final View alterInput = li.inflate(R.layout.spinner, null);
            // The dialog is kept in a field so the positive button's handler can reach its
            // spinner.
            alterUser = new AlertDialog.Builder(this)
            	.setTitle(getString(R.string.sh_dia_info1))
            	.setView(alterInput)
            	.setPositiveButton(getString(R.string.sh_dia_info2),new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog,
						int which) {
            		Spinner s=(Spinner) alterUser.findViewById(R.id.spinner1);
            		String fn=(String) s.getSelectedItem();
            		File f=new File(""+dir+"/"+fn);
            		BufferedReader fr = null;
            		try {
            			// read in the charset the export wrote with (see storeOrSend)
            			fr = new BufferedReader(new InputStreamReader(new FileInputStream(f), getMyApplication().getImpExportCharset()));
            			String line;
            			// Only E lines that find a lesson count against the limit: 5 in lite mode,
            			// otherwise 99999.
            			int max=5;
            			if (SportyApplication.sportIiMode == 0) {
            				max=5;
            			} else {
            				max=99999;
            			}
            			int x=0,y=0;
            			Lesson l=null;
            			while((line=fr.readLine())!=null&&max > 0) {
            				String n=line;
            				{
            					n=n.trim();
            					if (n.length()==0) continue;
            					char t=n.charAt(0);
            					switch (t) {
            					// An L line selects the lesson from its fields starting at index
            					// 1. If it is not found, a toast is shown and the E lines that
            					// follow are counted as skipped.
            					case 'L': {
            						String[] e=n.split(";");
            						l=getMyApplication().selectedProgram().findLesson(e, 1);
            						if (l==null) {
            							Toast.makeText(getApplicationContext(),
            									getString(R.string.sh_info3)+" "+e[1]+"/"+e[2]+"/"+e[3]+" "+getString(R.string.sh_info4), Toast.LENGTH_LONG).show();	            								
            						}
            						break;
            					}
            					case 'E': {
            						if (l!=null) {
            							String[] e=n.split(";");
            							// Fixed positions are read: day at 0-1, month at 3-4 and
            							// year at 6-9 of e[1], and hour, minute and second at 0, 3
            							// and 6 of e[2]. Date takes year-1900 and a month from 0.
            							int jr=Integer.parseInt(e[1].substring(6, 6+4));
            							int mo=Integer.parseInt(e[1].substring(3, 3+2));
            							int da=Integer.parseInt(e[1].substring(0, 0+2));
            							int shh=Integer.parseInt(e[2].substring(0, 0+2));
            							int smi=Integer.parseInt(e[2].substring(3, 3+2));
            							int sss=Integer.parseInt(e[2].substring(6, 6+2));
            							Date d=new Date(jr-1900,mo-1,da,shh,smi,sss);
            							// In the result field '!' stands for ';', because ';'
            							// separates the fields; fields 4 and 5 are flags that
            							// count as true only for "1".
            							getMyApplication().addHistory(d.getTime(), e[3].replace("!", ";"), l,"1".equals(e[4]),"1".equals(e[5]), getMyApplication().selectedPerson());
            							x++;
            							max--;
            						} else {
            							y++;
            						}
            						break;
            					}
            					}
            				}
            			}
            			fr.close();
            			// Reports how many entries were imported and how many were skipped for
            			// lack of a lesson, then rebuilds the list.
            			Toast.makeText(getApplicationContext(),
            					""+x+" "+getString(R.string.sh_info5)+" "+y+" "+getString(R.string.sh_info6), Toast.LENGTH_LONG).show();
            			showText();
            		} catch (IOException e) {
            			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            		} finally {
            			if (fr != null) {
            				try {
            					fr.close();
            				} catch (IOException e) {
            				}
            			}
            		}
                            }

                            })
            		.setNegativeButton(getString(R.string.dia_cancel), null)
            		.create();
            alterUser.show();
            // The dialog's views can be found only after show(). The shared spinner layout's text
            // field is hidden.
            Spinner s=(Spinner) alterUser.findViewById(R.id.spinner1);
            alterUser.findViewById(R.id.editText1).setVisibility(View.GONE);
            ArrayAdapter<CharSequence> s0 = new ArrayAdapter<CharSequence>(
        		    this,
            		R.layout.startspinnerlayout
            		);
            s0.setDropDownViewResource(R.layout.startspinnerlayoutrow);
            // dir.list returns null when the directory cannot be read, which leaves the spinner
            // empty.
            for(int i=0;dirf!=null&&i<dirf.length;i++) {
                s0.add(dirf[i]);            	
            }
            s.setAdapter(s0);
			break;
		}
		case R.id.print: {
			doWebViewPrint();
		}
		}
		return true;
	}

	/**
	 * Exports the shown history as CSV.
	 *
	 * @return the CSV text
	 */
	private String makeText() {
		// The root follows the same "NO" rule as buildText, but on the selected program itself
		// rather than on a loaded copy; exportToCSV writes into the StringWriter.
		StringWriter res=new StringWriter();
		String showAll = getIntent().getStringExtra("soso.sporty.ShowAll");
		SportyElement rootElement = getMyApplication().selectedProgram();
		if ("NO".equalsIgnoreCase(showAll)) {
			String[] pn=getMyApplication().getSelectedLesson().getPathName(2, false).split("/", 3);
			rootElement = getMyApplication().selectedProgram().findLesson(pn, 0);
		}
		rootElement.exportToCSV(res);
		return res.toString();
	}
}
