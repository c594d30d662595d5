/*
 * Drives an on-screen keypad in ExaminerLessonsActivity that edits a value and hands it to the
 * activity for storage. In digit mode (no target list), setText supplies a formatted template.
 * Each key press overwrites the digit under a wrapping cursor, and separators stay in place. In
 * mapped mode, setMap binds digit buttons to entries of a value map, and a press selects one
 * entry. Every edit ends in showText, which asks the activity to validate the value, toggles the
 * go and stopwatch buttons and renders HTML with the cursor digit highlighted. go stores the
 * result and leaves keypad mode; setText or setMap must run first so digitCnt and the maps are
 * set.
 */
package de.obdelix.sportii;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.obdelix.sportii.lite.R;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;

public class EnterValueDialog {
	ExaminerLessonsActivity main;
	private TextView value;
	private TextView valueML;
	private String valueText;
	private String initValueText;
	private String initSB;
	private Hashtable<String, String> mTargetMap;
	private Hashtable<Integer, Integer> mButtonMap;
	private ArrayList<String> mTargetting;
	private Button goLeft;
	private Button goRight;
	private Button clear;
	private Button go;
	private Button sw;
	private String mValueMap;
	private String mLmd;
	private Object mLnv;
	private String mLtc;
	private int digitCnt;
	private String mLastSuccess;
	private int cursorPos;
	/**
	 * Background of the displayed value while main.checkValue rejects it.
	 */
	int failColor=Color.rgb(128, 0, 0);
	/**
	 * Indices 0 to 9 hold the button for that digit, since setMap labels buttonMap[i] with i.
	 * Indices 10 to 14 are cursor left, clear, cursor right, go and stopwatch.
	 */
	int[] buttonMap={R.id.button13, 
			R.id.button9, R.id.button10, R.id.button11,
			R.id.button8, R.id.button7, R.id.button6,
			R.id.button3, R.id.button4, R.id.button5,
			R.id.button1, R.id.buttonAC, R.id.button2,
			R.id.button12, R.id.buttonSW 
	};
	private boolean isVisible=false;
	private boolean onlyValidValues;

	public EnterValueDialog(ExaminerLessonsActivity context, boolean isVisible) {
		main=context;
		SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		// When true, a value that fails checkValue cannot be submitted, and setMap adds no not-ok
		// choice.
		onlyValidValues=prefs.getBoolean("onlyValidValues",false);

		this.isVisible=isVisible;
		init();
	}
	
