package de.obdelix.sportii;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import de.obdelix.sportii.lite.R;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

public class ExaminerLessonsActivity extends MyActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SportyConstants {
	
	private int[] buttonsd = {R.id.button1d,R.id.button2d,R.id.button3d,R.id.button4d,
			R.id.button5d,R.id.button6d,R.id.button7d,R.id.button8d};
	private int[] buttonsi = {R.id.empty,R.id.iv_chg,R.id.iv_del,R.id.button4,
			R.id.button5,R.id.button6,R.id.button7,R.id.button8};
	private ArrayList<DialogInfo> enterInfo=new ArrayList<DialogInfo>();
	private ArrayList<Dialog> enterValue=new ArrayList<Dialog>();
	private String lessonFailed = "\u00dcbung nicht bestanden!";
	private String lessonMetPassed = ": bestanden!";
	private String lessonPassed = "\u00dcbung bestanden!";
	private CharSequence lessonPassedShort = "bestanden!";
	private boolean noPersonsFlag=false;
	private int[] personAgeList;
	private int[] personSucList;
	private int[] personSexList;
	private int[] textView = {R.id.textView1,R.id.textView2,R.id.textView3,R.id.textView4,
			R.id.textView5,R.id.textView6,R.id.textView7,R.id.textView8};

	private class DialogInfo {
		public int result;
		public Targetting target;
		public String[] dialogValue;
		public String[] dialogTarget;
		public String dialogTitle;
		public int dialogTargetPos;
		public boolean[] editMarker;
		public int w;
		public boolean multiDialog;
		public int[] points;
		public boolean onlyValidValues;
		public int dialogCheckType=0; // 0=decimal lower equal, 1=decimal greater equal, 2=pass/fail, 3=irrelevant, no data
		public String dialogProps;
		public Property properties;
		public String targetting;

		public DialogInfo() {}
	}

	/**
	 * Returns null for pass/fail lessons. Otherwise it recomputes points for every value slot from
	 * "value|props", underlines the slot being edited, and with more than one attempt adds the
	 * combined score from calcValue. Without a target every slot keeps 0 points.
	 */
	private CharSequence bildTitle(DialogInfo dia) {
		if(dia.dialogCheckType==2)
			return null;

		dia.points=new int[dia.editMarker.length];
		String t="<b>";
		t+=" ";
		for(int i=0;i<dia.editMarker.length;i++) {
			if (i==dia.dialogTargetPos)
				t+="<i><b><u>";
			if (dia.target!=null) {
				dia.points[i]=dia.target.getPoints(dia.dialogValue[i]+"|"+dia.dialogProps, getExemSelectedPerson(), getMyApplication().getToday(), getExemSelectedPerson().isMale());
				String cp=dia.points[i]+"";
				t+=cp+" "+getString(R.string.points_short);
			}
			if (i==dia.dialogTargetPos)
				t+="</u></b></i>";
			t+="&nbsp;";
		}
		t+="</b>";
		if (dia.editMarker.length>1) {
			int sub=dia.properties.getIntProperty("pointcnt",-1);
			String hs= dia.properties.getStringProperty("pointmode","");	
			// The count and mode are shown only when pointcnt is at least 1, e.g. " best 2".
			String sm=(sub>=1) ? " "+hs+" "+sub : "";
			dia.w=calcValue(dia.points,dia);
			t+="<br>"+getString(R.string.ownvalue_shortxxx)+"("+RESULT_OPPS[dia.result]+sm+"): "+dia.w+getString(R.string.points_short);
		}
		return Html.fromHtml(t);
	}

	private String[] buildItemsList(String ff,String dir, boolean extended) {
		Hashtable<String,long[]> ht=getMyApplication().findFile(ff, dir);
		// remove duplicates
		Hashtable<String,long[]> vht=new Hashtable<String,long[]>();
		ArrayList<String> vhtnew=new ArrayList<String>();
		// Entries with the same last-modified time and size count as one file. Hashtable order
		// decides which name survives.
		for(String fn : ht.keySet()) {
			long[] flp=ht.get(fn);
			String fa=flp[0]+","+flp[1];
			int ii=vhtnew.indexOf(fa);
			if (ii<0) {
				vhtnew.add(fa);
				vht.put(fn, flp);
			}
		}
		ht=vht;
		// The plain list reserves slot 0 for the "SHARE" entry, so the file names start at index
		// 1.
		int pref=( !extended?1:0 );
		String[] lines=new String[ht.size()+pref];
		int ag=(!extended?-1:0);
		if (ag<0) {
			lines[0]="SHARE";
			ag=1;
		}
		for(String fn : ht.keySet()) {
			long[] flp=ht.get(fn);
			fn=fn.replace("/"+ff,"");
			Date lm=new Date(flp[0]);
			if (extended)
				fn+="\n    "+ SportyApplication.dDateOnly4.format(lm) + "; "+ SportyApplication.dTimeOnlyPS.format(lm) + "\n    " +flp[1] + " Bytes";
			lines[ag++]=fn;
		}
		return lines;
	}