	private void init() {
		valueText="";
		value= (TextView) main.findViewById(R.id.textView1);
		valueML= (TextView) main.findViewById(R.id.textView2);
		goLeft= (Button) main.findViewById(R.id.button1);
		goLeft.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goLeft();
			}
		});
		goRight= (Button) main.findViewById(R.id.button2);
		goRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goRight();
			}
		});
		clear= (Button) main.findViewById(R.id.buttonAC);
		clear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clear();
			}
		});
		go= (Button) main.findViewById(R.id.button12);
		go.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				go();
			}
		});
		sw= (Button) main.findViewById(R.id.buttonSW);
		sw.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addToStopWatch();
			}
		});
		// The field sw ends up holding the cancel button; other code fetches the stopwatch button
		// again by id.
		sw= (Button) main.findViewById(R.id.buttonCancel);
		sw.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		
		// Shared by the ten digit buttons: each passes its own label to insert.
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button log = (Button) v ;
				CharSequence text = log.getText();
				insert(text);
			};
		};
		main.findViewById(R.id.button3).setOnClickListener(ocl);
		main.findViewById(R.id.button4).setOnClickListener(ocl);
		main.findViewById(R.id.button5).setOnClickListener(ocl);
		main.findViewById(R.id.button6).setOnClickListener(ocl);
		main.findViewById(R.id.button7).setOnClickListener(ocl);
		main.findViewById(R.id.button8).setOnClickListener(ocl);
		main.findViewById(R.id.button9).setOnClickListener(ocl);
		main.findViewById(R.id.button10).setOnClickListener(ocl);
		main.findViewById(R.id.button11).setOnClickListener(ocl);
		main.findViewById(R.id.button13).setOnClickListener(ocl);
	}
	
	protected void insert(CharSequence text) {
		String as="";
		as+=text;
		if (mTargetting==null) {
			StringWriter sw = new StringWriter();
			int n=0;
			// Rebuilds the template and replaces only the digit whose digit index equals
			// cursorPos, so separators keep their places; for example "01:23" with cursorPos 2 and
			// "7" becomes "01:73", and goRight then moves to index 3.
			for (int i=0;i<valueText.length();i++) {
				char c=valueText.charAt(i);
				if (Character.isDigit(c)) {
					if (n==cursorPos) {
						sw.append(text);
					} else {
						sw.append(c);
					}
					n++;
				}	else {
					sw.append(c);
				}
			}
			valueText=sw.toString();
			goRight();
		} else {
			try {
				// the last character of the button text is the button's digit
				int b=Integer.valueOf(as.substring(as.length()-1));
				// k is the button's entry index in the split value map; counted from the end of
				// mTargetting, index 0 of 4 targets gives sk 3. An unmapped digit makes get return
				// null, and the catch below reports it.
				int k=mButtonMap.get(b).intValue();
				int sk;
				if (k<mTargetting.size()) {
					sk=k+1;
					sk=mTargetting.size()-sk;
					as=mTargetting.get(sk);
				} else {
					as="nicht ok";
				}
				if ("nicht ok".equals(as)) {
					mLastSuccess=null;
					valueText="nicht ok";
				} else {
					// Two lookups: "BU"+digit gives the map key, and the key gives the target
					// label, shown by its ".N" program property or the label itself.
					String buttonKey=mTargetMap.get("BU"+b);
					String target=mTargetMap.get(buttonKey);
					String isok=target;
					if (target!=null) {
						isok=main.getMyApplication().selectedProgram().getProperty().getStringProperty(target+".N",target);
						mLastSuccess=target;
					}
					if (isok!=null) {
						valueText=ImageTool.insertImageTag(isok+"[" + target + "]: <i><b>" + as + "</b></i>");
					} else {
						valueText="not ok";
					}
				}
			} catch (Exception ex) {
				String logId = main.getMyApplication().logException("EnterValueDialog:insert",ex);
				Toast.makeText(main, "ERROR occurred: "+ logId, Toast.LENGTH_LONG).show();
			}
			showText();
		}
	}

	protected void addToStopWatch() {
		// A lesson already recorded for the selected person only refreshes and shows the
		// stopwatch; otherwise mode "X" updates a property, and any other mode adds the lesson
		// first.
		if (main.getMyApplication().containsSelectedLesson(main.getMyApplication().selectedLesson(),main.getExemSelectedPerson())>=0) {
			updateStopWatch();
			main.showStopWatch(true);
		} else {
			if ("X".equals(mLmd)) {
				main.updateStoptWatchXProperty();
			} else {
				main.addToStopWatch();
				updateStopWatch();
				main.showStopWatch(false);
			}
		}
	}

	protected void go() {
		String value = valueText;
		if (mTargetting!=null) {
			if (mLastSuccess!=null) {
				// Mapped mode stores a verdict string instead of the displayed HTML.
				value="["+mLastSuccess+"] ok";
			} else {
				value="nicht ok";
			}
		} else {
			// Leading zeros are dropped, and a "0" goes back before a leading separator, so
			// "00:45" is stored as "0:45".
			while (value.length()>0 && value.charAt(0)=='0') {
				value=value.substring(1);
			}
			if (!Character.isDigit(value.charAt(0))) value= "0"+value;
		}
		main.storeValue(value,main.getExemSelectedPerson());
		clear();
		main.stopKeyPadMode();
	}

	protected void cancel() {
		main.stopKeyPadMode();
	}

	protected void clear() {
		cursorPos=0;
		// Restores the template from the last setText; in mapped mode initSB re-selects the first
		// mapped button.
		valueText=initValueText;
		mLastSuccess=null;
		if (initSB!=null) {
			insert(initSB);
		} else {
			showText();
		}
	}

	protected void goRight() {
		cursorPos++;
		// The cursor wraps across the digitCnt digits only, skipping separators.
		if (cursorPos==digitCnt) {
			cursorPos=0;
		}
		showText();
	}

	protected void goLeft() {
		cursorPos--;
		if (cursorPos<0) {
			cursorPos=digitCnt-1;
		}
		showText();
	}

	public void setText(String valuet, String mask) {
		cursorPos = 0;
		valueText=valuet;
		initValueText = valuet;
		digitCnt=0;
		// Digits are counted only when the value starts with a digit; otherwise digitCnt stays 0
		// and the cursor has no digits to move over.
		if (valueText!=null && valueText.length()>0 && Character.isDigit(valueText.charAt(0))) {
			for (int i=0;i<valueText.length();i++) {
				if (Character.isDigit(valueText.charAt(i))) digitCnt++;
			}
			if (mask!=null) {
				// The cursor starts at the first digit of the masked tail: "01:23.45" with a
				// 5-character mask gives p 3, two digits before it, so cursorPos 2.
				int p=Math.max(0,valuet.length()-mask.length());
				for (int i=0;i<p;i++) {
					if (Character.isDigit(valuet.charAt(i))) cursorPos++;
				}
				cursorPos=Math.min(cursorPos,digitCnt-1);
			}
		}
		showText();
	}

	private void showText() {
		String b;
		if (mTargetting!=null) {
			if (mLastSuccess!=null) {
				b="["+mLastSuccess+"] ok";
			} else {
				b="";
			}
		} else {
			// The checked string follows go's normalisation, but an empty or null value becomes
			// "0".
			b=valueText;
			if (b!=null) {
				while (b.length()>0 && b.charAt(0)=='0') {
					b=b.substring(1);
				}
				if (b.length()==0) {
					b="0";
				} else {
					if (!Character.isDigit(b.charAt(0))) b= "0"+b;
				}
			} else {
				b="0";
			}
		}
		int digitSum=0;
		boolean containsDigits=false;
		for (int i=0;i<b.length();i++) {
			if (Character.isDigit(b.charAt(i))) {
				digitSum+=Integer.valueOf(""+b.charAt(i));
				containsDigits=true;
			}
		}
		boolean ok;
		if (main.getMyApplication().isInputEnabled()) {
			// An all-zero value is not marked as failed, yet go stays disabled.
			if (containsDigits && digitSum==0) {
				main.findViewById(R.id.button12).setEnabled(false);
				ok=true;
			} else {
				ok=main.checkValue(b,main.getExemSelectedPerson());
				if (!ok) {
					if (onlyValidValues) {
						main.findViewById(R.id.button12).setEnabled(false);
					} else {
						main.findViewById(R.id.button12).setEnabled(true);
					}
				} else {
					main.findViewById(R.id.button12).setEnabled(true);
				}
			}
			if (mLtc!=null) {
				main.findViewById(R.id.buttonSW).setEnabled(true);
			} else {
				main.findViewById(R.id.buttonSW).setEnabled(false);
			}
		} else {
			main.findViewById(R.id.button12).setEnabled(false);
			ok=true;
		}
		StringWriter sw = new StringWriter();
		boolean cursorOnTime=false;
		// Highlights the digit at cursorPos. When the character before it is a colon, cursorOnTime
		// is set.
		if (valueText!=null) {
			int n=0;
			char lastc='X';
			for (int i=0;i<valueText.length();i++) {
				char c=valueText.charAt(i);
				if (Character.isDigit(c)) {
					if (n==cursorPos) {
						sw.append("<font color='YELLOW'><b><u>");
						sw.append(c);
						sw.append("</u></b></font>");
						if (lastc==':') {
							cursorOnTime=true;
						}
					} else {
						sw.append(c);
					}
					n++;
				}	else {
					sw.append(c);
				}
				lastc=c;
			}
		}
		if (mTargetting==null) {
			// Buttons for digits 6 to 9 are disabled when the cursor follows a colon, so that
			// digit can only be 0 to 5.
			for (int i=6;i<=9;i++) {
				main.findViewById(buttonMap[i]).setEnabled(!cursorOnTime);
			}
		}
		if (isVisible) {
			if (mTargetting==null) {
				value.setBackgroundColor(ok?Color.BLACK:failColor);
				value.setText(Html.fromHtml(sw.toString()));
				value.setVisibility(View.VISIBLE);
				valueML.setVisibility(View.GONE);
			} else {
				valueML.setBackgroundColor(ok?Color.BLACK:failColor);
				// Mapped text may hold img tags, so ImageTool, scaled to the text size, resolves
				// them.
				valueML.setText(Html.fromHtml(sw.toString(),new ImageTool(main, main.getMyApplication().getScreenSize(), (int) valueML.getTextSize()), null));
				value.setVisibility(View.GONE);
				valueML.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setFlags(String lvm, String ltm, String lnv, String ltc) {
		mValueMap=lvm;
		mLmd=ltm;
		mLnv=lnv;
		mLtc=ltc;
	}

	public void setMap(String lvm, ArrayList<String> tg) {
		mValueMap=lvm;
		mTargetting=tg;
		mTargetMap=new Hashtable<String,String>();
		mButtonMap=new Hashtable<Integer,Integer>();
		mLastSuccess=null;
		initSB=null;
		// The value map is a comma list of key:label pairs; the button for each label comes from
		// its ".P" program property.
		if (mValueMap!=null) {
			for (int i=0;i<=9;i++) {
				main.findViewById(buttonMap[i]).setEnabled(false);
				((Button) main.findViewById(buttonMap[i])).setText(""+i);
			}
			String bt;
			if (!onlyValidValues) {
				// Adds a key "0" not-ok choice, which falls back to button 0 below.
				mValueMap+=",0:<img src='notok.png'>";
			}
			String[] bts=mValueMap.split(",");
			for (int i=0;i<bts.length;i++) {
				bt=bts[i];
				String[] ix=bt.split(":");
				if (ix.length>=2) {
					mTargetMap.put(ix[0],ix[1]);
					// -999999 marks a label without a ".P" position; such entries get no button.
					int j=-999999;
					j=main.getMyApplication().selectedProgram().getProperty().getIntProperty(ix[1]+".P",j);
					if (j==-999999 && "<img src='notok.png'>".equals(ix[1])) j=0;
					if (j!=-999999) {
						mTargetMap.put("BU"+j,ix[0]);
						main.findViewById(buttonMap[j]).setEnabled(true);
						String bu="";
						// A one-character label is bracketed before its digit; the last character
						// stays the digit that insert parses.
						if (ix[1].length()==1) {
							bu="["+ix[1]+"]"+j;
						} else {
							bu=ix[1]+j;
						}
						if (initSB==null) initSB=""+j;
						bu=ImageTool.insertImageTag(bu);
						Button b = ((Button) main.findViewById(buttonMap[j]));
						b.setText(Html.fromHtml(bu,new ImageTool(main, main.getMyApplication().getScreenSize(), (int) b.getTextSize()), null));
						mButtonMap.put(j,i);
					}
				}
			}
			// Pre-selects the first mapped entry, as clear does.
			insert(initSB);
		} else {
			for (int i=0;i<=9;i++) {
				main.findViewById(buttonMap[i]).setEnabled(true);
				((Button) main.findViewById(buttonMap[i])).setText(""+i);
			}
		}
		if (mLtc!=null) {
			main.findViewById(R.id.buttonSW).setEnabled(false);
		}
	}

	public void disableInput() {
		// Also disables navigation, go and stopwatch, unlike enableInput, which leaves the
		// stopwatch to updateStopWatch.
		for (int i=0;i<buttonMap.length;i++) {
			main.findViewById(buttonMap[i]).setEnabled(false);
		}
	}
	public void enableInput() {
		for (int i=0;i<buttonMap.length;i++) {
			if (buttonMap[i]!=R.id.buttonSW) {
				main.findViewById(buttonMap[i]).setEnabled(true);
			}
		}
		if (!main.getMyApplication().isInputEnabled()) {
			main.findViewById(R.id.button12).setEnabled(false);
		}
	}

	public void updateStopWatch() {
		Button b = ((Button) main.findViewById(R.id.buttonSW));

		Spanned htmlStr;
		// The red icon marks a lesson already recorded for the selected person; icons are drawn at
		// 1.5 times the button text size.
		if (main.getMyApplication().containsSelectedLesson(main.getMyApplication().selectedLesson(),main.getExemSelectedPerson())>=0) {
			htmlStr=Html.fromHtml("<img src='stopwatch_red.png'>",new ImageTool(main, main.getMyApplication().getScreenSize(), (int) (b.getTextSize()*1.5)), null);
		} else {
			htmlStr=Html.fromHtml("<img src='stopwatch.png'>",new ImageTool(main, main.getMyApplication().getScreenSize(), (int) (b.getTextSize()*1.5)), null);
		}
		b.setText(htmlStr);
		// The stopwatch is usable only with an ltc flag from setFlags and while the activity
		// accepts input.
		if (mLtc!=null && main.inputEnabled) {
			main.findViewById(R.id.buttonSW).setEnabled(true);
		} else {
			main.findViewById(R.id.buttonSW).setEnabled(false);
		}
	}

}