	/**
	 * Fills the filter counts. Ages 0-99 are counted one slot per year, and ages outside that
	 * range are left out. Sex index 1 is male and 0 is female.
	 */
	private void calculateFilterArrays() {
		personAgeList=new int[101];
		personSexList=new int[2];
		personSucList=new int[2];
		ArrayList<Person> p = getMyApplication().getExaminerPerson();
		// With an empty list the hint is shown only once per activity, tracked by noPersonsFlag. A
		// null list shows it every time.
		if (p == null || ( p.size() == 0 && !noPersonsFlag)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Html.fromHtml(getString(R.string.no_persons_availabe)));
			builder.setNeutralButton(getString(R.string.dia_ok), null);
			builder.setPositiveButton(R.string.import1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int id) {
					importFromFileDialog();
				}
			});
			builder.show();
			noPersonsFlag=true;
		}
		if (p != null) {
			for (Person e : p) {
				int age=e.getAge(getMyApplication().selectedProgram().getAgeMode(),getMyApplication().getToday());
				if (age>=0 && age <100)
					personAgeList[age]++;
				if (e.isMale())
					personSexList[1]++;
				else
					personSexList[0]++;
			}
			personSucList[0]=1;
			personSucList[1]=1;
		}
	}
	
	/**
	 * Decides whether the value at dialogTargetPos meets its target. Type 3 always passes. Type 2
	 * passes only when the text contains one of the "passed" phrases.
	 */
	private boolean checkSuccess(DialogInfo dia) {
		if (dia.dialogCheckType==3)
			return true;
		boolean result=false;
		String val=dia.dialogValue[dia.dialogTargetPos];
		if(dia.dialogCheckType==2) {
			if (val.indexOf(lessonMetPassed)>=0 || val.indexOf(lessonPassed)>=0) {
				result=true;
			}
		}
		else {
			// decimal values within target...evaluate length, target and position
			int len=val.length();
			String v=val;
			while(v.length()>0 && (v.charAt(0)==' ' || v.charAt(0)=='0'))
				v=v.substring(1);
			// A value starting with a separator gets a leading zero, so ".5" becomes "0.5" before
			// the numeric comparison.
			if (v.length()>0 && !Character.isLetterOrDigit(v.charAt(0)))
				v="0"+v;
			// Pads back to the original length so the aligned value lines up with the target.
			// Example: "  012.50" loses its leading blanks and zero to become "12.50", then is
			// padded to "   12.50".
			v="                           ".substring(0,len-v.length())+v;
			int vi=v.compareTo(dia.dialogTarget[dia.dialogTargetPos]);
			Double val1=Targetting.calculateValue(v.trim());
			Double val2=Targetting.calculateValue(dia.dialogTarget[dia.dialogTargetPos].trim());
			// The pass decision compares numeric values, not text. Type 0 passes when the value is
			// at or below the target (lower is better); type 1 passes when it is at or above.
			int vi2=val1.compareTo(val2);
			if (vi2<=0 && dia.dialogCheckType==0) {
				result=true;
			}
			if (dia.dialogCheckType==1 && vi2>=0) {
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * Steps one entry down, wrapping around, and works on the dialog on top of the enterValue
	 * stack. Digits run 9..0; column 0 uses " " instead of 0, so it cycles 9..1, " ", 9. A 0 after
	 * a ":" wraps to 5, keeping tens of minutes or seconds within 0-5. Pass/fail texts toggle; any
	 * other text becomes "0".
	 */
	private String decText(String text, int i) {
		Dialog dialog = enterValue.get(enterValue.size()-1);
		if (text.contains(lessonPassedShort)) {
			// pass/fail text is handled by the lesson
			return getMyApplication().getSelectedLesson().decText(text);
		}
		else if (lessonPassed.equals(text))
			return lessonFailed;
		else if (lessonFailed.equals(text))
			return lessonPassed;
		else if (" ".equals(text)) {
			text="9";
		}
		else if ("0".equals(text)) {
			// Column 0 never shows a 0; a blank stands for it.
			if (i==0)
				text=" ";
			else if (i>0 && ((TextView) dialog.findViewById(textView[i-1])).getText().toString().equals(":"))
				text="5";
			else
				text="9";
		}
		else if ("1".equals(text)) {
			if (i==0)
				text=" ";
			else
				text= "0";
		}
		else if ("2".equals(text))
			text="1";
		else if ("3".equals(text))
			text="2";
		else if ("4".equals(text))
			text="3";
		else if ("5".equals(text))
			text="4";
		else if ("6".equals(text))
			text="5";
		else if ("7".equals(text))
			text="6";
		else if ("8".equals(text))
			text="7";
		else if ("9".equals(text))
			text="8";
		else
			text= "0";
		return text;
	}
	

	/**
	 * enterValue and enterInfo are parallel stacks: a dialog and its info are pushed before show
	 * and popped together on OK or cancel. Every handler therefore works on the last element.
	 */
	private void displayEnterValueDialog(final DialogInfo dia) {
		View view = LayoutInflater.from(this).inflate(R.layout.entervaluemulti, null);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (dia.target!=null || dia.dialogTarget.length>1)
			builder.setTitle(bildTitle(dia));
		builder.setMessage(Html.fromHtml(ImageTool.insertImageTag(dia.dialogTitle),new ImageTool(ExaminerLessonsActivity.this,getMyApplication().getScreenSize()),null));
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.dia_ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				storeHistory(true,false);
				enterValue.remove(enterValue.size()-1);
				enterInfo.remove(enterInfo.size()-1);
			}	
		});
		builder.setNeutralButton(getString(R.string.dia_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enterValue.remove(enterValue.size()-1);
				enterInfo.remove(enterInfo.size()-1);
			}	
		});

		Dialog v = builder.create();
		enterValue.add(v);
		enterInfo.add(dia);
		v.show();
		// The title is set again after show because the points depend on the dialog state.
		if (dia.target!=null || dia.dialogTarget.length>1) {
			v.setTitle(bildTitle(dia));
		}

		// Property fields are added only to the outermost dialog. The properties are then read
		// back and the title rebuilt, since points depend on them.
		if (enterValue.size()==1) {
			View.OnClickListener showProps=new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// call for showing dialog
					incDecButtonClicked(null,true);
				}
			};
			SportyApplication.addPropertyFields(v, getMyApplication().selectedProgram(), SportyApplication.globalProperty, getMyApplication().getSelectedLesson().getProperties().getStringProperty("props",null), showProps,false);
			Property pn=new Property("");
			SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
			dia.dialogProps=pn.getProperty();
			if (dia.target!=null || dia.dialogTarget.length>1)
				v.setTitle(bildTitle(dia));
			}

		View.OnClickListener incList = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				incDecButtonClicked(view,true);
			}
		};
		View.OnClickListener decList = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				incDecButtonClicked(view,false);
			}
		};
		// The layout has exactly eight digit columns, matching the three id arrays.
		for(int i=0;i<=7;i++) {
			((Button) v.findViewById(buttonsi[i])).setOnClickListener(incList);
			((Button) v.findViewById(buttonsd[i])).setOnClickListener(decList);
			((TextView)v.findViewById(textView[i])).setTextColor(Color.GREEN);
		}
		if (dia.dialogValue.length>1) {
			v.findViewById(R.id.button0).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Moves to the previous attempt and wraps from the first to the last.
					// Properties are re-read so colour and title use current values.
					Dialog dia1=enterValue.get(enterValue.size()-1);
					DialogInfo dinf=enterInfo.get(enterInfo.size()-1);
					dinf.dialogTargetPos--;
					if (dinf.dialogTargetPos==-1)
						dinf.dialogTargetPos=dinf.dialogTarget.length-1;
					dia1.findViewById(R.id.button9).setEnabled(true);
					displayFields(dia1,dinf,dinf.dialogTargetPos);
					Property pn=new Property("");
					SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
					dinf.dialogProps=pn.getProperty();
					updateSuccessColor(dia1,dinf);					
					((AlertDialog) dia1).setTitle(bildTitle(dinf));
				}
			});
			v.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Dialog dia1=enterValue.get(enterValue.size()-1);
					DialogInfo dinf=enterInfo.get(enterInfo.size()-1);
					dinf.dialogTargetPos++;
					// Wraps from the last attempt back to the first.
					if (dinf.dialogTargetPos==dinf.dialogTarget.length)
						dinf.dialogTargetPos=0;
					dia1.findViewById(R.id.button0).setEnabled(true);
					displayFields(dia1,dinf,dinf.dialogTargetPos);
					Property pn=new Property("");
					SportyApplication.handlePropertyFields(enterValue.get(enterValue.size()-1), getMyApplication().selectedProgram(), pn, false,false);
					dinf.dialogProps=pn.getProperty();
					updateSuccessColor(dia1,dinf);					
					((AlertDialog) dia1).setTitle(bildTitle(dinf));
				}
			});		
		}
		else {
			v.findViewById(R.id.button0).setVisibility(View.GONE);
			v.findViewById(R.id.button9).setVisibility(View.GONE);
		}

		if (dia.multiDialog) {
			v.findViewById(R.id.button_multi).setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					openMultiDialog();}
			});	
		} else 
			((Button) v.findViewById(R.id.button_multi)).setVisibility(View.GONE);

		if (dia.target!=null) {
			(((Button) v.findViewById(R.id.button9d))).setVisibility(View.VISIBLE);
			((Button) v.findViewById(R.id.button9d)).setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View view) {
					openInfoDialog();}
			});
		}
		displayFields(v,dia,0);
		}

	/**
	 * Numeric mode requires check type 0, 1 or 3 and a value whose first non-blank character is a
	 * digit. Other values show the lesson's first text in column 0.
	 */
	private void displayFields(Dialog v, DialogInfo dia, int newPos) {		
		if ((dia.dialogCheckType<=1 || dia.dialogCheckType==3) && Character.isDigit(dia.dialogValue[newPos].trim().charAt(0))) {
			// Padding lets the loop read all eight columns of a shorter value without running past
			// its end.
			String val=dia.dialogValue[newPos]+"            ";
			for(int i=0;i<=7;i++) {
				char cc=val.charAt(i);
				// Column 0 always shows its character, even when it is a blank.
				if (('0'<=cc && cc<='9') || i==0) {
					((TextView) v.findViewById(textView[i])).setText(dia.dialogValue[newPos].substring(i,i+1));
				}
				else if (".,:".indexOf(cc)>=0) {
					((TextView) v.findViewById(textView[i])).setText(dia.dialogValue[newPos].substring(i,i+1));
					// Separators stay visible but cannot be changed.
					v.findViewById(buttonsi[i]).setVisibility(View.INVISIBLE);
					v.findViewById(buttonsd[i]).setVisibility(View.INVISIBLE);
				}
				else {
					((TextView) v.findViewById(textView[i])).setText("");
					v.findViewById(textView[i]).setVisibility(View.GONE);
					v.findViewById(buttonsi[i]).setVisibility(View.GONE);
					v.findViewById(buttonsd[i]).setVisibility(View.GONE);
				}
			}
		}
		else {
			for(int i=0;i<=7;i++) {
				v.findViewById(buttonsd[i]).setVisibility(View.GONE);
				v.findViewById(buttonsi[i]).setVisibility(View.GONE);
				v.findViewById(textView[i]).setVisibility(View.GONE);
			}
			
			v.findViewById(textView[0]).setVisibility(View.VISIBLE);
			v.findViewById(buttonsd[0]).setVisibility(View.VISIBLE);
			v.findViewById(buttonsi[0]).setVisibility(View.VISIBLE);
			String etx=ImageTool.insertImageTag(getMyApplication().getSelectedLesson().getFirstText());
			((TextView) v.findViewById(textView[0])).setText(
					Html.fromHtml(etx,new ImageTool(this,getMyApplication().getScreenSize(),((TextView) v.findViewById(textView[0])).getLineHeight()),null));
		}
	}

	private void exportToFile() {
		File d=Environment.getExternalStoragePublicDirectory("Sport-Ii");
		d.mkdirs();
		
		Program prog=getMyApplication().selectedProgram();
		// A setting keyed by the program's key in the global properties overrides the program's
		// own export name.
		String ef=SportyApplication.globalProperty.getStringProperty("prop3.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop3.v", null));
		String efFolder=SportyApplication.globalProperty.getStringProperty("prop5.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop5.v", null));
		// An absolute path is exported directly. Otherwise the user picks a target from the folder
		// listing.
		if (ef.startsWith("/")) {
			new LongOperationExport(this,false,ef).execute(ExaminerLessonsActivity.this);
		} 
		else {
			openSelectDialogImportExport(ef,efFolder,buildItemsList(ef,efFolder,false),getMyApplication().dirContent(efFolder),-1,efFolder,false);
		}
	}

	@SuppressLint("UseValueOf")
	private void findRelatedFiles() {
		Program prog=getMyApplication().selectedProgram();
		String ifx=SportyApplication.globalProperty.getStringProperty("prop2.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop2.v", null));
		String ef=SportyApplication.globalProperty.getStringProperty("prop3.v."+prog.getProperty().getStringProperty("key", ""),prog.getProperty().getStringProperty("prop3.v", null));

		Hashtable<String,long[]> htImp=getMyApplication().findFileFromRoot(ifx);
		Hashtable<String,long[]> htExp=getMyApplication().findFileFromRoot(ef);
		StringWriter sw=new StringWriter();

		String msg1=(htImp.size()>0)?"<font size='+1'><u><i><b>Import ("+ifx+")</b></i></u></font><br><br>":"<font size='+1'><u><i><b>Keine Import-Dateien mit Namen "+ifx+" gefunden!</b></i></u></font><br><br>";
		sw.append(msg1);
		ArrayList<String> vhtnew=new ArrayList<String>();
		vhtnew.addAll(htImp.keySet());
		final Hashtable<String,long[]> xxx=htImp;
		Collections.sort(vhtnew, new Comparator<String>() {
			// descending=newest first
			@Override
			public int compare(String arg0, String arg1) {
				long[] flp1=xxx.get(arg0);
				long[] flp2=xxx.get(arg1);
				long na=flp1[0];
				long nb=flp2[0];	
				if(na>nb)
					return -1;
				if(na<nb)
					return 1;
				return 0;
			}});	
		int i=1;
		for(String fn : vhtnew) {
			long[] flp=htImp.get(fn);
			fn=fn.replace("/"+ifx,"");
			sw.append("<b>("+i+")</b>&nbsp;"+fn+"<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+SportyApplication.dDateOnly4.format(flp[0])+"; "+SportyApplication.dTimeOnlyPS.format(flp[0]) + "<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+flp[1] + " Bytes<br><br>");
			i++;
		}
		
		// The export name can be a pattern with angle brackets. They are escaped because the text
		// is rendered as HTML.
		ef=ef.replace("<", "&lt;").replace(">", "&gt;");
		msg1=(htExp.size()>0)?"<font size='+1'><u><i><b>Export ("+ef+")</b></i></u></font><br><br>":"<font size='+1'><u><i><b>Keine Export-Dateien mit dem Namensmuster "+ef+" gefunden!</b></i></u></font><br><br>";
		sw.append(msg1);
		vhtnew=new ArrayList<String>();
		vhtnew.addAll(htExp.keySet());
		final Hashtable<String,long[]> yyy=htExp;
		Collections.sort(vhtnew, new Comparator<String>() {
			// descending=newest first
			@Override
			public int compare(String arg0, String arg1) {
				long[] flp1=yyy.get(arg0);
				long[] flp2=yyy.get(arg1);
				long na=flp1[0];
				long nb=flp2[0];	
				if(na>nb)
					return -1;
				if(na<nb)
					return 1;
				return 0;
			}});	
		i=1;
		for(String fn : vhtnew) {
			long[] flp=htExp.get(fn);
			sw.append("<b>("+i+")</b>&nbsp;"+fn+"<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+SportyApplication.dDateOnly4.format(flp[0])+"; "+SportyApplication.dTimeOnlyPS.format(flp[0]) + "<br>");
			sw.append("&nbsp;&nbsp;&nbsp;"+flp[1] + " Bytes<br><br>");
			i++;
		}

		getMyApplication().showHtmlDialog(this, sw.toString());
	}

}
